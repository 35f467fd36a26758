package com.mivorio.dev842139.app1073056;

/** The tags of a track file: title, artist, album and year, each null when absent. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
