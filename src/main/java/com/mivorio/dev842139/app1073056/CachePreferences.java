package com.mivorio.dev842139.app1073056;

/** The offline cache's settings; the app has no settings screen, so both are on. */
public final class CachePreferences {
    private CachePreferences() {
    }

    /** Tracks may be downloaded into the cache and played from it. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads may be queued. */
    public static boolean isQueueEnabled() {
        return true;
    }
}
