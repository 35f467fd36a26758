/*
 * Drives AudioService directly through onStartCommand in Robolectric, checking its playback rules.
 * The shadow media player reports every source as 1000 ms long with no preparation delay, so
 * idling past that lets a track finish. setUp records the shadow of each media player the service
 * creates in lastPlayer, which tests use to see which data source was set and whether a resume
 * reused the same player. The send and play helpers deliver an action and then idle the main
 * looper, so work the service posted runs before the asserts.
 */
package com.mivorio.dev842139.app1073056;

import static com.mivorio.dev842139.app1073056.ScreenHost.P;
import static com.mivorio.dev842139.app1073056.ScreenHost.idle;
import static com.mivorio.dev842139.app1073056.ScreenHost.idleFor;
import static com.mivorio.dev842139.app1073056.ScreenHost.player;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** The player's rules that no screen test reaches; the tracks are the app's own assets (Audio625499/*.wav). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The playlist id for the Audio625499 screen; downloadPlay sends it as PLAYLIST_ID, and the
     * list that assetList builds carries it.
     */
    private static final String OWNER = P + "Audio625499";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Overwritten by the create listener each time the service makes a new media player, so it
     * only ever holds the latest one.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives every data source a 1000 ms duration and zero preparation
        // delay, so prepare completes at once and playToEnd can reach the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        // player() builds the service, binds it through ScreenHost and returns the controller;
        // get() gives the instance every test drives.
        service = player().get();
    }

    /**
     * Titles and descriptions are fixed at three entries, so files and types must have three too;
     * folder is set on the built list to Audio625499, where the class comment places the wav
     * files.
     */
    private static Playlist playlist(String id, String[] files, String... types) {
        Playlist list = new Playlist.PlaylistBuilder(id, "Audio625499/playlist_0")
                .addTracks(files, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, types).build();
        list.folder = "Audio625499";
        return list;
    }

    private static Playlist assetList() {
        return playlist(OWNER, new String[] {"chime.wav", "bell.wav", "tone.wav"}, "asset", "asset", "asset");
    }

    private void send(String action) {
        // Every command uses flags 0 and start id 1; the idle afterwards runs whatever the service
        // posted to the main looper.
        service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
        idle();
    }

    /**
     * An index of -1 is the case the first test exercises: resume the paused track, or else play
     * the current or the first one.
     */
    private void play(int trackIndex) {
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        idle();
    }

    private void playToEnd() {
        // 1100 ms is 100 ms past the 1000 ms duration set in setUp, so the player's completion
        // fires.
        idleFor(1100);
    }

    @Test
    public void playOfIndexMinusOneResumesThePausedTrackElsePlaysTheCurrentOrTheFirst() {
        Playlist list = assetList();
        service.setPlaylist(list);
        play(-1);  // no current track: the first
        assertEquals("chime.wav", service.getCurrentItem().uri);

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertFalse(lastPlayer.isReallyPlaying());
        // The paused player's shadow is kept so assertSame can show that resuming reused it rather
        // than creating a new player.
        ShadowMediaPlayer paused = lastPlayer;
        play(-1);  // the current track resumes
        assertSame(paused, lastPlayer);
        assertTrue(service.isPlaying());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // Stopping also leaves no foreground notification on the service.
        assertNull(shadowOf(service).getLastForegroundNotification());

        list.setCurrentIndex(2);  // as the screen sets it
        play(-1);
        assertEquals("tone.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void atTrackEndPlaybackGoesOnPerRepeatMode() {
        Playlist list = assetList();
        service.setPlaylist(list);
        play(0);
        playToEnd();
        assertEquals("bell.wav", service.getCurrentItem().uri);

        play(2);
        playToEnd();  // OFF: the last track ends the list
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        playToEnd();
        assertEquals("bell.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        playToEnd();
        assertEquals("chime.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedRemoteTrackPlaysItsCachedFileAndAnotherStreams() throws IOException {
        String cachedUrl = "http://127.0.0.1:9/a.mp3";
        String url = "http://127.0.0.1:9/b.mp3";
        File file = File.createTempFile("track", ".mp3");
        // The map says cachedUrl is downloaded to the temp file. It is registered under
        // audio_cache.dat for the service to look up, and the finally block registers null so
        // later tests don't see it.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(cachedUrl, file.getPath());
        cache.setDownloaded(cachedUrl, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist(OWNER, new String[] {cachedUrl, url, "tone.wav"}, "url", "url", "asset"));
            play(0);
            // The cached track plays from the local file path rather than its URL and doesn't
            // count as streaming; the uncached URL is handed to the player as is.
            assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer.getDataSource());
            assertFalse(service.isStreaming());
            play(1);
            assertEquals(DataSource.toDataSource(url), lastPlayer.getDataSource());
            assertTrue(service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    /**
     * The play intent a screen sends for track 1 (title B) of OWNER's list, carrying a
     * PendingIntent (request code 7) that starts the list's load when the player doesn't hold that
     * list.
     */
    private Intent downloadPlay(Intent load) {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", OWNER);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio625499.PlaylistManager.");
        play.putExtra(P + "extra.TITLE", "B");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        return play;
    }

    @Test
    public void aDownloadPlayForAnotherListLoadsItAndPlaysWhenItIsLoaded() throws InterruptedException {
        // The current list's id is Audio625505, so the OWNER id in the play intent doesn't match
        // it and the service must load the list first.
        service.setPlaylist(playlist(P + "Audio625505", new String[] {"chime.wav", "bell.wav", "tone.wav"}, "asset", "asset", "asset"));
        Intent load = new Intent(P + "Audio625499.PlaylistManager.action.LOAD").setClassName(app, P + "Audio625499_PlaylistManager");
        service.onStartCommand(downloadPlay(load), 0, 1);
        idle();
        // The service fired the load PendingIntent, which Robolectric records as a started
        // service.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // While waiting, the state is Preparing and the now-playing text comes from the TITLE
        // extra.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals("B", service.getNowPlayingText());

        final Playlist loaded = assetList();
        // onPlaylistLoaded is static and is called from another thread; after join, idle runs what
        // it posted, and the service adopts the loaded list and plays index 1 from the original
        // intent.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        manager.start();
        manager.join();
        idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals("bell.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
