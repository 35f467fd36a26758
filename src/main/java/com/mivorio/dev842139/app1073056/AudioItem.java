package com.mivorio.dev842139.app1073056;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: what to play (uri and its kind) and the texts shown for it. */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, one per entry of a screen's {@code <Screen>_track_types} array, whose values are
     * "asset" (a file in the app's assets), "file" (a local file path), "url" (a remote file over
     * http/https), "stream" (a live stream) and "feed" (an RSS podcast feed, expanded into "url" tracks).
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, FEED;

        /** The type an array entry names (case ignored); IllegalArgumentException for anything else. */
        public static TrackType parse(String value) {
            if (value == null) {
                throw new IllegalArgumentException("no track type");
            }
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Asset path, file path or URL; also the cache key. */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Shared item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Played over the network (a remote file or a live stream). */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /** The uri is an http(s) address worth adding to a shared text. */
    public boolean hasShareableUrl() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Same track: same uri. */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
