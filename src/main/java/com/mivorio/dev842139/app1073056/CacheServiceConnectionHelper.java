package com.mivorio.dev842139.app1073056;

/** Marks the cache service that the screens' cache connections bind (AudioCacheService). */
public interface CacheServiceConnectionHelper {
}
