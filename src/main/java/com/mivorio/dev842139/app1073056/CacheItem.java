package com.mivorio.dev842139.app1073056;

import java.io.Serializable;

/** One track's entry in the download cache: its state, whether it is downloaded and where. */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The states of an entry: AudioCacheService uses the first six, the screens' sync tasks the rest. */
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    /** The path of the downloaded file. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** The stored progress that AudioCacheService.setProgress sets (Reset clears it). */
    public int progress;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        fileName = other.fileName;
        state = other.state;
        progress = other.progress;
    }

    /** A new entry that is in no cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
