/*
 * Tests the Audio625505 screen under Robolectric, using real AudioService and AudioCacheService
 * instances and a local HTTP server that answers the podcast feed and the stream status page. Each
 * test opens the screen with open(), which builds the activity to its resumed state and then has
 * host run the services it started. Clicks are followed by host.run() so that player and cache
 * state settle before anything is asserted. setUp builds the server and both services before any
 * screen exists. tearDown takes the screen down before the services and resets Robolectric's
 * shared media data source state between tests.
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
import android.app.PendingIntent;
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
 * The jobs of the Audio625505 screen, each started as the home screen starts it, with the services it starts run
 * as the host would. Its sample addresses (example.com) reach a server on 127.0.0.1, the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio625505Test {
    /**
     * The playlist file kept in the app's files directory: the first test deletes it and expects
     * it to be written again.
     */
    private static final String FILE = "Audio625505_playlist.json";
    /**
     * The two remote rows and the feed's enclosure; they come back in the shared text and the
     * download extras.
     */
    private static final String NEWS = "http://example.com/audio/evening-news.mp3";
    private static final String LIVE = "http://radio.example.com:8000/";
    private static final String EPISODE = "http://example.com/podcast/ep.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request count per path, written on the server's threads and read on the test thread, so a
     * concurrent map is used; merge with Integer::sum starts a path at 1.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private ServiceController<AudioService> playerController;
    private AudioService player;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private Services host;
    private ActivityController<Audio625505> controller;
    private Audio625505 screen;

    @Before
    public void setUp() throws IOException {
        // A stream's status page and a podcast feed
        server = proxy(exchange -> {
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            // Only the status page path gets the comma list; every other path, including the feed,
            // gets the same one-item RSS.
            reply(exchange, null, (exchange.getRequestURI().getPath().equals("/7.html") ? "<body>7,1,9,100,3,64,On Air</body>"
                    : "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>Episode</title><enclosure url=\"" + EPISODE + "\" type=\"audio/mpeg\"/></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8));
        });
        // Every prepared source gets a 5000 ms duration and no preparation delay, which is why the
        // total time reads 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        playerController = player();
        player = playerController.get();
        cacheController = cache();
        cache = cacheController.get();
        // The screen will bind to these two instances, and host runs the service intents the
        // screen starts.
        host = new Services(player, cache);
    }

    @After
    public void tearDown() {
        stop(server);
        // Clears the file descriptor transform that the track info test installs, so later tests
        // see unmapped descriptors.
        DataSource.reset();
        // The broadcast manager and the player the playlist managers call are static: nothing may stay registered
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The services go after the screen, so the screen leaves them while they still exist.
        playerController.destroy();
        cacheController.destroy();
    }

    /** Opens the screen with that intent and runs what it starts. */
    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume before the services it
        // started are run.
        controller = Robolectric.buildActivity(Audio625505.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private Intent home() {
        return new Intent().setClassName(app, Audio625505.class.getName());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void theManagerExpandsTheListShowsAndSavesItLoadsItNextTimeAndSavesItAgainOnStop() {
        open(home());
        // Two asset rows, the two remote rows, and the feed's single item in fifth place, so the
        // feed was fetched and expanded on the first open.
        assertEquals(Arrays.asList("Chime", "Tone", "Evening news", "Live radio", "Episode"), titles(screen));
        assertEquals("Tone", text(row(screen, 1), R.id.row_title));
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        assertEquals("No track", text(screen, R.id.track_title));
        // The playlist handed to the player is keyed by the screen's class name, the same id later
        // carried in the autoplay intent.
        assertEquals(Audio625505.class.getName(), player.getPlaylist().id);
        File saved = new File(app.getFilesDir(), FILE);
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio625505_PlaylistManager.readStatus(app));

        // A full close, followed by host.run() so the services finish the work the close started
        // before the reopen.
        controller.pause().stop().destroy();
        host.run();
        open(home());
        assertEquals(5, titles(screen).size());
        // Still one feed request: the second open took its five rows from the saved file rather
        // than the network.
        assertEquals(1, (int) hits.get("/podcast/feed.xml"));

        // With the file gone, only a save triggered by stopping the screen can bring it back.
        assertTrue(saved.delete());
        controller.pause().stop();
        host.run();
        assertTrue(saved.exists());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsShowProgressSeekPauseMoveAndStopAndTheTimeBlinksOnlyWhilePaused() {
        open(home());
        View time = screen.findViewById(R.id.time_current);
        // A row tap starts playback; host.run() must follow for the player to be playing when it
        // is checked.
        row(screen, 0).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        // At 1200 ms into playback the time is visible; since it blinks only while paused, it
        // stays visible here.
        idleFor(1200);
        assertEquals(View.VISIBLE, time.getVisibility());
        idleFor(900);
        // 1200 + 900 = 2100 ms of playback, shown rounded down as 0:02.
        assertEquals("0:02", text(screen, R.id.time_current));

        // Seeking to 4000 ms moves both the player and the label, 4000 ms reading as 0:04.
        seek(screen, 4000);
        assertEquals(4000, player.getCurrentPosition());
        assertEquals("0:04", text(screen, R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Right after pausing, the time is hidden; 500 ms later it is shown again, which is the
        // blink.
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next and previous move through the playlist in row order, Chime then Tone.
        click(R.id.next);
        assertEquals("Tone", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", player.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void shuffleAndRepeatReachThePlayerAndAreKept() {
        open(home());
        // The first repeat tap from the default sets ONE_TRACK; the menu item then jumps straight
        // to ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        host.run();
        // The modes are read back from the player's playlist after a full close, so they outlive
        // the screen.
        open(home());  // a new screen takes the kept modes
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsTheTrackThePlayingStreamOrTheApp() {
        open(home());
        // Row 2's menu choice sends the track's title followed by its address.
        choose(screen, 2, 4);
        assertEquals("Listening to Evening news " + NEWS, sent(screen));
        // With nothing playing, the share menu item sends the app name instead.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), sent(screen));

        // Once row 3 is playing, the same menu item shares the live stream with its address.
        row(screen, 3).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Live radio " + LIVE, sent(screen));
    }

    @Test
    public void trackInfoShowsAssetTagsTheStreamStatusOrNothingToShow() throws Exception {
        open(home());
        // Every file descriptor becomes "asset@" plus its offset, so metadata can be registered
        // under the chime asset's own offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio625499/chime.wav");
        // Only the album is registered, so the artist view should end up hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        choose(screen, 0, 6);
        // Tags are read off the main thread; waitUntil keeps going until the dialog is flagged as
        // showing.
        waitUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals("A short chime.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing through the positive button clears the flag, so the next wait sees a new
        // dialog.
        assertFalse(screen.showingTrackInfo);
        choose(screen, 3, 6);
        waitUntil(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        // The live row's title is followed by the last field of the status page.
        assertEquals("Live radio\n\nOn Air", text(info, R.id.title_text));
        // The first and fifth fields of the status page become total and unique listeners.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (3 unique)"));

        // Called with no track info pending, the dialog is not built, and a toast is shown
        // instead.
        screen.showDialog(3);  // nothing pending
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetTrackInfoPendingAcrossRecreationIsShownBeforeTheListReturns() throws Exception {
        open(home());
        // Asks for Tone's track info straight through the context item, without opening the menu.
        screen.onContextItemSelected(item(screen, 1, 6));
        // The request made before recreate is answered on the new activity, so the screen field is
        // read again.
        controller.recreate();  // the list is being loaded again when the fetch dialog comes back
        screen = controller.get();
        waitUntil(() -> screen.showingTrackInfo);
        assertEquals("Tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aSoundIsSetThroughTheServiceButNotFromALiveStream() {
        // A mounted external storage and the write permission are both needed before a sound can
        // be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(home());
        choose(screen, 1, 1);
        // The sound is set by starting SetRingtoneService with the ringtone type and the parcelled
        // item, under keys starting with P.
        Intent set = next(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        // The live row is refused with a toast, so no service is started.
        choose(screen, 3, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsAndPlaysCancelsResetsAndDeletes() throws Exception {
        open(home());
        String song = NEWS;
        // The live row offers no download-and-play choice, and row 2 offers no cancel until a
        // download has started.
        assertNull(item(screen, 3, 11));  // live
        assertNull(item(screen, 2, 13));
        // The download intent carries the song address as its source.
        choose(screen, 2, 12);
        assertEquals(song, next(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
        // Cancelling goes to the same service as a CANCEL action.
        choose(screen, 2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", next(FileDownloader.class).getAction());

        // Download-and-play on the feed episode carries a PendingIntent whose saved intent names
        // track 4 of this screen's playlist.
        choose(screen, 4, 11);
        Intent download = next(FileDownloader.class);
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(4, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio625505.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));

        row(screen, 0).performClick();
        host.run();
        // With Chime playing at 3000 ms, the row's reset choice puts the position back to 0.
        player.seekTo(3000);
        choose(screen, 0, 18);
        assertEquals(0, player.getCurrentPosition());

        // A file at the cache path, marked as downloaded, stands in for a finished download of the
        // news track.
        File file = new File(cache.getFilePath(song));
        assertTrue(file.createNewFile());
        cache.setDownloaded(song, true);
        // A downloaded row offers a choice that a row not yet downloaded lacks.
        assertNotNull(item(screen, 2, 14));
        choose(screen, 2, 19);
        // Deletion is asynchronous, so the test waits for the cache entry to go before checking
        // the file.
        waitUntil(() -> !cache.isCached(song));
        assertFalse(file.exists());
    }

    @Test
    public void autoPlayTrackPlaysOnTheIdlePlayerAndTheNotificationLeadsBackHere() {
        // AutoPlayTrack holds a row index; 1 is Tone, played as soon as the screen opens.
        open(home().putExtra("AutoPlayTrack", 1));
        assertEquals("Tone", player.getCurrentItem().title);

        // The foreground notification's content intent is kept for reopening this screen later.
        Notification notification = shadowOf(player).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        screen = stopAndRecreate(controller, host);  // a rotation does not play the launching request again
        assertTrue(player.isStopped());

        // Tone is started by a row tap this time, so the reopened screen must show a track that is
        // already playing.
        row(screen, 1).performClick();
        host.run();
        controller.pause().stop().destroy();
        host.run();
        open(back);
        assertEquals("Tone", text(screen, R.id.track_title));
        // The pause button is visible only while playing, so the reopened screen reflects the
        // player's live state.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
