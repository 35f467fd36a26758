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
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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

/** The jobs of the Audio625505 screen, each started as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio625505Test {
    private static final String FILE = "Audio625505_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<AudioService> playerController;
    private AudioService player;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private ActivityController<Audio625505> controller;
    private Audio625505 screen;

    @Before
    public void setUp() throws IOException {
        // 127.0.0.1 only: a stream's status page and a podcast feed
        server = serve(exchange -> reply(exchange, null, (exchange.getRequestURI().getPath().equals("/7.html") ? "<body>7,1,9,100,3,64,On Air</body>"
                : "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                + "<item><title>Episode</title><enclosure url=\"" + base + "/ep.mp3\" type=\"audio/mpeg\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8)));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        playerController = player();
        player = playerController.get();
        cacheController = cache();
        cache = cacheController.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
        // The broadcast manager and the player the playlist managers call are static: nothing may stay registered
        if (!screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        playerController.destroy();
        cacheController.destroy();
    }

    /** Saves the screen's playlist (assets and 127.0.0.1 tracks), opens the screen and lets its manager load it. */
    private void open(Intent intent) throws IOException {
        Playlist saved = new Playlist.PlaylistBuilder(Audio625505.class.getName(), "Audio625505/playlist_1")
                .addTracks(new String[] {"Audio625499/bell.wav", "Audio625499/chime.wav", base + "/song.mp3", base + "/ep.mp3", base + "/live"},
                        new String[] {"Bell", "Chime", "Song", "Episode", "Live"}, new String[] {"A bell", "", "", "", ""},
                        new String[] {"asset", "asset", "url", "url", "stream"}).build();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        start(intent);
        runManager(Audio625505_PlaylistManager.class);
    }

    private void start(Intent intent) {
        clearStarted();
        controller = Robolectric.buildActivity(Audio625505.class, intent).setup();
        screen = controller.get();
        idle();
    }

    private Intent home() {
        return new Intent().setClassName(app, Audio625505.class.getName());
    }

    private <T extends Audio625505_PlaylistManager> Intent runManager(Class<T> type) {
        Intent intent = next(Audio625505_PlaylistManager.class);
        Robolectric.buildIntentService(type, intent).create().get().onHandleIntent(intent);
        idle();
        return intent;
    }

    private void runPlayer() {
        player.onStartCommand(next(AudioService.class), 0, 1);
        idle();
    }

    @Test
    public void theSavedListIsLoadedShownAndSavedAgainOnStop() throws IOException {
        open(home());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Chime", text(row(screen, 1), R.id.row_title));
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        assertEquals("No track", text(screen, R.id.track_title));

        clearStarted();
        File saved = new File(app.getFilesDir(), FILE);
        assertTrue(saved.delete());
        controller.pause().stop();
        runManager(Audio625505_PlaylistManager.class);
        assertTrue(saved.exists());
    }

    /** The screen's manager, reading 127.0.0.1 tracks in place of the sample arrays. */
    public static class LoopbackManager extends Audio625505_PlaylistManager {
        static String[][] arrays;

        @Override
        public Resources getResources() {
            return withArrays(super.getResources(), id -> arrays[id == R.array.Audio625505_track_files ? 0 : id == R.array.Audio625505_track_titles ? 1
                    : id == R.array.Audio625505_track_descriptions ? 2 : 3]);
        }
    }

    @Test
    public void withoutASavedListTheManagerExpandsItShowsAndSavesIt() {
        start(home());
        runManager(Audio625505_PlaylistManager.class);  // LOAD: nothing saved
        LoopbackManager.arrays = new String[][] {{"Audio625499/tone.wav", base + "/feed.xml"}, {"Tone", "Feed"}, {"", ""}, {"asset", "feed"}};
        Intent expand = runManager(LoopbackManager.class);
        assertEquals(R.array.Audio625505_track_files, expand.getIntExtra(P + "PlaylistManager.extra.FILES_RES_ID", 0));

        assertEquals("Episode", text(row(screen, 1), R.id.row_title));
        assertEquals(Audio625505.class.getName(), player.getPlaylist().id);
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio625505_PlaylistManager.readStatus(app));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsShowProgressSeekPauseMoveAndStop() throws IOException {
        open(home());
        row(screen, 0).performClick();
        runPlayer();
        assertTrue(player.isPlaying());
        assertEquals("Bell", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        idleFor(2100);
        assertEquals("0:02", text(screen, R.id.time_current));

        seek(screen, 4000);
        assertEquals(4000, player.getCurrentPosition());
        assertEquals("0:04", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        runPlayer();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.next).performClick();
        runPlayer();
        assertEquals("Chime", player.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        runPlayer();
        assertEquals("Bell", player.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        runPlayer();
        assertTrue(player.isStopped());
    }

    @Test
    public void theTimeBlinksWhilePausedAndIsSteadyWhilePlaying() throws IOException {
        open(home());
        View time = screen.findViewById(R.id.time_current);
        row(screen, 0).performClick();
        runPlayer();
        idleFor(1200);
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runPlayer();
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatReachThePlayerAndAreKept() throws IOException {
        open(home());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        open(home());  // a new screen takes the kept modes
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsTheTrackThePlayingStreamOrTheApp() throws IOException {
        open(home());
        choose(screen, 2, 4);
        assertEquals("Listening to Song " + base + "/song.mp3", sent(screen));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + app.getString(R.string.app_name), sent(screen));

        row(screen, 4).performClick();
        runPlayer();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Live " + base + "/live", sent(screen));
    }

    @Test
    public void trackInfoShowsAssetTagsTheStreamStatusOrNothingToShow() throws Exception {
        open(home());
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio625499/bell.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        choose(screen, 0, 6);
        waitUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bell", text(info, R.id.title_text));
        assertEquals("Bells", text(info, R.id.album_text));
        assertEquals("A bell", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen.showingTrackInfo);
        choose(screen, 4, 6);
        waitUntil(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Live\n\nOn Air", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (3 unique)"));

        screen.showDialog(3);  // nothing pending
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetTrackInfoPendingAcrossRecreationIsShownBeforeTheListReturns() throws Exception {
        open(home());
        screen.onContextItemSelected(item(screen, 1, 6));
        controller.recreate();  // the list is being loaded again when the fetch dialog comes back
        screen = controller.get();
        waitUntil(() -> screen.showingTrackInfo);
        assertEquals("Chime", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aSoundIsSetThroughTheServiceButNotFromALiveStream() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(home());
        choose(screen, 1, 1);
        Intent set = next(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        choose(screen, 4, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsAndPlaysCancelsResetsAndDeletes() throws Exception {
        open(home());
        String song = base + "/song.mp3";
        assertNull(item(screen, 4, 11));  // live
        assertNull(item(screen, 2, 13));
        choose(screen, 2, 12);
        assertEquals(song, next(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
        choose(screen, 2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", next(FileDownloader.class).getAction());

        choose(screen, 3, 11);
        Intent download = next(FileDownloader.class);
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(3, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio625505.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));

        row(screen, 0).performClick();
        runPlayer();
        player.seekTo(3000);
        choose(screen, 0, 18);
        assertEquals(0, player.getCurrentPosition());

        File file = new File(cache.getFilePath(song));
        assertTrue(file.createNewFile());
        cache.setDownloaded(song, true);
        assertNotNull(item(screen, 2, 14));
        choose(screen, 2, 19);
        waitUntil(() -> !cache.isCached(song));
        assertFalse(file.exists());
    }

    @Test
    public void autoPlayTrackPlaysOnTheIdlePlayerAndTheNotificationLeadsBackHere() throws IOException {
        open(home().putExtra("AutoPlayTrack", 1));
        runPlayer();
        assertEquals("Chime", player.getCurrentItem().title);

        Notification notification = shadowOf(player).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        start(back);
        runManager(Audio625505_PlaylistManager.class);
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
