package com.mivorio.dev842139.app1073056;

/** Hears each status change of an entry of an AudioCacheMap. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
