/*
 * Tests the Audio625510 screen under Robolectric, using real player and cache services and a local
 * HTTP server that serves a feed, a stream status page and short audio bodies. Tests open the
 * screen with open() and close it with close(), and each of these has host run the services it
 * started. The menu() helper long-presses a row and picks from the resulting context dialog by
 * label. setUp empties both static cache maps and fixes the media duration before any screen runs.
 * Several tests close and reopen the screen to show what lasts across screens, such as the saved
 * playlist, the playback modes and the player state.
 */
package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app1073056.ScreenHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio625510 opened as the home screen opens it, with the player and cache services bound to it and every
 * service it starts run as the host would. Its sample addresses (example.com) reach a server on 127.0.0.1, the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio625510Test {
    /**
     * Row 2's address, expected in the shared text and as the cache key.
     */
    private static final String SESSION = "http://example.com/music/morning-session.mp3";
    /**
     * The single enclosure in the served feed, which becomes row 4.
     */
    private static final String EPISODE = "http://example.com/music/episode1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request count per path; the server writes it on its own threads.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private ServiceController<AudioService> playerService;
    private ServiceController<AudioCacheService> cacheService;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Held as the controller so tests can recreate, close and reach the current activity through
     * get().
     */
    private ActivityController<Audio625510> screen;
    private Services host;

    @Before
    public void setUp() throws Exception {
        server = proxy(exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // Feed paths get the RSS, the status path gets the comma list, and anything else gets
            // the short body "audio".
            String body = path.endsWith("feed.xml") ? "<rss version=\"2.0\"><channel><item><title>Episode 1</title><enclosure url=\""
                    + EPISODE + "\" type=\"audio/mpeg\"/></item></channel></rss>"
                    : "/7.html".equals(path) ? "<html><body>12,1,30,100,9,128,Band - Song</body></html>" : "audio";
            // MP3 paths are answered as audio/mpeg, so downloads of the sample tracks get an audio
            // reply.
            reply(exchange, path.endsWith(".mp3") ? "audio/mpeg" : "text/html", body.getBytes(StandardCharsets.UTF_8));
        });
        // A new process starts with no cache maps in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio625510_cache.dat", null);
        // A 120000 ms duration for every source, shown as 2:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The services the screen binds, as the system hands them over.
        playerService = player();
        player = playerService.get();
        cacheService = cache();
        cache = cacheService.get();
        host = new Services(player, cache);
    }

    @After
    public void tearDown() {
        // A test may fail before opening, or may close the screen itself; either way, only a live
        // screen is closed.
        if (screen != null && !screen.get().isDestroyed())
            screen.pause().stop().destroy();
        playerService.destroy();
        cacheService.destroy();
        stop(server);
        DataSource.reset();
    }

    private Intent home() {
        return new Intent().setClassName(app, Audio625510.class.getName());
    }

    /**
     * Returns the activity after the started services have run, so its list and player state are
     * settled.
     */
    private Audio625510 open(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(Audio625510.class, intent).setup();
        host.run();
        return screen.get();
    }

    /**
     * host.run() after destroy lets the services finish anything the closing screen sent them.
     */
    private void close() throws Exception {
        screen.pause().stop().destroy();
        host.run();
    }

    /** Long-presses a row and picks the context menu item with that label; returns the labels offered. */
    private List<String> menu(int position, int pick) {
        // The long press opens the context menu as an AlertDialog list, the latest dialog shown.
        row(screen.get(), position).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            labels.add(items.getAdapter().getItem(i).toString());
        // A pick of 0 only reads the labels and dismisses the dialog without acting.
        if (pick != 0)
            shadowOf(items).performItemClick(labels.indexOf(app.getString(pick)));
        else
            dialog.dismiss();
        return labels;
    }

    @Test
    public void theHomeScreenOpensTheTitledListExpandedAndSavedThenLoadedFromItsFileAndRefreshedOnDemand() throws Exception {
        Audio625510 s = open(home());
        assertEquals("Music", s.getSupportActionBar().getTitle());
        // Five rows: the assets, the two remote tracks and the feed's single episode.
        assertEquals(5, ((RecyclerView) s.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bell", text(row(s, 0), R.id.row_title));
        assertEquals("Episode 1", text(row(s, 4), R.id.row_title));
        assertEquals(app.getString(R.string.no_track), shown(s, R.id.track_title));
        // The feed was fetched once to expand the list.
        assertEquals(1, (int) hits.get("/music/feed.xml"));
        assertTrue(app.getFileStreamPath("Audio625510_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio625510_PlaylistManager.getStatus(app));
        close();

        Audio625510 again = open(home());
        assertEquals(5, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The reopened screen loaded from the saved file, so the count stays at 1.
        assertEquals(1, (int) hits.get("/music/feed.xml"));
        // Refresh fetches the feed again whether or not a saved file exists, and then saves once
        // more.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();
        assertEquals(2, (int) hits.get("/music/feed.xml"));
        assertEquals(PlaylistStatus.SAVED, Audio625510_PlaylistManager.getStatus(app));
    }

    @Test
    public void aRowTapPlaysItAndTheControlsPauseBlinkSeekMoveAndStop() throws Exception {
        Audio625510 s = open(home());
        row(screen.get(), 0).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals("Bell", shown(s, R.id.track_title));
        // 120000 ms from the media provider, shown as two minutes.
        assertEquals("2:00", shown(s, R.id.time_total));

        s.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, s.findViewById(R.id.play).getVisibility());
        TextView time = s.findViewById(R.id.time_current);
        // Captures the visibility of the time while paused, then expects it to have flipped 600 ms
        // later.
        int shown = time.getVisibility();
        idleFor(600);
        assertNotEquals(shown, time.getVisibility());

        // 65000 ms is 65 s, shown as 1:05.
        seek(s, 65000);
        assertEquals(65000, player.getCurrentPosition());
        assertEquals("1:05", time.getText().toString());

        s.findViewById(R.id.next).performClick();
        host.run();
        // Next goes from Bell to Tone, and previous comes back.
        assertEquals("Tone", player.getNowPlayingText());
        s.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Bell", player.getNowPlayingText());
        s.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        Audio625510 s = open(home());
        // Each tap advances the mode from its current value, and the toasts show the mode reached.
        s.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        s.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        close();

        Audio625510 again = open(home());
        // The first taps after reopening show "all songs" and "shuffle off", which could only
        // follow from the ONE_TRACK and shuffle-on states left by the first screen.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingGivesWhatIsPlayingWithItsAddressOrTheChosenTrack() throws Exception {
        Audio625510 s = open(home());
        // Playing row 2 makes it the subject of the share menu item.
        row(screen.get(), 2).performClick();
        host.run();
        s.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent shared = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Morning session " + SESSION, shared.getStringExtra(Intent.EXTRA_TEXT));

        // The context menu shares the chosen row, and an asset row is sent without an address.
        menu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bell", sent(s));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAStreamsStatusPageAndNothingToFetch() throws Exception {
        // Every file descriptor maps to the same key, so the tags below apply to whichever asset
        // is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio625510 s = open(home());
        menu(0, R.string.audio_context_menu_track_info);
        // Tag reading finishes asynchronously, so the test waits until the dialog has its title
        // view.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bell", shown(info, R.id.title_text));
        assertEquals("Band", shown(info, R.id.artist_text));
        assertEquals("1999", shown(info, R.id.year_text));
        // No album was registered, so the album field has nothing shown.
        assertNull(shown(info, R.id.album_text));
        assertEquals("A short bell.", shown(info, R.id.description_text));

        menu(3, R.string.audio_context_menu_track_info);
        // The same dialog object is filled again for the live row, so the wait watches the
        // instance held from the first request.
        waitUntil(() -> shown(info, R.id.shoutcast_text) != null);
        assertEquals("Live music\n\nBand - Song", shown(info, R.id.title_text));
        // The status page fields appear as listeners, unique, peak, max and bitrate: 12, 9, 30,
        // 100 and 128.
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                shown(info, R.id.shoutcast_text));

        // With no track info requested, showing the dialog gives a toast instead.
        s.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackBecomesTheNotificationSoundButALiveStreamIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The sound is written to external storage, so storage is mounted and the write permission
        // granted first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(home());
        menu(0, R.string.audio_context_menu_notification_sound);
        host.run();
        // The bytes stored as the notification sound equal the bell asset's own bytes.
        assertArrayEquals(asset("Audio625499/bell.wav"), sound(RingtoneManager.TYPE_NOTIFICATION));

        menu(3, R.string.audio_context_menu_ringtone);
        host.run();
        // The refusal toast names which kind of sound was asked for, here the ringtone.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheRowsDownloadAndPlayStopDeleteAndCancel() throws Exception {
        open(home());
        String url = SESSION;
        // Labels 5 to 7 of a row that is not cached are its three cache actions.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), menu(2, 0).subList(5, 8));
        menu(2, R.string.audio_context_menu_download_and_play);
        host.run();
        // Download-and-play caches the file and then plays it from this playlist.
        assertTrue(cache.isCached(url));
        assertTrue(player.isPlaying());
        assertEquals("Morning session", player.getNowPlayingText());

        menu(2, R.string.audio_context_menu_stop);
        host.run();
        assertTrue(player.isStopped());
        // The path is read before deletion, since the entry is gone afterwards.
        String file = cache.getFilePath(url);
        menu(2, R.string.audio_context_menu_delete_download);
        // Deletion runs in the background, so the test waits for the cache to drop the entry.
        waitUntil(() -> !cache.isCached(url));
        assertFalse(new File(file).exists());

        menu(4, R.string.audio_context_menu_download);
        // host.run() is not called, so the download stays queued and can still be cancelled.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(EPISODE).state);
        menu(4, R.string.audio_context_menu_cancel_download);
        // Started services come out in order: the queued download first, then the cancel.
        shadowOf(app).getNextStartedService();  // the download, not run
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void autoPlayTrackPlaysItWithANotificationBackToThisScreen() throws Exception {
        open(home().putExtra("AutoPlayTrack", 1));
        assertTrue(player.isPlaying());
        assertEquals("Tone", player.getNowPlayingText());
        Notification notification = shadowOf(player).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio625510.class.getName(), back.getComponent().getClassName());
        stopAndRecreate(screen, host);  // a rotation does not play the launching request again
        assertTrue(player.isStopped());
    }

    // AutoPlayTrack once interrupted what the player was playing
    @Test
    public void autoPlayTrackDoesNotInterruptPlayback() throws Exception {
        open(home());
        // Bell is playing when the screen closes, and the player keeps it.
        row(screen.get(), 0).performClick();
        host.run();
        close();
        // AutoPlayTrack 2 is asked for while Bell plays; Bell is still playing afterwards.
        open(home().putExtra("AutoPlayTrack", 2));
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getNowPlayingText());
    }

    // Pause, stop and reset once acted from any row: reset then moved the current track
    @Test
    public void resetOnAnotherRowLeavesTheCurrentTrackWhereItIs() throws Exception {
        Audio625510 s = open(home());
        // Row 2 is downloaded so that it offers a reset choice.
        menu(2, R.string.audio_context_menu_download);
        host.run();
        row(screen.get(), 0).performClick();
        host.run();
        s.findViewById(R.id.pause).performClick();
        host.run();
        // The player is paused at 65000 ms on Bell before row 2 is reset.
        player.seekTo(65000);
        menu(2, R.string.audio_context_menu_reset);
        host.run();
        // The position is unchanged, so resetting row 2 did not touch the current track.
        assertEquals(65000, player.getCurrentPosition());
    }

    // The dialog prepared again after recreation, before the list is back, once read the still null list
    @Test
    public void trackInfoAskedForBeforeARecreationIsShownWhileTheListIsStillLoading() throws Exception {
        open(home());
        // The latch holds a task on AsyncTask's serial executor until the screen has been
        // recreated.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Puts back the interrupt flag that await cleared by throwing.
                Thread.currentThread().interrupt();
            }
        });
        menu(0, R.string.audio_context_menu_track_info);  // its tag task waits behind the one above
        screen.recreate();
        // Released only after recreate, so the tag result reaches the new activity.
        hold.countDown();
        host.run();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Bell", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
