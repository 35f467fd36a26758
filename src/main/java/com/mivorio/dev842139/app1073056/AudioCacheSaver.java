/*
 * Persists a registered cache map in the background. Each start first promotes the service to the
 * foreground with the shared cache notification, then queues the intent for the worker thread. The
 * worker looks up the map by file name, serialises it into the private file of that name, and
 * replies with a local SAVED or ERROR broadcast carrying the file name. AudioCacheUpdater also
 * uses write and buildNotification.
 */
package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/** Writes the cache map registered under EXTRA_FILENAME to that app file; a foreground service that AudioCacheService starts. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1073056.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.mivorio.dev842139.app1073056.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1073056.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
        // The base call queues the intent for onHandleIntent; the service stops itself once the
        // queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
        // ERROR covers both a file name with no registered map and a failed write.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, fileName, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
            }
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Writes map to the app file fileName. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates the file, so its content becomes exactly this one serialised map.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE));
        try {
            out.writeObject(map);
        } finally {
            out.close();
        }
    }

    /** The notification of the cache file services while they run in the foreground. */
    static Notification buildNotification(Context context) {
        // Notification channels exist from API 26; creating one whose id already exists adds no
        // second channel, so calling this on each start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The channel id must match the one created above; older versions ignore it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
