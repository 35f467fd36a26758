/*
 * Runs the two track-info background tasks for real under Robolectric and checks what their
 * callbacks receive. Before each test a local HTTP server starts. It serves the page field at
 * /7.html and a 404 for any other path. streamUrl points at another path on the same host, so the
 * stream task has to request /7.html for the first test to pass. fetch and load start a task and
 * wait for it through finish, and collect each callback argument in events. The callbacks also
 * assert that they run on the main thread.
 */
package com.mivorio.dev842139.app1073056;

import static com.mivorio.dev842139.app1073056.ScreenHost.reply;
import static com.mivorio.dev842139.app1073056.ScreenHost.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile String page;
    private String streamUrl;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = serve(exchange -> {
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                reply(exchange, null, page.getBytes(StandardCharsets.UTF_8));
            } else {
                // Length -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void streamStatusPageIsReadOnTheUiThread() throws Exception {
        page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Band - Song, Part 1, Rock &amp; Roll</body></html>";
        DownloadResult result = (DownloadResult) fetch(streamUrl).get(0);
        // One event means no status callback came before the result.
        assertEquals(1, events.size());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band - Song, Part 1, Rock & Roll", result.getSongTitle());
    }

    @Test
    public void unusablePageGivesStatusThenEmpty() throws Exception {
        page = "<html><body>Server is not streaming</body></html>";
        fetch(streamUrl);
        // A page without the comma list yields the raw page text with code -3, then the shared
        // empty result, checked as the same instance.
        assertEquals(page, events.get(0));
        assertEquals(-3, events.get(1));
        assertSame(DownloadResult.empty(), events.get(2));

        events.clear();
        // With the server stopped the request fails, giving code -1 and again the empty result.
        server.stop(0);
        fetch(streamUrl);
        assertEquals(-1, events.get(1));
        assertSame(DownloadResult.empty(), events.get(2));
    }

    @Test
    public void fileOrUrlTagsAreDeliveredAndMissingTagsGiveNullFields() throws Exception {
        String url = "http://127.0.0.1:1/song.mp3";
        // The shadow retriever knows only the artist for this url, so the title must come back
        // null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        TrackInfo info = load(new AudioFileTask(this::loaded), url);
        assertEquals("Band", info.artist);
        assertNull(info.title);

        String unreadable = "/sdcard/Music/broken.mp3";
        // One path has no tags registered and the other throws when used as a data source. Both
        // must still deliver a TrackInfo with all fields null, not a null info or no callback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        for (String path : new String[] {"/sdcard/Music/untagged.mp3", unreadable}) {
            info = load(new AudioFileTask(this::loaded), path);
            assertNotNull(info);
            assertNull(info.title);
            assertNull(info.artist);
            assertNull(info.album);
            assertNull(info.year);
        }
    }

    /** Runs a MetadataTask to its end; events: the status text and code if any, then the result. */
    private List<Object> fetch(String url) throws Exception {
        MetadataTask task = new MetadataTask(new MetadataTask.DownloadCallback() {
            @Override
            public void onDownloadComplete(DownloadResult result) {
                // onPostExecute delivery must happen on the main thread, not the background one.
                assertTrue(Looper.getMainLooper().isCurrentThread());
                events.add(result);
            }

            @Override
            public void onDownloadStatus(String text, int code) {
                events.add(text);
                events.add(code);
            }
        });
        task.execute(url);
        finish(task);
        return events;
    }

    private void loaded(TrackInfo info) {
        assertTrue(Looper.getMainLooper().isCurrentThread());
        events.add(info);
    }

    @SafeVarargs
    private final <P> TrackInfo load(TrackInfoTask<P, TrackInfo> task, P... params) throws Exception {
        // Cleared first so that the single-event check counts only this task's callback.
        events.clear();
        task.execute(params);
        finish(task);
        assertEquals(1, events.size());
        return (TrackInfo) events.get(0);
    }

    /** Waits for the real background run, then lets the main looper deliver onPostExecute. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Gives up after 20 seconds with a TimeoutException, so a stuck task fails the test
        // instead of hanging it.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
