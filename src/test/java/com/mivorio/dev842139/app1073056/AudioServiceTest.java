package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev842139.app1073056.";
    private static final String OWNER = P + "Audio625499";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;

    /** Adds uncompressed asset tracks (as aapt stores audio) to the app's assets; a track lasts 1 s. */
    static void addAssetTracks(Context context, String... paths) throws IOException {
        File zip = File.createTempFile("tracks", ".zip");
        byte[] data = new byte[64];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String path : paths) {
                ZipEntry entry = new ZipEntry("assets/" + path);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
        ReflectionHelpers.callInstanceMethod(context.getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, zip.getPath()));
    }

    @Before
    public void setUp() throws IOException {
        addAssetTracks(app, "tracks/a.wav", "tracks/b.wav", "tracks/c.wav");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Bound as the screens bind it
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceRef.get();
    }

    private static Playlist playlist(String id, String[] files, String... types) {
        Playlist list = new Playlist.PlaylistBuilder(id, "Audio625499/playlist_0")
                .addTracks(files, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, types).build();
        list.folder = "tracks";
        return list;
    }

    private static Playlist assetList() {
        return playlist(OWNER, new String[] {"a.wav", "b.wav", "c.wav"}, "asset", "asset", "asset");
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != Integer.MIN_VALUE) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                state = intent.getStringExtra(P + "extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void playOfAnAssetTrackPlaysItWithANotificationBackToItsScreen() {
        service.setPlaylist(assetList());
        play(1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(lastPlayer.isReallyPlaying());
        assertEquals("B", service.getNowPlayingText());
        assertEquals("b.wav", service.getCurrentItem().uri);
        assertEquals(1000, service.getDuration());
        assertEquals("Preparing", broadcasts.get(1).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", lastState());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pausePlayStopPreviousAndNextActOnThePlayer() {
        Playlist list = assetList();
        service.setPlaylist(list);
        play(-1);  // no current track: the first
        assertEquals("a.wav", service.getCurrentItem().uri);

        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        assertFalse(lastPlayer.isReallyPlaying());
        ShadowMediaPlayer paused = lastPlayer;
        play(-1);  // the current track resumes
        assertSame(paused, lastPlayer);
        assertTrue(service.isPlaying());

        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals("b.wav", service.getCurrentItem().uri);
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        assertEquals("a.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), Integer.MIN_VALUE);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("Stopped", lastState());
        assertNull(shadowOf(service).getLastForegroundNotification());

        list.setCurrentIndex(2);  // as the screen sets it
        play(-1);
        assertEquals("c.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void atTrackEndPlaybackGoesOnPerRepeatMode() {
        Playlist list = assetList();
        service.setPlaylist(list);
        play(0);
        playToEnd();
        assertEquals("b.wav", service.getCurrentItem().uri);

        play(2);
        playToEnd();  // OFF: the last track ends the list
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        playToEnd();
        assertEquals("b.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        playToEnd();
        assertEquals("a.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithTheErrorAfterTheStop() {
        String url = "http://127.0.0.1:9/missing.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        service.setPlaylist(playlist(OWNER, new String[] {url, "b.wav", "c.wav"}, "url", "asset", "asset"));
        play(0);

        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.unable_to_play_track, "A"), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }

    @Test
    public void aDownloadedRemoteTrackPlaysItsCachedFileAndAnotherStreams() throws IOException {
        String cachedUrl = "http://127.0.0.1:9/a.mp3";
        String url = "http://127.0.0.1:9/b.mp3";
        File file = File.createTempFile("track", ".mp3");
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(cachedUrl, file.getPath());
        cache.setDownloaded(cachedUrl, true);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist(OWNER, new String[] {cachedUrl, url, "c.wav"}, "url", "url", "asset"));
            play(0);
            assertEquals(DataSource.toDataSource(file.getPath()), lastPlayer.getDataSource());
            assertFalse(service.isStreaming());
            play(1);
            assertEquals(DataSource.toDataSource(url), lastPlayer.getDataSource());
            assertTrue(service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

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
        service.setPlaylist(playlist(P + "Audio625505", new String[] {"a.wav", "b.wav", "c.wav"}, "asset", "asset", "asset"));
        Intent load = new Intent(P + "Audio625499.PlaylistManager.action.LOAD").setClassName(app, P + "Audio625499_PlaylistManager");
        service.onStartCommand(downloadPlay(load), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals("B", service.getNowPlayingText());

        final Playlist loaded = assetList();
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals("b.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
