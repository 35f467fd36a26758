package com.mivorio.dev842139.app1073056;

/** What a stream server's SHOUTcast v1 status page (7.html) tells: stream status, listeners, bitrate, song. */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The values in the page's order. */
    DownloadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for "no status page"; callers compare it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The song playing, "" when the page names none; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
