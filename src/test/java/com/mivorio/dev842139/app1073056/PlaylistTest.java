/*
 * Tests Playlist's building, navigation, shuffling and loading, and the current-track marker in
 * PlaylistAdapter rows. The builder is fed parallel arrays of files, titles, descriptions and
 * types, and builder() fills them with f0.., t0.. under the owner Owner. Feed entries are fetched
 * from a local server: /gone.xml answers 404, /bad.xml answers HTML, /stall blocks on the release
 * latch, and every other path gets RSS. stopServer opens release before stopping the server, so a
 * stalled handler can return.
 */
package com.mivorio.dev842139.app1073056;

import static com.mivorio.dev842139.app1073056.ScreenHost.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items, the middle one without an enclosure; the feed test expects only Ep 2 and then
     * Ep 1, in feed order.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Ep 2</title><description>Second</description>"
            + "<enclosure url=\"http://example.invalid/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Ep 1</title><description>First</description>"
            + "<enclosure url=\"http://example.invalid/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    private HttpServer server;
    /**
     * Opened once in stopServer; the /stall handler waits on it for up to 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @After
    public void stopServer() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * stalled is only touched on /stall, so the tests that never request that path pass null.
     */
    private String serve(final CountDownLatch stalled) throws IOException {
        server = ScreenHost.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/gone.xml")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (path.equals("/stall")) {
                stalled.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            reply(exchange, null, (path.equals("/bad.xml") ? "<html><body>not a feed" : RSS).getBytes(StandardCharsets.UTF_8));
        });
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Playlist.PlaylistBuilder builder(String... types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = "f" + i;
            titles[i] = "t" + i;
        }
        // The titles array also serves as the descriptions.
        return new Playlist.PlaylistBuilder("Owner", "Owner/playlist_0").addTracks(files, titles, titles, types);
    }

    @Test
    public void buildKeepsEntryOrderAndTypesAppendsAndFailsOnBadEntries() {
        // The asset f0 and the stream f1, plus one url track appended, give 3 tracks.
        Playlist p = builder("asset", "stream").addTracks(new String[] {"http://h/x.mp3"}, new String[] {"X"},
                new String[] {"x"}, new String[] {"url"}).build();
        assertEquals(3, p.size());
        assertEquals("f0", p.getUri(0));
        assertEquals("http://h/x.mp3", p.getUri(2));
        assertEquals("t1", p.getItem(1).title);
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(1).type.isLiveStream());
        assertTrue(p.getItem(2).isRemote() && !p.getItem(2).type.isLiveStream() && p.getItem(2).hasShareableUrl());

        // An unknown type such as tape makes build return null instead of throwing.
        assertNull(builder("asset", "tape").build());
    }

    @Test
    public void nextAndPreviousWrapPerRepeatModeAndShuffleKeepsEveryTrack() {
        // Trace from the last index, 2, with the default repeat mode: MANUAL next stays at 2,
        // AUTOMATIC goes to -1, MANUAL then goes to 0, and previous at 0 stays at 0. With
        // ALL_TRACKS, previous wraps 0 to 2 and AUTOMATIC wraps 2 to 0. With ONE_TRACK, AUTOMATIC
        // stays at 0 and MANUAL moves to 1.
        Playlist p = builder("asset", "asset", "asset").build();
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        // With 30 tracks, a shuffle that keeps the original order is unlikely enough to assert
        // hasSameOrder false. matches(same) still holds, and the uri set checks that none of the
        // 30 tracks is lost or duplicated.
        String[] types = new String[30];
        Arrays.fill(types, "file");
        Playlist big = builder(types).build();
        Playlist same = builder(types).build();
        big.setCurrentIndex(7);
        AudioItem current = big.getCurrentItem();
        big.shuffle();
        // The shuffle keeps the current item the same object, not just the same index.
        assertSame(current, big.getCurrentItem());
        assertFalse(big.hasSameOrder(same));
        assertTrue(big.matches(same));
        HashSet<String> uris = new HashSet<String>();
        for (int i = 0; i < big.size(); i++) {
            uris.add(big.getUri(i));
        }
        assertEquals(30, uris.size());
        assertTrue(uris.contains("f0") && uris.contains("f29"));
    }

    @Test
    public void loaderReportsAMissingFileGivesNoListForAnUnparsableOneAndStopsWhenCancelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            // A missing file makes load throw FileNotFoundException and leaves hasFailed set.
            missing.load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }

        // Truncated JSON in the app's private files makes load return normally, but getPlaylist
        // gives null.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":\"x\",\"tracks\":[".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        assertNull(broken.getPlaylist(context));

        // A valid list is saved first, so the cancelled load fails only through the CANCEL action
        // set before load, not through a missing file.
        new Playlist.PlaylistLoader(builder("asset").build()).save(context, "test_playlist.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
        cancelled.load(context, "test_playlist.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void feedEntryBecomesItsEpisodes() throws Exception {
        String base = serve(null);
        Playlist p = new Playlist.PlaylistBuilder("Owner", "n")
                .addTracks(new String[] {"a.ogg", base + "/feed.xml"}, new String[] {"A", "Feed"},
                        new String[] {"", ""}, new String[] {"asset", "feed"}).build();
        // The asset a.ogg plus the feed's two episodes give 3 tracks; index 1 is Ep 2, first in
        // the feed, and Ep 1 keeps its description and gets the URL type.
        assertEquals(3, p.size());
        assertEquals("a.ogg", p.getUri(0));
        assertEquals("http://example.invalid/ep2.mp3", p.getUri(1));
        assertEquals("Ep 1", p.getItem(2).title);
        assertEquals("First", p.getItem(2).description);
        assertEquals(AudioItem.TrackType.URL, p.getItem(2).type);

        // A 404 or a body that isn't RSS makes the whole build null, not just drops the feed
        // entry.
        assertNull(builder("asset").addTracks(new String[] {base + "/gone.xml"}, new String[] {"F"},
                new String[] {""}, new String[] {"feed"}).build());
        assertNull(builder("asset").addTracks(new String[] {base + "/bad.xml"}, new String[] {"F"},
                new String[] {""}, new String[] {"feed"}).build());
    }

    @Test
    public void cancelFromAnotherThreadStopsAFeedFetch() throws Exception {
        CountDownLatch stalled = new CountDownLatch(1);
        String base = serve(stalled);
        final Playlist.PlaylistBuilder b = builder("asset").addTracks(new String[] {base + "/stall"},
                new String[] {"F"}, new String[] {""}, new String[] {"feed"});
        // The builder is pending before build runs. build then runs on a worker thread, and the
        // stalled latch shows its request reached the server, so the builder is running when
        // cancel is called from this thread while the server is still blocked.
        assertTrue(b.isPending());
        FutureTask<Playlist> result = new FutureTask<>(b::build);
        Thread worker = new Thread(result);
        worker.start();
        assertTrue(stalled.await(5, TimeUnit.SECONDS));
        assertTrue(b.isRunning());
        b.cancel();
        assertNull(result.get(5, TimeUnit.SECONDS));
        assertTrue(b.isCancelled() && !b.isRunning());
    }

    // The screen tests reach the cache markers; this one the current track's.
    @Test
    public void theCurrentTrackRowShowsItsMarker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist p = builder("asset", "asset").build();
        p.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, null, null, p, R.layout.audio_list_row_audio625499);
        // One holder is bound to row 0 and then row 1, so the marker's visibility is set on each
        // bind, not left over from the previous one.
        PlaylistAdapter.RowHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.INVISIBLE, row.marker.getVisibility());
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.marker.getVisibility());
    }
}
