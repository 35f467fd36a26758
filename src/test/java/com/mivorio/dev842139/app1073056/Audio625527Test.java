/*
 * Drives the Audio625527 screen through Robolectric with its player and cache services created in
 * the test and handed to the screen's bind call, so each test can click rows, menus and controls
 * and then check service state, toasts and dialogs. A local HTTP server counts requests per path,
 * which lets a test tell whether the list was expanded from the feed or loaded from the saved
 * file. Each test begins with open. tearDown destroys a screen that is still alive, then both
 * services and the server, and resets the shadow data sources and task executor so no state
 * reaches the next test.
 */
package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app1073056.ScreenHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of Audio625527, opened as the home screen opens it, with the services it starts run as the host would.
 * Its sample list's addresses (example.com) are answered by a server on 127.0.0.1 set as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio625527Test {
    /**
     * Name of the file the screen saves its expanded list to. Its last-modified time decides
     * whether the next opening loads it or expands the list again.
     */
    private static final String FILE = "Audio625527_playlist.json";
    private static final String SONG = "http://example.com/audio/sample-track.mp3";
    /**
     * The first enclosure in the served feed, which the cache tests queue, cancel and check.
     */
    private static final String EPISODE = "http://example.com/podcast/1.mp3";
    /**
     * Row titles expected after expansion, in order: the list's own assets and streams first, then
     * the two feed episodes.
     */
    private static final List<String> TITLES = Arrays.asList("Bell", "Chime", "Tone", "Sample track", "Live stream",
            "Episode 1", "Episode 2");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request count per path, written from the server's threads, hence the concurrent map. get
     * returns null for a path never requested.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private ServiceController<AudioService> playerController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService player;
    private AudioCacheService cache;
    private Services host;
    /**
     * Set by open; tearDown checks it to know whether a screen was ever built.
     */
    private ActivityController<Audio625527> controller;
    private Audio625527 screen;

    @Before
    public void setUp() throws IOException {
        // The podcast feed, a SHOUTcast v1 status page at /7.html, audio anywhere else
        server = proxy(exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counts every request before answering it, so a test can see whether the feed was
            // fetched again.
            hits.merge(path, 1, Integer::sum);
            // Paths ending in .xml get a two-item feed and the status path gets a one-line page;
            // any other path gets null, which is answered as audio.
            String body = path.endsWith(".xml") ? "<rss version=\"2.0\"><channel><title>Cast</title>"
                    + "<item><title>Episode 1</title><enclosure url=\"" + EPISODE + "\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Episode 2</title><enclosure url=\"http://example.com/podcast/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>" : path.equals("/7.html") ? "<html><body>5,1,9,50,4,64,Band - Song</body></html>" : null;
            // A null body means audio: 2000 zero bytes sent as audio/mpeg.
            reply(exchange, body != null ? "text/html" : "audio/mpeg", body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[2000]);
        });
        // Every media source reports a 60000 ms duration and no preparation delay. The screen
        // shows this as 1:00, and a seek to 30000 shows as 0:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The current playlist and the cache maps are static, so they are set to null before each
        // test and nothing carries over from a previous one.
        Audio625527_PlaylistManager.setCurrentPlaylist(null);
        for (String name : new String[] {"audio_cache.dat", "Audio625527_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // The services the screen binds, as the system hands them over
        playerController = player();
        player = playerController.get();
        // A bind with the play action to the player class resolves to this instance's binder, so
        // the screen drives the same player the tests assert on.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.PLAY", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        cacheController = cache();
        cache = cacheController.get();
        host = new Services(player, cache);
    }

    @After
    public void tearDown() {
        // A test that already called close leaves a destroyed screen, and destroying it a second
        // time is skipped.
        if (controller != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The broadcast manager is static: no service may stay registered for the next test
        playerController.destroy();
        cacheController.destroy();
        stop(server);
        // Clears the descriptor transform that one test sets and the executor override that
        // another installs.
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Opens the screen with the intent the home screen sends, then runs what it started. */
    private void open(String extra, int value) {
        Intent intent = new Intent().setClassName(app, Audio625527.class.getName());
        // A null extra opens with no autoplay; otherwise the int goes under that key, such as
        // AutoPlayTrack.
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        // setup runs create through resume and makes the screen visible, so rows and menus exist
        // before host.run.
        controller = Robolectric.buildActivity(Audio625527.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private void close() {
        // Destroys the screen, then runs what it left pending, so a following open sees the saved
        // list and modes.
        controller.pause().stop().destroy();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void choose(int index, int group) {
        // Fails at once if the screen does not handle the item. Unlike click it runs no service,
        // so a test can still inspect the intents that were started.
        assertTrue(screen.onContextItemSelected(item(screen, index, group)));
    }

    /** Waits for the track info dialog, returns its view. */
    private View info() {
        waitUntil(() -> screen.trackInfoShown);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void theListIsExpandedByItsManagerSavedLoadedNextTimeRebuiltWhenStaleAndATappedRowPlays() {
        // First opening: with no saved file, the feed is fetched once and the result is written to
        // FILE.
        open(null, 0);
        assertEquals(screen.getString(R.string.Audio625527_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(TITLES, titles(screen));
        assertEquals("Chime", text(row(screen, 1), R.id.row_title));
        assertEquals(1, (int) hits.get("/podcast/episodes.xml"));
        File saved = app.getFileStreamPath(FILE);
        assertTrue(saved.exists());

        // Closing and reopening loads the fresh file, so the feed count stays at 1.
        close();
        open(null, 0);
        assertEquals(TITLES, titles(screen));
        assertEquals(1, (int) hits.get("/podcast/episodes.xml"));
        close();
        // Setting the file's time back 2 * 86400000 ms, which is two days, makes it stale. The
        // next opening fetches the feed again and the count becomes 2.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        open(null, 0);
        assertEquals(TITLES, titles(screen));
        assertEquals(2, (int) hits.get("/podcast/episodes.xml"));

        // Row 0 is the bell asset, and the player receives it by its asset path.
        row(screen, 0).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals("Audio625499/bell.wav", player.getCurrentItem().uri);
        assertEquals("Bell", text(screen, R.id.track_title));
    }

    @Test
    public void theControlsDriveThePlayerAndTheModesStayOnReopening() {
        open(null, 0);
        click(R.id.play);  // no current track yet: the first
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The 60000 ms duration shown in minutes and seconds.
        assertEquals("1:00", text(screen, R.id.time_total));

        // The seek moves the bar to 30000 ms, half of the 60000 duration, shown as 0:30.
        SeekBar seekBar = seek(screen, 30000);
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(screen, R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        // While paused, the current time blinks: it is hidden right after the pause and shown
        // again 500 ms later.
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next moves from row 0 to row 1 and prev moves back. After prev the player is playing,
        // although it was paused before.
        click(R.id.next);
        assertEquals("Chime", player.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Bell", player.getNowPlayingText());
        assertTrue(player.isPlaying());
        // Stop is an options menu item, not a button, and it goes through the service like the
        // other controls.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player.isStopped());

        // A toast confirms each mode change; one repeat click selects repeating the current song.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // After reopening, the options menu shows the modes kept from before: shuffle on and
        // repeat single.
        close();
        open(null, 0);
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingWithItsLinkAndARowItsOwnText() {
        open(null, 0);
        // Row 3 is the remote sample track, so the shared text ends with its address.
        row(screen, 3).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Sample track " + SONG, sent(screen));
        // Group 4 on row 0 shares that row rather than what is playing. An asset has no address to
        // append.
        choose(0, 4);
        assertEquals("Listening to Bell", sent(screen));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndToastsWhenThereIsNoTrack() throws IOException {
        // The asset's start offset inside the package is read so the transform below produces the
        // same key the screen's retriever will get for bell.wav.
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio625499/bell.wav")) {
            offset = fd.getStartOffset();
        }
        // Every file-descriptor source becomes asset@ followed by its offset, so the tags
        // registered under the bell's key are returned when the screen reads that asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tags = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ding");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open(null, 0);
        // Group 6 on row 0 asks for track info, and the dialog appears once the tag reading
        // finishes.
        choose(0, 6);
        View info = info();
        assertEquals("Ding", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        // No album tag was registered, so its line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2001", text(info, R.id.year_text));
        // The description comes from the list, not from the tags.
        assertEquals("A short bell at 660 Hz", text(info, R.id.description_text));

        screen.showDialog(Audio625527.DIALOG_TRACK_INFO_PROGRESS);  // with no track to look up
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        open(null, 0);
        // Row 4 is the live stream, and its info fetches the status page from the local server.
        choose(4, 6);
        View info = info();
        String line = System.getProperty("line.separator");
        // The stream's title and the song from the status page are joined by a blank line made
        // from the platform line separator.
        assertEquals("Live stream" + line + line + "Band - Song", text(info, R.id.title_text));
        // Only the start of the status text is checked: the online line, then the listener line
        // formatted with 5 and 4.
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + line
                + screen.getString(R.string.metadata_current_listeners, 5, 4)));
    }

    // An asset that cannot be opened once left the dialog unshown
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws IOException {
        // A saved list with an asset the app no longer has
        Playlist list = new Playlist.PlaylistBuilder(Audio625527.class.getName(), "Audio625527/playlist_3").addTracks(
                new String[] {"Audio625499/missing.wav"}, new String[] {"Missing"}, new String[] {"Not there"}, new String[] {"asset"}).build();
        // The file is saved just before opening, so it is fresh and the screen shows this
        // one-track list instead of expanding.
        new Playlist.PlaylistLoader(list).save(app, FILE);
        open(null, 0);
        // The asset cannot be opened, yet the dialog still shows the list's title and description.
        choose(0, 6);
        View info = info();
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Not there", text(info, R.id.description_text));
    }

    // The dialog prepared again after recreation, before the list is back, once read the still null list
    @Test
    public void trackInfoAskedForJustBeforeTheScreenIsRecreatedIsShownAfterwards() {
        open(null, 0);
        // This executor drops every task, so this screen never runs its tag reading. The title
        // checked below can only come from the recreated screen asking again.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, 6);  // its tag reading is held back: still pending when the screen is recreated
        // The executor is restored before recreation so the new screen's tasks run normally.
        ShadowPausedAsyncTask.reset();
        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals("Bell", text(info(), R.id.title_text));
    }

    @Test
    public void aTrackBecomesTheRingtoneAndALiveStreamIsRefused() throws IOException {
        // The user has let the app change settings and write to storage
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null, 0);
        // Group 1 on row 0 sets the bell as the ringtone. After host.run, the ringtone's bytes
        // equal the asset's.
        choose(0, 1);
        host.run();
        assertArrayEquals(asset("Audio625499/bell.wav"), sound(RingtoneManager.TYPE_RINGTONE));

        // Group 3 on the live stream is refused with a toast that names the alarm sound.
        choose(4, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsPlaysCancelsResetsAndDeletesThroughTheCache() {
        open(null, 0);
        // Rows 0 and 4 are an asset and a live stream, so their menus offer no group 12. Row 3, a
        // remote track, offers 11, 12 and 15.
        assertFalse(groups(screen, 0).contains(12));
        assertFalse(groups(screen, 4).contains(12));
        assertTrue(groups(screen, 3).containsAll(Arrays.asList(11, 12, 15)));

        // Group 12 on the episode queues it in the cache, and only then does the row offer group
        // 13.
        choose(5, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(EPISODE).state);
        assertTrue(groups(screen, 5).contains(13));
        choose(5, 13);
        // choose runs no service, so the started intents are still queued: first the download,
        // then the cancel sent by group 13, both for the episode.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(EPISODE, download.getStringExtra(P + "extra.FROM_URI"));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE, cancel.getStringExtra(P + "extra.FROM_URI"));

        choose(3, 11);  // download and play
        // The intent is peeked, not taken, so host.run below still starts the download. Its
        // autoplay pending intent carries the list id, the manager prefix and row 3.
        Intent play = shadowOf((PendingIntent) shadowOf(app).peekNextStartedService()
                .getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(Audio625527.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(P + "Audio625527.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        assertEquals(3, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        // Running the services downloads the track and then fires the autoplay intent, which
        // starts playback.
        host.run();
        assertTrue(cache.isCached(SONG));
        assertTrue(player.isPlaying());
        // The player resolves the address to the cache's file path.
        assertEquals(cache.getFilePath(SONG), AudioService.getCachedFile(SONG));
        assertEquals("Sample track", player.getNowPlayingText());

        // Progress is set to 40 so the reset below has something to clear.
        cache.setProgress(SONG, 40);
        choose(3, 18);  // reset
        assertEquals(0, cache.getCacheItem(SONG).progress);
        String path = cache.getFilePath(SONG);
        choose(3, 19);  // delete
        // The file is removed off the test thread, so the test waits until it is gone.
        waitUntil(() -> !new File(path).exists());
        assertFalse(cache.isCached(SONG));
    }

    @Test
    public void autoPlayTrackPlaysThatRowWithANotificationBackToThisScreen() {
        // AutoPlayTrack 1 starts row 1, Chime, with no tap.
        open("AutoPlayTrack", 1);
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getNowPlayingText());
        // The player's foreground notification opens this screen's class again.
        Intent back = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio625527.class.getName(), back.getComponent().getClassName());
        screen = stopAndRecreate(controller, host);  // a rotation does not play the launching request again
        assertTrue(player.isStopped());
    }

    // The manager's onDestroy once cancelled a started or finished expansion but not one still pending
    @Test
    public void theManagerStoppedBeforeItsExpansionStartsCancelsIt() throws InterruptedException {
        open(null, 0);
        // Refresh starts the manager service. next takes that intent so the test can run its own
        // manager subclass on it.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = next(Audio625527_PlaylistManager.class);
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch destroyed = new CountDownLatch(1);
        // Its arrays are read after the expansion's builder is made, before it starts: held there
        ServiceController<? extends Audio625527_PlaylistManager> manager = ServiceController.of(new Audio625527_PlaylistManager() {
            @Override
            public Resources getResources() {
                return withArrays(super.getResources(), id -> {
                    // Signals that reading has begun, then blocks the reading thread until the
                    // test has destroyed the manager.
                    reading.countDown();
                    try {
                        destroyed.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    return null;
                });
            }
        }, expand).create();
        // onStartCommand returns while the expansion is blocked, so the expansion runs on another
        // thread. The await confirms within 10 s that it got there.
        manager.get().onStartCommand(expand, 0, 1);
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // The manager is destroyed while the expansion is held before it starts, which is the case
        // under test.
        manager.destroy();
        destroyed.countDown();
        // Once released, the expansion must notice the cancel and store CANCELLED_EXPANDING as the
        // status.
        waitUntil(() -> Audio625527_PlaylistManager.readStatus(app) == PlaylistStatus.CANCELLED_EXPANDING);
    }
}
