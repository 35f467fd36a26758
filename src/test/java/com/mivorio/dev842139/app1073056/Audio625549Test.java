/*
 * Robolectric tests drive the Audio625549 activity through its user-facing jobs, with a local HTTP
 * server that answers the status page and podcast feed requests. Each test opens the screen with
 * open(), which builds and sets up the activity and then has host run whatever the screen started
 * on the player and cache service instances made in setUp. After each click or lifecycle step that
 * may start services, the tests call host.run() again. They then assert on the player, the cache,
 * toasts, dialogs and the saved playlist file. The hits map records requests per path, so a test
 * can prove the feed was fetched only once.
 */
package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app1073056.ScreenHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The jobs of the Audio625549 screen, each started as the home screen starts it, with the services it starts run
 * as the host would. Its sample addresses (example.com) reach a server on 127.0.0.1, the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio625549Test {
    /**
     * Name of the playlist file the screen writes under getFilesDir; the first test deletes it to
     * prove that onStop writes it again.
     */
    private static final String FILE = "Audio625549_playlist.json";
    /**
     * URL of the "Morning session" track, row 2 of the list, used by the share and download tests.
     */
    private static final String SESSION = "http://example.com/music/morning-session.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Concurrent because the server handler updates it on the server's threads while the test
     * reads it on its own.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private ServiceController<AudioService> playerController;
    private AudioService player;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private Services host;
    private ActivityController<Audio625549> controller;
    private Audio625549 screen;

    @Before
    public void setUp() throws IOException {
        // A stream's status page and a podcast feed
        server = proxy(exchange -> {
            // merge with Integer::sum stores 1 for a new path and adds 1 on each later request, so
            // a second feed fetch would read 2.
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            // "/7.html" gets a comma-separated status body that the track info test reads as 5
            // listeners, 4 unique and the song "Live Song"; every other path gets an RSS feed with
            // one item, "Episode".
            reply(exchange, null, (exchange.getRequestURI().getPath().equals("/7.html") ? "<body>5,1,9,100,4,128,Live Song</body>"
                    : "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title><description>About</description>"
                    + "<item><title>Episode</title><enclosure url=\"http://example.com/music/ep.mp3\" type=\"audio/mpeg\"/></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8));
        });
        // Every data source reports a 1000 ms duration and no preparation delay, so prepare
        // finishes at once and playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        playerController = player();
        player = playerController.get();
        cacheController = cache();
        cache = cacheController.get();
        // open() and click() run host after acting, so the intents the screen sends reach these
        // two service instances.
        host = new Services(player, cache);
    }

    @After
    public void tearDown() {
        stop(server);
        DataSource.reset();
        // The broadcast manager and the player the playlist managers call are static: nothing may stay registered
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        playerController.destroy();
        cacheController.destroy();
    }

    /** Opens the screen with that intent and runs what it starts. */
    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so bindings and the list
        // load begin before host runs.
        controller = Robolectric.buildActivity(Audio625549.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private Intent home() {
        return new Intent().setClassName(app, Audio625549.class.getName());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void theManagerExpandsTheListShowsAndSavesItLoadsItNextTimeAndSavesItAgainOnStop() {
        open(home());
        assertEquals(Arrays.asList("Bell", "Chime", "Morning session", "Live music", "Episode"), titles(screen));
        assertEquals("Chime", text(row(screen, 1), R.id.row_title));
        assertEquals("No track", text(screen, R.id.track_title));
        // The playlist given to the player is identified by the activity's class name.
        assertEquals(Audio625549.class.getName(), player.getPlaylist().id);
        File saved = new File(app.getFilesDir(), FILE);
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio625549_PlaylistManager.getStatus(app));

        controller.pause().stop().destroy();
        host.run();
        open(home());
        assertEquals(5, titles(screen).size());
        assertEquals(1, (int) hits.get("/music/feed.xml"));

        // With the file deleted, only the save done on pause and stop can make it exist again.
        assertTrue(saved.delete());
        controller.pause().stop();
        host.run();
        assertTrue(saved.exists());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsPauseAndMoveOn() {
        open(home());
        // Row 0 is "Bell"; the player starts only once host has delivered the play request.
        row(screen, 0).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals("Bell", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next moves from Bell (row 0) to Chime (row 1) and keeps playing.
        click(R.id.next);
        assertEquals("Chime", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void shuffleAndRepeatReachThePlayerAndAreKept() {
        open(home());
        // These indicator and menu changes reach the player without a host.run() call; the first
        // tap on the repeat indicator gives ONE_TRACK, and the menu item then switches to
        // ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // Destroying the screen and opening a new one checks that both modes come back from the
        // player's playlist.
        controller.pause().stop().destroy();
        host.run();
        open(home());  // a new screen takes the kept modes
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsTheTrackOrTheApp() {
        open(home());
        choose(screen, 2, 4);
        // For a row, the shared text is the track title followed by its URL.
        assertEquals("Listening to Morning session " + SESSION, sent(screen));
        // The options menu share, which has no track, sends the app name instead.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), sent(screen));
    }

    @Test
    public void trackInfoShowsAssetTagsTheStreamStatusOrNothingToShow() throws Exception {
        open(home());
        // Maps the asset's file descriptor to "asset@" plus its start offset, so the metadata
        // retriever finds the artist registered for bell.wav under that same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio625499/bell.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        choose(screen, 0, 6);
        // The info dialog appears only after a fetch, so this polls until the screen reports it is
        // showing.
        waitUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bell", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("A short bell.", text(info, R.id.description_text));
        // A file asset has no stream status, so that section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal run, so showingTrackInfo is cleared before the next row is chosen.
        idle();
        assertFalse(screen.showingTrackInfo);
        choose(screen, 3, 6);
        waitUntil(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        // Row 3 is the live stream: its title is followed by a blank line and the current song
        // read from /7.html.
        assertEquals("Live music\n\nLive Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));

        // With no fetch started, the fetching dialog ends in the failure toast.
        screen.showDialog(Audio625549.DIALOG_FETCHING);  // nothing pending
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSoundIsSetThroughTheServiceButNotFromALiveStream() throws IOException {
        // Storage is mounted and the write permission granted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(home());
        choose(screen, 1, 2);
        // The started SetRingtoneService intent carries the sound type and the chosen item, Chime.
        Intent set = next(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        // Row 3 is the live stream, which is refused with a toast and no service start.
        choose(screen, 3, 3);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsCancelsAndDeletes() throws Exception {
        open(home());
        String song = SESSION;
        // Before any download, menu entry 11 is offered and entry 13, used below to cancel, is
        // not.
        assertNotNull(item(screen, 2, 11));
        assertNull(item(screen, 2, 13));
        choose(screen, 2, 12);
        assertEquals(song, next(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));

        choose(screen, 2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", next(FileDownloader.class).getAction());

        // An empty file at the cache path, marked as downloaded, gives the delete entry something
        // to remove.
        File file = new File(cache.getFilePath(song));
        assertTrue(file.createNewFile());
        cache.setDownloaded(song, true);
        choose(screen, 2, 19);
        waitUntil(() -> !cache.isCached(song));
        assertFalse(file.exists());
    }

    @Test
    public void autoPlayTrackPlaysAndTheNotificationLeadsBackHere() {
        // AutoPlayTrack 1 makes the new screen play row 1, Chime.
        open(home().putExtra("AutoPlayTrack", 1));
        assertEquals("Chime", player.getCurrentItem().title);

        Notification notification = shadowOf(player).getLastForegroundNotification();
        // The intent saved in the foreground notification is kept and used later to reopen the
        // screen.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        screen = stopAndRecreate(controller, host);  // a rotation does not play the launching request again
        assertTrue(player.isStopped());

        // Chime is played again and the screen destroyed, so reopening from the notification must
        // find it playing.
        row(screen, 1).performClick();
        host.run();
        controller.pause().stop().destroy();
        host.run();
        open(back);
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
