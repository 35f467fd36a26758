/*
 * Robolectric tests exercise AudioCacheService and its helper IntentServices against a local HTTP
 * server that serves a 50000-byte track, an HTML page, a 404 and a track that stalls after 1000
 * bytes. runStarted() drains the services the app started and runs the four helper classes
 * synchronously, in start order. Services started during one run are picked up by later
 * iterations. The recorder collects the service's downloaded, already-in-cache and deleted local
 * broadcasts, and bind()/connect() keep every controller so tearDown destroys each one. setUp
 * clears the static in-memory cache maps, so each test begins as a fresh process would.
 */
package com.mivorio.dev842139.app1073056;

import static com.mivorio.dev842139.app1073056.ScreenHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The cache file that connect() makes current, as a screen would.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Filled with 7 in setUp; downloaded files are compared byte for byte against it.
     */
    private static final byte[] TRACK = new byte[50000];
    /**
     * Only intents for these classes are run by runStarted(); others, such as a PLAY intent for
     * AudioService, are only returned.
     */
    private static final List<Class<? extends IntentService>> HELPERS = Arrays.asList(
            FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Holds the /slow response after its first 1000 bytes until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Every controller bound here, so that tearDown destroys each service.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(TRACK, (byte) 7);
        server = serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // Paths starting with /missing get a 404 with no body.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else if (path.endsWith(".html")) {
                reply(exchange, "text/html; charset=utf-8", "<html>".getBytes());
            } else if (!path.startsWith("/slow")) {
                reply(exchange, "audio/mpeg", TRACK);
            } else {
                // /slow declares the full length but sends 1000 bytes, then waits, so a download
                // stays in progress.
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, TRACK.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(TRACK, 0, 1000);
                    out.flush();
                    // The wait is bounded at 10 s, so the handler thread ends even if nothing
                    // releases it.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(TRACK, 1000, TRACK.length - 1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
            }
        });
        // The server listens on an ephemeral port, so the base URL is built from the address it
        // actually got.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A new process starts with no cache maps in memory.
        for (String name : new String[] {CACHE, "a.dat", "b.dat"})
            AudioCacheService.registerCacheMap(name, null);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        // A broadcast that carries categories matches only a filter listing each of them, so
        // broadcasts sent with CATEGORY_DEFAULT still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Released first, so a stalled /slow handler returns before the server stops.
        release.countDown();
        for (ServiceController<AudioCacheService> cache : caches)
            cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /** The cache service as a screen's cache connection gets it. */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = cache();
        caches.add(controller);
        return controller.get();
    }

    /** Binds the cache and does what the screen's onServiceConnected does. */
    private AudioCacheService connect() throws Exception {
        AudioCacheService cache = bind();
        // Makes CACHE current and then starts merging and deleting the other screen's cache file;
        // the helpers this starts run before connect returns.
        cache.setCurrentCache(CACHE);
        cache.startMergeAndDelete("Audio625499_cache.dat");
        runStarted();
        return cache;
    }

    /** Runs the cache's helper services the app started, in order, as the system does; returns all started intents. */
    private List<Intent> runStarted() {
        List<Intent> started = new ArrayList<>();
        // Polls again after each run, so services a helper starts are also run in this same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            for (Class<? extends IntentService> helper : HELPERS) {
                if (helper.getName().equals(intent.getComponent().getClassName()))
                    runService(helper, intent);
            }
        }
        return started;
    }

    private int count(List<Intent> intents, String action) {
        int n = 0;
        for (Intent intent : intents)
            n += action.equals(intent.getAction()) ? 1 : 0;
        return n;
    }

    @Test
    public void downloadsATrackIntoTheCacheAndKeepsItAfterARestart() throws Exception {
        AudioCacheService cache = connect();
        String url = base + "track.mp3";
        // Right after the request the item is QUEUED; the download happens only when the helpers
        // run.
        assertTrue(cache.requestDownload(url));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url).state);
        runStarted();
        String path = cache.getFilePath(url);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(app.getFilesDir().getPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertTrue(cache.isCached(url));
        assertEquals(1, count(heard, AudioCacheService.BROADCAST_DOWNLOADED));
        // The foreground notification is gone once the download has finished.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(app.getFileStreamPath(CACHE).exists());

        // Destroying the service and clearing its in-memory map stands for a process restart, so
        // connect() must read the entry back from disk.
        caches.remove(0).destroy();
        AudioCacheService.registerCacheMap(CACHE, null);
        AudioCacheService restarted = connect();
        assertTrue(restarted.containsItem(url));
        CacheItem item = restarted.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertTrue(new File(restarted.getFilePath(item.fileName)).exists());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenTheDownloadIsDone() throws Exception {
        AudioCacheService cache = connect();
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // The callback is a PLAY intent for AudioService; runStarted() returns it without running
        // it, so it is counted once.
        PendingIntent callback = PendingIntent.getService(app, 1, play, 0);
        assertTrue(cache.enqueueDownload(base + "track.mp3", false, true, callback));
        List<Intent> started = runStarted();
        assertEquals(1, count(started, play.getAction()));
        assertTrue(cache.isCached(base + "track.mp3"));
    }

    @Test
    public void cancelStopsARunningDownloadAndAQueuedOne() throws Exception {
        AudioCacheService cache = connect();
        String running = base + "slow.mp3";
        String queued = base + "track.mp3";
        cache.requestDownload(running);
        cache.requestDownload(queued);
        // The downloader is driven by hand with start ids 1 to 4, so cancels can arrive while the
        // slow download is stalled.
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, null).create();
        FileDownloader downloader = controller.get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits until the temp file holds the first 1000 bytes, proving the download is running.
        waitUntil(() -> new File(cache.getTempPath(running)).length() >= 1000);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(running).state);

        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        // Releasing the server lets the stalled read go on, so the downloader can notice the
        // cancel.
        release.countDown();
        // A stopSelf id of 4 means the downloader has handled all four commands.
        waitUntil(() -> shadowOf(downloader).getStopSelfId() == 4);
        controller.destroy();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(running).state);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(queued).state);
        assertFalse(new File(cache.getTempPath(running)).exists());
        assertFalse(new File(cache.getFilePath(running)).exists());
        // The queued track was cancelled before it was ever requested from the server.
        assertNull(hits.get("/track.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndLeavesTheTrackReady() throws Exception {
        AudioCacheService cache = connect();
        String url = base + "track.mp3";
        cache.requestDownload(url);
        runStarted();
        String path = cache.getFilePath(url);
        assertTrue(cache.deleteCache(url));
        // The delete finishes asynchronously, so this waits for its broadcast; the entry then
        // stays, in state READY.
        waitUntil(() -> count(heard, AudioCacheService.BROADCAST_DELETED) == 1);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void aRefusedPageOrAnHttpErrorEndsInErrorWithNoFileAndNoNotification() throws Exception {
        AudioCacheService cache = connect();
        // Both the HTML page and the 404 must end in ERROR, with no temp file, no final file and
        // no foreground notification.
        for (String url : new String[] {base + "track.html", base + "missing.mp3"}) {
            assertTrue(cache.requestDownload(url));
            runStarted();
            assertEquals(url, CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(new File(cache.getTempPath(url)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void pastItsCapacityTheCacheDropsTheLeastRecentlyUsedEntryWithItsFile() throws Exception {
        File file = new File(app.getFilesDir(), "old.mp3");
        assertTrue(file.createNewFile());
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed entry's uri, file path and delete result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        map.setFilePath("old", file.getPath());
        map.setStatus("recent", CacheItem.CacheState.READY);
        // Reading "old" makes it the most recent, so adding "new" drops "recent", which has no
        // file and calls the listener no times.
        map.getItem("old");
        map.setStatus("new", CacheItem.CacheState.READY);
        assertFalse(map.contains("recent"));
        assertTrue(deleted.isEmpty());
        // Adding "newest" drops "old", deleting its file and reporting success true.
        map.setStatus("newest", CacheItem.CacheState.READY);
        assertFalse(map.contains("old"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("old " + file.getPath() + " true"), deleted);
    }

    // Guards against losing what the unnamed cache recorded when the named one loads (its load merged a fresh map).
    @Test
    public void aDownloadMadeBeforeTheCacheIsNamedIsKeptWhenTheNamedCacheLoads() throws Exception {
        // The first service downloads track.mp3 into CACHE; the service is then destroyed and the
        // in-memory map cleared, so the entry exists only on disk.
        AudioCacheService earlier = connect();
        earlier.requestDownload(base + "track.mp3");
        runStarted();
        caches.remove(0).destroy();
        AudioCacheService.registerCacheMap(CACHE, null);

        // A screen that is not bound asks for a download with the DOWNLOAD intent; a screen binds later.
        AudioCacheService cache = bind();
        // The download is requested before any cache is current, as from a screen that is not
        // bound.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", base + "other.mp3"), 0, 1);
        runStarted();
        assertTrue(cache.isCached(base + "other.mp3"));
        // Naming the cache loads the disk entry, and both tracks must still be cached afterwards.
        cache.setCurrentCache(CACHE);
        runStarted();
        assertTrue(cache.isCached(base + "other.mp3"));
        assertTrue(cache.isCached(base + "track.mp3"));
    }

    // Guards against a request that ends early leaving the "Downloading" foreground notification up.
    @Test
    public void askingForATrackAlreadyInTheCacheLeavesNoDownloadNotification() throws Exception {
        AudioCacheService cache = connect();
        String url = base + "track.mp3";
        cache.requestDownload(url);
        runStarted();
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A second request for a cached track is still accepted, but it only broadcasts
        // ALREADY_IN_CACHE and starts no service.
        assertTrue(cache.requestDownload(url));
        idle();
        assertEquals(1, count(heard, AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    // Guards against a load that ends after its cache was left keeping the name marked loading, so its next load is refused.
    @Test
    public void aLoadThatEndsAfterItsCacheWasLeftDoesNotRefuseTheNextLoadOfIt() throws Exception {
        // a.dat is on disk, b.dat in memory; the load of a.dat ends after b.dat became current.
        AudioCacheSaver.write(app, "a.dat", new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        // b.dat is registered in memory, while a.dat exists only on disk.
        AudioCacheService.registerCacheMap("b.dat", new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        AudioCacheService cache = bind();
        // Switching on to b.dat right away means the a.dat load runs, in runStarted, after b.dat
        // is current.
        cache.setCurrentCache("a.dat");
        cache.setCurrentCache("b.dat");
        runStarted();
        // A new LOAD_CACHE for a.dat must start AudioCacheLoader again.
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "a.dat"), 0, 1);
        Intent load = shadowOf(app).getNextStartedService();
        assertNotNull(load);
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
    }

    // Guards against a download finished for another cache file sending its play intent and DOWNLOADED twice.
    @Test
    public void aDownloadFinishedForAnotherCacheFilePlaysAndIsAnnouncedOnce() throws Exception {
        AudioCacheService cache = bind();
        cache.setCurrentCache("a.dat");
        runStarted();
        String url = base + "track.mp3";
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // Queued while a.dat is current, with a PLAY callback.
        cache.enqueueDownload(url, false, true, PendingIntent.getService(app, 1, play, 0));
        cache.setCurrentCache("b.dat");
        // With b.dat current, the same URL also gets a READY entry before the download runs.
        cache.setStatus(url, CacheItem.CacheState.READY);
        List<Intent> started = runStarted();
        assertEquals(1, count(started, play.getAction()));
        assertEquals(1, count(heard, AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(cache.isCached(url));
        // The finished download is recorded in a.dat on disk, the file it was queued for.
        assertTrue(AudioCacheLoader.read(app, "a.dat").isDownloaded(url));
    }
}
