package com.mivorio.dev842139.app1073056;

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
import android.os.Looper;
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev842139.app1073056.";
    private static final String CACHE = "audio_cache.dat";
    private static final byte[] TRACK = new byte[50000];
    private static final List<Class<? extends IntentService>> HELPERS = Arrays.asList(
            FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> heard = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private ExecutorService executor;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(TRACK, (byte) 7);
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, page ? 6 : TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (page) {
                    out.write("<html>".getBytes());
                } else if (!path.startsWith("/missing")) {
                    out.write(TRACK, 0, 1000);
                    out.flush();
                    if (path.startsWith("/slow"))
                        release.await(10, TimeUnit.SECONDS);
                    out.write(TRACK, 1000, TRACK.length - 1000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(executor);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A new process starts with no cache maps in memory.
        for (String name : new String[] {CACHE, "a.dat", "b.dat"})
            AudioCacheService.registerCacheMap(name, null);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        for (ServiceController<AudioCacheService> cache : caches)
            cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        executor.shutdownNow();
    }

    /** The cache service as a screen's cache connection gets it: created, bound, taken from its ServiceBinder. */
    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** Binds the cache and does what the screen's onServiceConnected does. */
    private AudioCacheService connect() throws Exception {
        AudioCacheService cache = bind();
        cache.setCurrentCache(CACHE);
        cache.startMergeAndDelete("Audio625499_cache.dat");
        runStarted();
        return cache;
    }

    /** Runs the cache's helper services the app started, in order, as the system does; returns all started intents. */
    private List<Intent> runStarted() throws Exception {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            for (Class<? extends IntentService> helper : HELPERS) {
                if (helper.getName().equals(intent.getComponent().getClassName()))
                    run(helper, intent);
            }
        }
        return started;
    }

    /** onCreate, onStartCommand (onHandleIntent then runs on the service's own worker thread), onDestroy when done. */
    private <T extends IntentService> void run(Class<T> type, Intent intent) throws Exception {
        IntentServiceController<T> controller = Robolectric.buildIntentService(type, intent).create();
        controller.get().onStartCommand(intent, 0, 1);
        waitUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    /** Runs the main looper until condition holds, then once more for what the other threads posted before. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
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
        assertTrue(cache.requestDownload(url));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url).state);
        runStarted();
        String path = cache.getFilePath(url);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(app.getFilesDir().getPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertTrue(cache.isCached(url));
        assertEquals(1, count(heard, AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(app.getFileStreamPath(CACHE).exists());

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
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, null).create();
        FileDownloader downloader = controller.get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        waitUntil(() -> new File(cache.getTempPath(running)).length() >= 1000);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(running).state);

        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        release.countDown();
        waitUntil(() -> shadowOf(downloader).getStopSelfId() == 4);
        controller.destroy();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(running).state);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(queued).state);
        assertFalse(new File(cache.getTempPath(running)).exists());
        assertFalse(new File(cache.getFilePath(running)).exists());
        assertNull(hits.get("/track.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFileAndResetClearsTheStoredProgress() throws Exception {
        AudioCacheService cache = connect();
        String url = base + "track.mp3";
        cache.requestDownload(url);
        runStarted();
        String path = cache.getFilePath(url);
        assertTrue(cache.deleteCache(url));
        waitUntil(() -> count(heard, AudioCacheService.BROADCAST_DELETED) == 1);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);

        cache.setProgressStatus(url, 40, CacheItem.CacheState.PAUSED);
        cache.setProgress(url, 0);
        assertEquals(0, cache.getCacheItem(url).progress);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getCacheItem(url).state);
    }

    @Test
    public void aRefusedPageOrAnHttpErrorEndsInErrorWithNoFileAndNoNotification() throws Exception {
        AudioCacheService cache = connect();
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
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        map.setFilePath("old", file.getPath());
        map.setStatus("recent", CacheItem.CacheState.READY);
        map.getItem("old");
        map.setStatus("new", CacheItem.CacheState.READY);
        assertFalse(map.contains("recent"));
        assertTrue(deleted.isEmpty());
        map.setStatus("newest", CacheItem.CacheState.READY);
        assertFalse(map.contains("old"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("old " + file.getPath() + " true"), deleted);
    }

    // GAPS 7.1 item 8
    @Test
    public void aDownloadMadeBeforeTheCacheIsNamedIsKeptWhenTheNamedCacheLoads() throws Exception {
        AudioCacheService earlier = connect();
        earlier.requestDownload(base + "track.mp3");
        runStarted();
        caches.remove(0).destroy();
        AudioCacheService.registerCacheMap(CACHE, null);

        // A screen that is not bound asks for a download with the DOWNLOAD intent; a screen binds later.
        AudioCacheService cache = bind();
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", base + "other.mp3"), 0, 1);
        runStarted();
        assertTrue(cache.isCached(base + "other.mp3"));
        cache.setCurrentCache(CACHE);
        runStarted();
        assertTrue(cache.isCached(base + "other.mp3"));
        assertTrue(cache.isCached(base + "track.mp3"));
    }

    // GAPS 7.1 item 9
    @Test
    public void askingForATrackAlreadyInTheCacheLeavesNoDownloadNotification() throws Exception {
        AudioCacheService cache = connect();
        String url = base + "track.mp3";
        cache.requestDownload(url);
        runStarted();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(cache.requestDownload(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count(heard, AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    // GAPS 7.1 item 10
    @Test
    public void aLoadThatEndsAfterItsCacheWasLeftDoesNotRefuseTheNextLoadOfIt() throws Exception {
        // a.dat is on disk, b.dat in memory; the load of a.dat ends after b.dat became current.
        AudioCacheSaver.write(app, "a.dat", new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        AudioCacheService.registerCacheMap("b.dat", new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
        AudioCacheService cache = bind();
        cache.setCurrentCache("a.dat");
        cache.setCurrentCache("b.dat");
        runStarted();
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "a.dat"), 0, 1);
        Intent load = shadowOf(app).getNextStartedService();
        assertNotNull(load);
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
    }

    // GAPS 7.1 item 11
    @Test
    public void aDownloadFinishedForAnotherCacheFilePlaysAndIsAnnouncedOnce() throws Exception {
        AudioCacheService cache = bind();
        cache.setCurrentCache("a.dat");
        runStarted();
        String url = base + "track.mp3";
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        cache.enqueueDownload(url, false, true, PendingIntent.getService(app, 1, play, 0));
        cache.setCurrentCache("b.dat");
        cache.setStatus(url, CacheItem.CacheState.READY);
        List<Intent> started = runStarted();
        assertEquals(1, count(started, play.getAction()));
        assertEquals(1, count(heard, AudioCacheService.BROADCAST_DOWNLOADED));
        assertTrue(cache.isCached(url));
        assertTrue(AudioCacheLoader.read(app, "a.dat").isDownloaded(url));
    }
}
