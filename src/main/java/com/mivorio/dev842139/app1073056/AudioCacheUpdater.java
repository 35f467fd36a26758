/*
 * Marks one track as downloaded in a named cache file and saves that file. Each request runs on
 * the worker thread after the service promotes itself to the foreground, as AudioCacheSaver does.
 * The map registered under the file name is changed in place when there is one. Otherwise the file
 * is read, or an empty default-sized map is started when the file does not exist yet. A local
 * SAVED or ERROR broadcast reports the outcome.
 */
package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a download finished for a cache file that is no longer current in that file, and saves it; a foreground service. */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev842139.app1073056.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app1073056.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev842139.app1073056.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev842139.app1073056.extra.PATH";
    private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app1073056.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1073056.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped and get no reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_ERROR;
        try {
            // The registered map is the latest state of that file; otherwise the file is read.
            AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Each setter creates the key's entry when missing and then trims entries past the
            // map's capacity; setStatus also tells the map's status listener.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Written even when the map is the registered one, so the file matches the in-memory
            // state.
            AudioCacheSaver.write(this, fileName, map);
            result = BROADCAST_SAVED;
        } catch (IOException | ClassNotFoundException e) {
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply copies every extra of the request, so receivers get back the file name, key
        // and path.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
