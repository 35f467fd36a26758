/*
 * Drives the Audio625538 screen through Robolectric with its player and cache services created in
 * the test and run by a Services host. It covers list expansion and reload, playback controls,
 * modes, sharing, track info, ringtone setting, and the cache's download, delete and cancel. A
 * local HTTP server counts requests per path and serves a feed whose enclosures point straight at
 * it, so downloads can be checked byte for byte. Several screens may be open at once; each is kept
 * in screens. tearDown first releases the held response, then destroys the remaining screens,
 * resets the shadow sources and executor, and destroys the services and server.
 */
package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app1073056.ScreenHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio625538 opened as the home screen opens it, with its services run in the test and all HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class Audio625538Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Every controller opened, in order. close removes one by index, and tearDown destroys the
     * rest.
     */
    private final List<ActivityController<Audio625538>> screens = new ArrayList<>();
    /**
     * Holds the ep2.mp3 response after its first byte until counted down, so that download stays
     * in DOWNLOADING long enough to be cancelled.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Set once the server has its port. The feed's enclosures are built from it, so the episode
     * addresses name the local server directly.
     */
    private String base;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    private Services host;

    @Before
    public void setUp() throws IOException {
        // The sample URLs (example.com) reach only this server, as the proxy
        server = proxy(exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            // Paths ending in feed.xml get the feed and 7.html gets a status line; anything else
            // gets the five bytes of "track".
            String body = path.endsWith("feed.xml") ? feed() : path.endsWith("7.html") ? "<body>12,1,30,100,9,128,Song</body>" : "track";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only .mp3 paths are labelled audio. The full length is declared up front, so the
            // client expects every byte.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first byte is sent and flushed before any wait, so a download of ep2.mp3 has
                // already begun when the handler blocks.
                out.write(bytes, 0, 1);
                out.flush();
                if (path.endsWith("ep2.mp3")) {
                    // Blocks for at most 10 s; if the latch is never counted down, the full body
                    // is still sent after the timeout.
                    slow.await(10, TimeUnit.SECONDS);
                }
                out.write(bytes, 1, bytes.length - 1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag on the server thread.
                Thread.currentThread().interrupt();
            }
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every source lasts 1000 ms, shown as 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The current playlist and both cache maps are static, so they are set to null before each
        // test.
        Audio625538_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio625538_cache.dat", null);

        audioController = player();
        audio = audioController.get();
        cacheController = cache();
        cache = cacheController.get();
        host = new Services(audio, cache);
    }

    @After
    public void tearDown() {
        // Released first, so a held ep2.mp3 response cannot keep a server thread waiting while
        // everything shuts down.
        slow.countDown();
        for (ActivityController<Audio625538> screen : screens) {
            screen.pause().stop().destroy();
        }
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
        audioController.destroy();
        cacheController.destroy();
        stop(server);
    }

    private String feed() {
        // Built on each request from base, so both episodes point at this server's own port.
        return "<rss><channel><title>Sounds</title>"
                + "<item><title>Episode 1</title><enclosure url=\"" + base + "ep1.mp3\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"" + base + "ep2.mp3\"/></item>"
                + "</channel></rss>";
    }

    /** Opens the screen with the intent the home screen sends, then runs what it started. */
    private Audio625538 open(int autoPlayTrack) throws Exception {
        Intent intent = new Intent().setClassName(app, P + "Audio625538");
        // A negative index opens with no AutoPlayTrack extra; 0 or more plays that row on opening.
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        ActivityController<Audio625538> screen = Robolectric.buildActivity(Audio625538.class, intent).setup();
        // Registered at once, so tearDown destroys it even if the test fails later.
        screens.add(screen);
        host.run();
        return screen.get();
    }

    private void close(int screen) throws Exception {
        // Removed from screens so that tearDown does not destroy it a second time.
        screens.remove(screen).pause().stop().destroy();
        host.run();
    }

    private void click(Audio625538 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Chooses the item of that group in the row's context menu, then runs what it started. */
    private void choose(Audio625538 screen, int index, int group) throws Exception {
        // The handled flag is not checked here.
        screen.onContextItemSelected(item(screen, index, group));
        host.run();
    }

    @Test
    public void theListIsExpandedByItsManagerSavedAndLoadedFromTheFileNextTime() throws Exception {
        // -1 opens with no autoplay. The first opening expands the list and fetches the feed once.
        Audio625538 screen = open(-1);
        assertEquals("Sounds", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Tone", "Chime", "Bell", "Nature walk", "Live sounds", "Episode 1", "Episode 2"), titles(screen));
        assertEquals(1, (int) hits.get("/sounds/feed.xml"));
        assertTrue(app.getFileStreamPath("Audio625538_playlist.json").exists());

        // A second screen, opened while the first is still alive, loads the saved file, so the
        // feed count stays at 1.
        Audio625538 again = open(-1);
        assertEquals(7, titles(again).size());
        assertEquals(1, (int) hits.get("/sounds/feed.xml"));
        // Refresh expands again regardless of the file: the count goes to 2 and the list keeps its
        // seven rows.
        shadowOf(again).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(2, (int) hits.get("/sounds/feed.xml"));
        assertEquals(7, titles(again).size());
    }

    @Test
    public void aTappedRowPlaysThroughTheServiceAndTheControlsDriveIt() throws Exception {
        Audio625538 screen = open(-1);
        row(screen, 0).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        // Row 0 is the tone asset, and the player receives it by its asset path.
        assertEquals("Audio625499/tone.wav", audio.getCurrentItem().uri);
        assertEquals("Tone", shown(screen, R.id.track_title));
        // The 1000 ms from the media provider, shown as 0:01.
        assertEquals("0:01", shown(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        // The test does not assume which state the blink starts in, only that it has changed after
        // 500 ms.
        int shown = time.getVisibility();
        idleFor(500);
        assertTrue(shown != time.getVisibility());

        click(screen, R.id.next);
        assertEquals("Chime", audio.getNowPlayingText());
        click(screen, R.id.prev);
        assertEquals("Tone", audio.getNowPlayingText());
        // Playing again stops the blinking and leaves the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());

        // The seek reaches the player: 500 ms of the 1000.
        seek(screen, 500);
        assertEquals(500, audio.getCurrentPosition());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(audio.isStopped());
        // Stopping clears the title.
        assertEquals("", shown(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenIsOpenedAgain() throws Exception {
        Audio625538 screen = open(-1);
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Repeat cycles: the first click repeats the current song and the second repeats all
        // songs.
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        close(0);

        // After reopening, both the menu and the player show the kept modes.
        Audio625538 again = open(-1);
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // The menu items set the mode in the player directly, with no host.run needed.
        shadowOf(again).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void afterShuffleEveryRowShowsTheTrackItsTapPlays() throws Exception {
        Audio625538 screen = open(-1);
        row(screen, 6);
        // titles gives the list's order. Comparing it with each row's text after shuffling catches
        // a row that shows one track while its tap plays another.
        click(screen, R.id.indicator_shuffle);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            shown.add(text(row(screen, i), R.id.row_title));
        }
        assertEquals(titles(screen), shown);
        row(screen, 0).performClick();
        host.run();
        assertEquals(shown.get(0), audio.getCurrentItem().title);
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenRowWithItsUrl() throws Exception {
        Audio625538 screen = open(-1);
        row(screen, 0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share item starts an ACTION_SEND activity whose text is listening_to filled with the
        // current title.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Tone"), send.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 3 shares that row. Because it is remote, its text ends with its address.
        choose(screen, 3, 4);
        assertEquals(screen.getString(R.string.listening_to, "Nature walk http://example.com/sounds/nature-walk.mp3"), sent(screen));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAStreamsStatusAndTellsWhenThereIsNoTrack() throws Exception {
        // The tag task's result reaches the dialog (it was once cast to a download result: no tags shown)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform maps every descriptor to "asset", so the tags below apply to any asset the
        // screen opens.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio625538 screen = open(-1);
        choose(screen, 0, 6);
        waitUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone", shown(info, R.id.title_text));
        assertEquals("Band", shown(info, R.id.artist_text));
        assertEquals("1999", shown(info, R.id.year_text));
        // An asset has no album tag and no stream status, so both fields show nothing.
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("A short tone at 880 Hz", shown(info, R.id.description_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(screen.showingTrackInfo);

        choose(screen, 4, 6);
        waitUntil(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        // For the live row, the title is followed by a blank line and the song from the status
        // page.
        assertEquals("Live sounds\n\nSong", shown(info, R.id.title_text));
        assertEquals(Arrays.asList("Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), Arrays.asList(shown(info, R.id.shoutcast_text).split("\n")));
        assertEquals(null, shown(info, R.id.artist_text));
        // The status page was fetched once for this dialog.
        assertEquals(1, (int) hits.get("/7.html"));

        // Asked for directly with no track chosen, the dialog shows a toast instead.
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    // The dialog prepared again after recreation, before the list is back, once read the still null list
    @Test
    public void trackInfoAskedBeforeTheScreenIsRecreatedIsShownBeforeTheListIsBack() throws Exception {
        List<Runnable> held = new ArrayList<>();
        Audio625538 screen = open(-1);
        // Tasks are stored in held rather than run, so the tag reading is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose(screen, 0, 6);
        Audio625538 recreated = screens.get(0).recreate().get();
        // held is copied first because a task that runs may submit more tasks, which would add to
        // held while it is being looped over.
        for (Runnable task : new ArrayList<>(held)) {
            task.run();
        }
        idle();
        // The dialog is shown on the recreated screen before its list is back. host.run then
        // brings back the seven rows.
        assertTrue(recreated.showingTrackInfo);
        assertEquals("Tone", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        host.run();
        assertEquals(7, titles(recreated).size());
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, which decides whether the
        // screen first sends the user to the system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void aRowBecomesRingtoneAlarmOrNotificationSoundThroughSetRingtoneService() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings is refused at first, so the screen has to ask for it.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio625538 screen = open(-1);
        choose(screen, 0, 1);
        // First the system settings screen, then the storage permission
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The screen asked for the manage-write-settings screen and expects a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result comes back, as if the user switched it on in
        // settings.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Next the screen requests storage permission with request code 1, and the grant is passed
        // back by hand.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        // The ringtone's bytes equal the tone asset's.
        assertArrayEquals(asset("Audio625499/tone.wav"), sound(RingtoneManager.TYPE_RINGTONE));

        // With the permission granted in advance, group 3 on row 1 sets the alarm straight away.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(screen, 1, 3);
        assertArrayEquals(asset("Audio625499/chime.wav"), sound(RingtoneManager.TYPE_ALARM));

        // Group 2 on the live row is refused: no notification sound is set, and the toast names
        // it.
        choose(screen, 4, 2);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemoteRowIsDownloadedDeletedOrCancelledFromItsMenu() throws Exception {
        Audio625538 screen = open(-1);
        String walk = "http://example.com/sounds/nature-walk.mp3";
        // Row 3 is remote, so it offers 11 and 12; row 4, the live stream, offers no 12.
        assertTrue(groups(screen, 3).containsAll(Arrays.asList(11, 12)));
        assertFalse(groups(screen, 4).contains(12));
        // Group 12 downloads the track, and the file holds the five bytes of "track".
        choose(screen, 3, 12);
        assertTrue(cache.isCached(walk));
        File file = new File(cache.getFilePath(walk));
        assertEquals(5, file.length());
        // Once cached, the row offers 14 and 19 and no longer offers 12.
        assertTrue(groups(screen, 3).containsAll(Arrays.asList(14, 19)));
        assertFalse(groups(screen, 3).contains(12));

        // Group 19 deletes the file. The deletion finishes off the test thread, hence the wait.
        choose(screen, 3, 19);
        waitUntil(() -> !file.exists());
        assertFalse(cache.isCached(walk));

        // A download is cancelled while it runs
        String episode = base + "ep2.mp3";
        // Row 6 is episode 2, whose response the server holds after one byte. deliver is used
        // instead of run so the test can act while the download is held.
        screen.onContextItemSelected(item(screen, 6, 12));
        host.deliver();
        waitUntil(() -> cache.getCacheItem(episode).state == CacheItem.CacheState.DOWNLOADING);
        screen.onContextItemSelected(item(screen, 6, 13));
        host.deliver();
        // Released only after the cancel was sent, so the download sees the cancel before its body
        // completes.
        slow.countDown();
        host.run();
        // Cancelled mid-transfer, so no cached file remains.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(episode).state);
        assertFalse(cache.isCached(episode));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFileThenTheRowPausesResetsAndStops() throws Exception {
        Audio625538 screen = open(-1);
        String episode = base + "ep1.mp3";
        // Group 11 on row 5, episode 1, downloads the file and then plays it from the file rather
        // than as a stream.
        choose(screen, 5, 11);
        assertTrue(cache.isCached(episode));
        assertTrue(audio.isPlaying());
        assertEquals(episode, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());

        // Row 4, the live stream, has no group 16. Row 5 has it, and choosing it pauses playback.
        assertFalse(groups(screen, 4).contains(16));
        choose(screen, 5, 16);
        assertTrue(audio.isPaused());
        audio.seekTo(500);
        cache.setProgress(episode, 40);
        // Group 18 resets both the playback position and the download progress set just before.
        choose(screen, 5, 18);
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getCacheItem(episode).progress);
        // Group 17 stops the player.
        choose(screen, 5, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysItAndThePlayersNotificationLeadsBackToTheScreen() throws Exception {
        // Index 2 plays row 2, Bell, with no tap.
        open(2);
        assertTrue(audio.isPlaying());
        assertEquals("Bell", audio.getNowPlayingText());
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio625538.class.getName(), back.getComponent().getClassName());
        // The notification's intent carries fromNotification set to true.
        assertTrue(back.getBooleanExtra("fromNotification", false));
        stopAndRecreate(screens.get(0), host);  // a rotation does not play the launching request again
        assertTrue(audio.isStopped());
        // Row 2 is tapped again so a track is playing before the notification's intent opens a
        // second screen.
        row(screens.get(0).get(), 2).performClick();
        host.run();

        // A screen opened from the notification's intent shows the playing track and its pause
        // control.
        screens.add(Robolectric.buildActivity(Audio625538.class, back).setup());
        host.run();
        Audio625538 screen = screens.get(1).get();
        assertEquals("Bell", shown(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(audio.isPlaying());
    }
}
