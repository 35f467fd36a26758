/*
 * Serves one intent at a time on the IntentService worker thread. The named private file is
 * deserialised into an AudioCacheMap, which is registered with AudioCacheService only when the
 * read succeeds. Every intent then gets a local broadcast whose action tells the outcome. It also
 * echoes the file name and the merge-and-delete flag, so the receiver knows which file it concerns
 * and what to do next.
 */
package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/** Reads the app file EXTRA_FILENAME into a cache map and registers it with AudioCacheService under that name. */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1073056.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev842139.app1073056.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED = "com.mivorio.dev842139.app1073056.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev842139.app1073056.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app1073056.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it has to be caught before the general
            // case to be reported apart as FILE_NOT_FOUND.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | ClassNotFoundException e) {
            result = BROADCAST_ERROR;
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // Passed back untouched, and false when the request lacked it; this service itself never
        // merges or deletes.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Reads the map in the app file fileName. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            // Closing in finally releases the file even when readObject or the cast throws.
            in.close();
        }
    }
}
