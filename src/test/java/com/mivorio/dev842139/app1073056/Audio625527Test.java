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
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio625527Test {
    private static final String PM = P + "Audio625527.PlaylistManager.";
    private static final String FILE = "Audio625527_playlist.json";
    private static final String[] BELL = {"Audio625499/bell.wav", "Bell", "A bell", "asset"};
    private static final String[] CHIME = {"Audio625499/chime.wav", "Chime", "A chime", "asset"};
    private static final List<Class<? extends IntentService>> CACHE_HELPERS = Arrays.asList(
            FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio625527> controller;
    private Audio625527 screen;

    @Before
    public void setUp() throws IOException {
        // A SHOUTcast v1 status page at /7.html, audio anywhere else
        server = serve(exchange -> {
            boolean page = exchange.getRequestURI().getPath().equals("/7.html");
            reply(exchange, page ? "text/html" : "audio/mpeg", page ? "<html><body>5,1,9,50,4,64,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8) : new byte[2000]);
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (String name : new String[] {"audio_cache.dat", "Audio625527_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // The services the screen binds, as the system hands them over
        player = player().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.PLAY", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        cache = cache().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Saves the screen's playlist file (as its manager does) with these tracks: uri, title, description, type. */
    private void saveList(String[]... tracks) throws IOException {
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 4; c++) {
                columns[c][i] = tracks[i][c];
            }
        }
        Playlist list = new Playlist.PlaylistBuilder(Audio625527.class.getName(), "Audio625527/playlist_3")
                .addTracks(columns[0], columns[1], columns[2], columns[3]).build();
        new Playlist.PlaylistLoader(list).save(app, FILE);
    }

    private String[] remote(String path, String title, String type) {
        return new String[] {base + path, title, "", type};
    }

    /** Opens the screen with the intent the home screen sends, then runs what it started; returns that. */
    private List<Intent> open(String extra, int value) {
        Intent intent = new Intent().setClassName(app, Audio625527.class.getName());
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        controller = Robolectric.buildActivity(Audio625527.class, intent).setup();
        screen = controller.get();
        return pump();
    }

    /** Hands the intents the app started to their services, as the system would; returns them. */
    private List<Intent> pump() {
        List<Intent> started = new ArrayList<>();
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio625527_PlaylistManager.class.getName()) && !intent.getAction().endsWith("EXPAND")) {
                // (an expansion fetches the sample feed from the network: never run here)
                Robolectric.buildIntentService(Audio625527_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            for (Class<? extends IntentService> helper : CACHE_HELPERS) {
                if (helper.getName().equals(name)) {
                    runService(helper, intent);
                }
            }
        }
        return started;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void choose(int index, int group) {
        assertTrue(screen.onContextItemSelected(item(screen, index, group)));
    }

    /** Waits for the track info dialog, returns its view. */
    private View info() {
        waitUntil(() -> screen.trackInfoShown);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void theSavedListIsShownAndATappedRowPlays() throws IOException {
        saveList(BELL, remote("song.mp3", "Song", "url"));
        open(null, 0);
        assertEquals(screen.getString(R.string.Audio625527_activity_title), screen.getSupportActionBar().getTitle());
        assertEquals(2, titles(screen).size());
        assertEquals("Bell", text(row(screen, 0), R.id.row_title));
        assertEquals("Song", text(row(screen, 1), R.id.row_title));

        row(screen, 0).performClick();
        pump();
        assertTrue(player.isPlaying());
        assertEquals("Audio625499/bell.wav", player.getCurrentItem().uri);
        assertEquals("Bell", text(screen, R.id.track_title));
    }

    @Test
    public void theControlsDriveThePlayerAndTheModesStayOnReopening() throws IOException {
        saveList(BELL, CHIME);
        open(null, 0);
        click(R.id.play);  // no current track yet: the first
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getNowPlayingText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("1:00", text(screen, R.id.time_total));

        SeekBar seekBar = seek(screen, 30000);
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(screen, R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Chime", player.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Bell", player.getNowPlayingText());
        assertTrue(player.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertTrue(player.isStopped());

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        open(null, 0);
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingWithItsLinkAndARowItsOwnText() throws IOException {
        saveList(BELL, remote("song.mp3", "Song", "url"));
        open(null, 0);
        row(screen, 1).performClick();
        pump();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Song " + base + "song.mp3", sent(screen));
        choose(0, 4);
        assertEquals("Listening to Bell", sent(screen));
    }

    @Test
    public void aStaleSavedListIsRebuiltFromTheScreensArraysThroughItsManager() throws IOException {
        saveList(BELL);
        assertTrue(new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        List<Intent> started = open(null, 0);
        Intent expand = started.get(started.size() - 1);
        assertEquals(PM + "action.EXPAND", expand.getAction());
        String extra = P + "PlaylistManager.extra.";
        assertEquals(R.array.Audio625527_track_files, expand.getIntExtra(extra + "FILES_RES_ID", 0));
        assertEquals(R.array.Audio625527_track_titles, expand.getIntExtra(extra + "TITLES_RES_ID", 0));
        assertEquals(R.array.Audio625527_track_descriptions, expand.getIntExtra(extra + "DESCRIPTIONS_RES_ID", 0));
        assertEquals(R.array.Audio625527_track_types, expand.getIntExtra(extra + "TRACK_TYPES_RES_ID", 0));
        assertEquals(FILE, expand.getStringExtra(extra + "FILENAME"));
        assertTrue(expand.getBooleanExtra(extra + "SAVE_AFTER_EXPANDING", false));
        Playlist source = Audio625527_PlaylistManager.getCurrentPlaylist();
        assertEquals(Audio625527.class.getName(), source.id);
        assertEquals("Audio625527/playlist_3", source.name);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());

        // The manager's reply, with an expanded list in its slot
        Playlist expanded = new Playlist.PlaylistBuilder(source.id, source.name)
                .addTracks(new String[] {base + "e1.mp3", base + "e2.mp3"}, new String[] {"Episode 1", "Episode 2"},
                        new String[] {"", ""}, new String[] {"url", "url"}).build();
        Audio625527_PlaylistManager.setCurrentPlaylist(expanded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "PlaylistManager.extra.PLAYLIST_ID", source.id));
        idle();
        assertEquals("Episode 2", text(row(screen, 1), R.id.row_title));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndToastsWhenThereIsNoTrack() throws IOException {
        saveList(BELL);
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd(BELL[0])) {
            offset = fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tags = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ding");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open(null, 0);
        choose(0, 6);
        View info = info();
        assertEquals("Ding", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("2001", text(info, R.id.year_text));
        assertEquals("A bell", text(info, R.id.description_text));

        screen.showDialog(Audio625527.DIALOG_TRACK_INFO_PROGRESS);  // with no track to look up
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() throws IOException {
        saveList(remote("live", "Radio", "stream"));
        open(null, 0);
        choose(0, 6);
        View info = info();
        String line = System.getProperty("line.separator");
        assertEquals("Radio" + line + line + "Band - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + line
                + screen.getString(R.string.metadata_current_listeners, 5, 4)));
    }

    // GAPS 7.1 item 2
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws IOException {
        saveList(new String[] {"Audio625499/missing.wav", "Missing", "Not there", "asset"});
        open(null, 0);
        choose(0, 6);
        View info = info();
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals("Not there", text(info, R.id.description_text));
    }

    // GAPS 7.1 item 7
    @Test
    public void trackInfoAskedForJustBeforeTheScreenIsRecreatedIsShownAfterwards() throws IOException {
        saveList(BELL);
        open(null, 0);
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(0, 6);  // its tag reading is held back: still pending when the screen is recreated
        ShadowPausedAsyncTask.reset();
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals("Bell", text(info(), R.id.title_text));
    }

    @Test
    public void aTrackBecomesTheRingtoneAndALiveStreamIsRefused() throws IOException {
        saveList(BELL, remote("live", "Radio", "stream"));
        // The user has let the app change settings and write to storage
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null, 0);
        choose(0, 1);
        Intent set = pump().get(0);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
                InputStream bell = app.getAssets().open(BELL[0])) {
            assertArrayEquals(bell.readAllBytes(), sound.readAllBytes());
        }

        choose(1, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRowMenuDownloadsPlaysCancelsResetsAndDeletesThroughTheCache() throws IOException {
        String song = base + "song.mp3";
        String other = base + "other.mp3";
        saveList(BELL, remote("song.mp3", "Song", "url"), remote("other.mp3", "Other", "url"), remote("live", "Radio", "stream"));
        open(null, 0);
        assertFalse(groups(screen, 0).contains(12));
        assertFalse(groups(screen, 3).contains(12));
        assertTrue(groups(screen, 1).containsAll(Arrays.asList(11, 12, 15)));

        choose(2, 12);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(other).state);
        assertTrue(groups(screen, 2).contains(13));
        choose(2, 13);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(other, download.getStringExtra(P + "extra.FROM_URI"));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(other, cancel.getStringExtra(P + "extra.FROM_URI"));

        choose(1, 11);  // download and play
        Intent play = shadowOf((PendingIntent) shadowOf(app).peekNextStartedService()
                .getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(Audio625527.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(PM, play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        pump();
        assertTrue(cache.isCached(song));
        assertTrue(player.isPlaying());
        assertEquals(cache.getFilePath(song), AudioService.getCachedFile(song));
        assertEquals("Song", player.getNowPlayingText());

        cache.setProgress(song, 40);
        choose(1, 18);  // reset
        assertEquals(0, cache.getCacheItem(song).progress);
        String path = cache.getFilePath(song);
        choose(1, 19);  // delete
        waitUntil(() -> !new File(path).exists());
        assertFalse(cache.isCached(song));
    }

    @Test
    public void autoPlayTrackPlaysThatRowWithANotificationBackToThisScreen() throws IOException {
        saveList(BELL, CHIME);
        open("AutoPlayTrack", 1);
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getNowPlayingText());
        Intent back = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio625527.class.getName(), back.getComponent().getClassName());
    }

    // GAPS 7.1 item 3
    @Test
    public void theManagerStoppedBeforeItsExpansionStartsCancelsIt() {
        Audio625527_PlaylistManager manager = Robolectric.buildIntentService(Audio625527_PlaylistManager.class).create().get();
        Playlist.PlaylistBuilder expansion = new Playlist.PlaylistBuilder(Audio625527.class.getName(), "Audio625527/playlist_3");
        ReflectionHelpers.setField(manager, "playlistBuilder", expansion);
        manager.onDestroy();
        assertTrue(expansion.isCancelled());
    }
}
