/*
 * Runs each download request on the IntentService worker thread, one after another in arrival
 * order. Each request is checked for a cancel, skipped when its target already exists unless
 * overwrite is asked, fetched over HTTP, rejected on a non-2xx status or a listed MIME type, then
 * streamed into a temp file that is renamed into place. Cancels are recorded in cancelTimes by
 * onStartCommand on the main thread and polled by the worker between reads, so that map is the
 * state both threads share. Every outcome goes out as a local broadcast that carries the request's
 * extras.
 */
package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time, with progress broadcasts; CANCEL stops a queued or running download. */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app1073056.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app1073056.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app1073056.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app1073056.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app1073056.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app1073056.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app1073056.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app1073056.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app1073056.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app1073056.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app1073056.extra.ERROR_MESSAGE";

    /** The time of the last cancel of each URI; a download requested up to then is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Where a download to path is written until it is complete. */
    static String getTempPath(String path) {
        return path + ".part";
    }

    /**
     * A cancel without TIMESTAMP is stamped with the current time, so it covers every request for
     * that URI made up to now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL acts here on the main thread, at once: a queued download of the URI does not start
        // and a running one stops after the block it is reading. Its copy in the queue is ignored.
        if (ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null)
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without TIMESTAMP gets 0, so any cancel recorded for its URI (a time of 0 or
        // more) cancels it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        File tempFile = new File(getTempPath(file.getPath()));
        // Declared outside the try so the finally block can disconnect it on every path, including
        // the early returns.
        HttpURLConnection connection = null;
        try {
            // Checked before any network work, so a request cancelled while queued never connects.
            if (isCancelled(fromUri, timestamp)) {
                broadcast(intent, BROADCAST_CANCELLED);
                return;
            }
            // Without OVERWRITE an existing file is kept: it was renamed into place only when complete.
            if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
                broadcast(intent, BROADCAST_DOWNLOADED);
                return;
            }
            broadcast(intent, BROADCAST_DOWNLOADING);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. For example, a 404 or a 304 falls outside 200 to
            // 299 and ends as ERROR "HTTP 404" or "HTTP 304".
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(intent, "HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            // For example, "audio/mpeg; charset=x" becomes "audio/mpeg". A missing Content-Type
            // gives "", which is rejected only if the list holds "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }
            // getContentLengthLong gives -1 when the length is unknown. The clamp makes
            // TOTAL_BYTES 0 mean "unknown".
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            long bytes = 0;
            // Starting at 0 makes the first block always send a progress broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before each read, so a cancel takes effect after at most
                // one more block of up to 8192 bytes. A read that is blocked waiting for data is
                // not interrupted.
                while (!isCancelled(fromUri, timestamp) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Throttles progress to at most one broadcast every 500 ms. Each broadcast
                    // copies the request, so its extras go along with the byte counts.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcast(new Intent(intent).putExtra(EXTRA_PROGRESS_BYTES, bytes).putExtra(EXTRA_TOTAL_BYTES, totalBytes), BROADCAST_PROGRESS);
                    }
                }
            }
            // A cancel that arrived during the last read wins over a complete download, and the
            // partial file is removed.
            if (isCancelled(fromUri, timestamp)) {
                tempFile.delete();
                broadcast(intent, BROADCAST_CANCELLED);
            } else if (tempFile.renameTo(file)) {
                broadcast(intent, BROADCAST_DOWNLOADED);
            } else {
                tempFile.delete();
                broadcastError(intent, "Unable to write " + file);
            }
        } catch (IOException e) {
            // The partial file is removed on any read or connect error. An error that comes after
            // a cancel is reported as CANCELLED, not ERROR.
            tempFile.delete();
            if (isCancelled(fromUri, timestamp))
                broadcast(intent, BROADCAST_CANCELLED);
            else
                broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * For example, a cancel stamped 1000 cancels requests stamped 900 or 1000, but not one stamped
     * 1100.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastError(Intent request, String message) {
        broadcast(new Intent(request).putExtra(EXTRA_ERROR_MESSAGE, message), BROADCAST_ERROR);
    }

    /** Sends event with all the extras of request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT …). */
    private void broadcast(Intent request, String event) {
        // The event name becomes the action. Because of the added CATEGORY_DEFAULT, a receiver's
        // filter matches only if it lists that category.
        Intent reply = new Intent(event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
