package com.mivorio.dev842139.app1073056;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of audio tracks with a cursor (the current track), its play modes and metadata. */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistLoadMode {AUTOMATIC}

    /** Why the cursor moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /** Owner screen's class name, sent as PLAYLIST_ID. */
    public String id;
    public String name;
    /** Asset sub-folder of the asset tracks; null when their uri is the whole asset path. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Last known player state. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** True if any entry of the types array is a feed, which only a playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (type != null && AudioItem.TrackType.FEED.name().equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist sync; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, null if there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the current track, -1 if none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the index current; an invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The uri (cache key) of the item at the index, null if there is none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of this very item, -1 if it is not in the list. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** Index of the first item with this uri, -1 if none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor back one track. Before the first track it wraps to the last one unless
     * repeat is OFF, which stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = (repeatMode == RepeatMode.OFF) ? 0 : items.size() - 1;
        }
    }

    /**
     * Moves the cursor on one track. After the last track it wraps to the first unless repeat is
     * OFF: then a MANUAL move stays on the last track and an AUTOMATIC one (track ended) leaves no
     * current track (-1: playback is over). ONE_TRACK keeps the track for an AUTOMATIC move.
     */
    public void next(AdvanceMode mode) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        } else if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = 0;
        } else if (mode == AdvanceMode.AUTOMATIC) {
            currentIndex = -1;
        }
    }

    /** Puts the tracks in a new random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Same logical list (same id). */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same list, same tracks in the same order, same current track. */
    public boolean isIdenticalTo(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id))
                && hasSameOrder(other) && currentIndex == other.currentIndex;
    }

    /** Same tracks (by uri) in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            if (uri == null ? other.items.get(i).uri != null : !uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a playlist from track entries (file, title, description, type). A feed entry is
     * fetched and each of its episodes becomes a remote track; that network work is why the
     * playlist managers build on their worker thread and may cancel from another thread.
     */
    public static class PlaylistBuilder {
        /** Owner screen's class name; becomes Playlist.id. */
        public String id;
        public String name;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String link;

        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /** A builder for the screen's own list: the id is the screen's class name. */
        public PlaylistBuilder(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Appends the tracks of the four string-array resources. */
        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Appends the tracks after those already held; the arrays must have equal lengths. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** The playlist (current index -1), or null when an entry or a feed fails or on cancel. */
        public Playlist build() {
            started = true;
            try {
                Playlist playlist = new Playlist(id, name);
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                for (String[] entry : entries) {
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry[3]);
                    if (type == AudioItem.TrackType.FEED) {
                        readFeed(entry[0], playlist);
                    } else {
                        playlist.items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                }
                if (cancelled) {
                    return null;
                }
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    Collections.shuffle(playlist.items);
                }
                return playlist;
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // A cancel disconnects the fetch from another thread; HttpURLConnection may then throw a RuntimeException
                return null;
            } finally {
                finished = true;
            }
        }

        /** Not started yet. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a build (from any thread); build() then returns null. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        private void readFeed(String url, Playlist playlist) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = c.getInputStream();
                try {
                    parseFeed(in, playlist);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** RSS 2.0: each item with an enclosure becomes a remote track. */
        private void parseFeed(InputStream in, Playlist playlist) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            boolean channel = false;
            boolean inItem = false;
            String title = null;
            String text = null;
            String enclosure = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    boolean plain = "".equals(parser.getNamespace());
                    int depth = parser.getDepth();
                    if (depth == 1 && !(plain && "rss".equals(tag))) {
                        throw new XmlPullParserException("not an RSS document");
                    } else if (depth == 2 && plain && "channel".equals(tag)) {
                        channel = true;
                    } else if (depth == 3 && channel && plain && "item".equals(tag)) {
                        inItem = true;
                        title = null;
                        text = null;
                        enclosure = null;
                    } else if (depth == 4 && inItem && plain) {
                        if ("title".equals(tag)) {
                            title = trim(parser.nextText());
                        } else if ("description".equals(tag)) {
                            text = trim(parser.nextText());
                        } else if ("enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3) {
                    if (inItem && enclosure != null) {
                        playlist.items.add(new AudioItem(enclosure, title, text, AudioItem.TrackType.URL));
                    }
                    inItem = false;
                }
            }
            if (!channel) {
                throw new XmlPullParserException("RSS document without a channel");
            }
        }

        private static String trim(String s) {
            return s != null ? s.trim() : null;
        }
    }

    /** Saves a playlist as JSON in the app's files dir, and reads one back. */
    public static class PlaylistLoader {
        public enum LoadAction {CANCEL}

        /** Set to CANCEL (from any thread) to stop a running load. */
        public volatile LoadAction action;
        /** Time (ms) of the stored file, read by load. */
        public long lastModified;

        private final Playlist playlist;
        private String json;
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /** A loader, to load. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader of this playlist, to save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The last load or save ended with an exception. */
        public boolean hasFailed() {
            return failed;
        }

        /** Reads the stored file; FileNotFoundException if there is none. */
        public void load(Context context, String file) throws IOException {
            started = true;
            try {
                File stored = new File(context.getFilesDir(), file);
                InputStream in = new FileInputStream(stored);
                lastModified = stored.lastModified();
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (action == LoadAction.CANCEL) {
                            cancelled = true;
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                    json = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                finished = true;
            }
        }

        /** The playlist the loaded file holds, null if there is none or it cannot be parsed. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                JSONObject o = new JSONObject(json);
                Playlist p = new Playlist(string(o, "id"), string(o, "name"));
                p.folder = string(o, "folder");
                p.description = string(o, "description");
                p.author = string(o, "author");
                p.imageUrl = string(o, "imageUrl");
                p.link = string(o, "link");
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                JSONArray tracks = o.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
                            AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = string(t, "artist");
                    item.album = string(t, "album");
                    item.year = string(t, "year");
                    p.items.add(item);
                }
                p.setCurrentIndex(o.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }

        /** Writes the playlist as JSON to the file in the app's files dir. */
        public void save(Context context, String file) throws IOException {
            started = true;
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("type", item.type.name());
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    tracks.put(t);
                }
                o.put("tracks", tracks);
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                finished = true;
            }
        }

        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
