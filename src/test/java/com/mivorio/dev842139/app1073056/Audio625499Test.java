/*
 * Drives the Audio625499 screen end to end under Robolectric. Each test opens the screen from the
 * home list or with an intent, runs the services it starts and binds through ScreenHost's
 * Services, and checks rows, playback state, dialogs, toasts, ringtone settings and the download
 * cache. setUp starts a local proxy whose serve() answers every http request, fixes media
 * durations and asset data-source names, and resets static playlist and cache-map state before
 * creating the player and cache services. tearDown first releases any held response so that server
 * threads waiting on the latch can end, then destroys screens and services and stops the server.
 */
package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mivorio.dev842139.app1073056.ScreenHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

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

/**
 * The jobs of Audio625499, opened from the home screen. The test plays the host's part: it runs the services
 * the screen starts and binds, gives MediaPlayer and MediaMetadataRetriever their media, and answers the sample
 * playlist's http addresses (example.com) from a server on 127.0.0.1 set as the HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio625499Test {
    /**
     * EPISODE is the remote track behind row 3 ("Sample episode"), used by the cache and
     * playback-error tests.
     */
    private static final String EPISODE = "http://example.com/audio/sample-episode.mp3";
    /**
     * FEED has two items. The second one points at slow.mp3, whose body serve() holds back after
     * 100 bytes.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Cast</title>"
            + "<description>Our podcast</description>"
            + "<item><title>First episode</title><description>One</description><enclosure url=\"http://example.com/podcast/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Second episode</title><description>Two</description><enclosure url=\"http://example.com/podcast/slow.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /**
     * TITLES is the expected row order. The last two titles come from FEED, after the five rows
     * that come with the list.
     */
    private static final List<String> TITLES = Arrays.asList("Chime", "Bell", "Tone", "Sample episode", "Live radio",
            "First episode", "Second episode");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Request counts per path, so a test can tell whether the feed was fetched again or served
     * from the saved list.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Held responses wait on this latch for up to 10 s. A test or tearDown counts it down to let
     * them finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every screen a test opens is kept here so that close() and tearDown can end its lifecycle.
     */
    private final List<ActivityController<Audio625499>> screens = new ArrayList<>();
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Services host;
    /**
     * This field is volatile because serve() reads it on server threads. When it is null, the feed
     * address answers 404.
     */
    private volatile String feed = FEED;
    /**
     * When true, the feed response is held after 100 bytes, the same way slow.mp3 is.
     */
    private volatile boolean holdFeed;

    @Before
    public void setUp() throws IOException {
        server = proxy(this::serve);

        // Every media source reports 60000 ms, so the total time shows "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Asset file descriptors become data sources named "asset@" plus their offset. That lets a
        // test attach metadata to an asset through its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The playlist holder and the cache map are static, so they are reset before any service
        // is created; otherwise one test could see another test's state.
        Audio625499_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        audio = player();
        cache = cache();
        host = new Services(audio.get(), cache.get());
    }

    @After
    public void tearDown() {
        // Released first, so that server threads blocked in serve() can complete before the server
        // stops.
        release.countDown();
        for (ActivityController<Audio625499> screen : screens) {
            screen.pause().stop().destroy();
        }
        audio.destroy();
        cache.destroy();
        DataSource.reset();
        stop(server);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The first request for a path stores 1, and each later one adds 1.
        hits.merge(path, 1, Integer::sum);
        // By default the body is 20000 zero bytes. That is the file size the download test expects
        // and the alarm sound the ringtone test compares against.
        byte[] body = new byte[20000];
        if (path.endsWith(".xml") && feed == null) {
            // -1 sends the 404 with no body, which makes the feed fetch fail.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } else if (path.endsWith(".xml")) {
            body = feed.getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("7.html")) {
            body = "<html><body>5,1,20,100,4,128,Band - Live song</body></html>".getBytes(StandardCharsets.UTF_8);
        }
        // Only .mp3 paths are typed audio/mpeg. The feed and the status page both go out as
        // text/html.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
        // The full length is declared up front. A held response sends 100 bytes, waits, then sends
        // the remaining bytes, so the declared length still matches.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.endsWith("slow.mp3") || (holdFeed && path.endsWith(".xml"))) {
                out.write(body, 0, 100);
                out.flush();
                // The client sees a partial body until release is counted down or 10 s pass.
                release.await(10, TimeUnit.SECONDS);
                body = Arrays.copyOfRange(body, 100, body.length);
            }
            out.write(body);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the server thread can see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Home → Audio625499, as the user opens it; then the services it starts run. */
    private Audio625499 open() throws Exception {
        // The row index is found by looking up the class name in home_section_classes, the same
        // list the home screen uses, so the click follows the user's path.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView sections = home.findViewById(R.id.sections);
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_section_classes)).indexOf(Audio625499.class.getName());
        shadowOf(sections).performItemClick(row);
        return open(shadowOf(home).getNextStartedActivity());
    }

    /** Starts the screen with that intent, as the system does. */
    private Audio625499 open(Intent intent) throws Exception {
        ActivityController<Audio625499> screen = Robolectric.buildActivity(Audio625499.class, intent);
        screens.add(screen);
        screen.setup();
        // Runs the services the new screen started or bound until none is left, so the list and
        // player are ready when this returns.
        host.run();
        return screen.get();
    }

    /**
     * Only the controller for this screen is ended. The host then runs whatever service work
     * leaving the screen caused. A screen that is not in the list is left alone.
     */
    private void close(Audio625499 screen) throws Exception {
        for (ActivityController<Audio625499> controller : screens) {
            if (controller.get() == screen) {
                screens.remove(controller);
                controller.pause().stop().destroy();
                host.run();
                return;
            }
        }
    }

    private static int icon(Audio625499 screen, int id) {
        // Returns the resource id the ImageView's current drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The row's cache marker, 0 if none is shown. */
    private static int marker(Audio625499 screen, int index) {
        ImageView marker = row(screen, index).findViewById(R.id.row_marker);
        // A marker that is not VISIBLE counts as 0, so tests can check that no marker is shown.
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : 0;
    }

    /** Lays the list out that high and gives its first fully shown row. */
    private static int firstRow(Audio625499 screen, int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 1080 px width and the given height. The layout step is needed before
        // findFirstCompletelyVisibleItemPosition has rows to report.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** The user's answer to the screen's last permission request, delivered as the system does. */
    private static void answer(Audio625499 screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Builds the result intent with the permission-name and permission-result extras the
        // platform delivers. It then calls Activity's dispatchRequestPermissionsResult through
        // reflection, so the screen gets the result as it would on a device. Only one result value
        // is sent.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    /** Whether the refresh item spins (shows its progress view). */
    private static boolean spinning(Audio625499 screen) {
        // The refresh item counts as spinning while its action view is expanded.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    @Test
    public void opensFromHomeExpandsTheFeedIntoTheListAndSavesItThenLoadsTheSavedListWhileFresh() throws Exception {
        // The first open fetches the feed once and saves the expanded list as
        // Audio625499_playlist.json.
        Audio625499 screen = open();
        assertEquals(TITLES, titles(screen));
        assertEquals("A short chime at 440 Hz", text(row(screen, 0), R.id.row_description));
        assertEquals(1, (int) hits.get("/podcast/feed.xml"));
        File saved = app.getFileStreamPath("Audio625499_playlist.json");
        assertTrue(saved.exists());

        close(screen);
        // A reopen within the fresh period reads the saved file, so the feed hit count stays at 1.
        screen = open();
        assertEquals(TITLES, titles(screen));
        assertEquals(1, (int) hits.get("/podcast/feed.xml"));

        close(screen);

        // Moving the file's time back two days makes it stale, so the third open fetches the feed
        // again and the count becomes 2.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));
        assertEquals(TITLES, titles(open()));
        assertEquals(2, (int) hits.get("/podcast/feed.xml"));
    }

    @Test
    public void aTappedRowPlaysThroughTheServiceAndTheButtonsPauseSkipAndGoBack() throws Exception {
        Audio625499 screen = open();
        // Tapping row 1 ("Bell") plays it through the service. The 60000 ms duration shows as
        // "1:00", and pause replaces play.
        row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals("Bell", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next moves from row 1 to row 2 ("Tone"), and prev goes back to Bell. Playing resumes
        // even though Bell was paused.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Tone", audio.get().getCurrentItem().title);
        assertEquals("Tone", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("Bell", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
    }

    @Test
    public void theListPositionComesBackWhenTheScreenIsReopened() throws Exception {
        Audio625499 screen = open();
        // A list only two rows tall ensures that scrolling to position 5 leaves the first fully
        // visible row above 0.
        int height = row(screen, 0).getHeight() * 2;
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(5);
        int first = firstRow(screen, height);
        assertTrue(first > 0);
        close(screen);
        // Reopening the screen brings back the same first row at the same height.
        assertEquals(first, firstRow(open(), height));
    }

    @Test
    public void seekMovesThePositionStopStopsTheServiceAndAnUnplayableTrackShowsTheError() throws Exception {
        Audio625499 screen = open();
        row(screen, 1).performClick();
        host.run();
        // Seeking to 30000 ms shows "0:30", because 30000/1000 = 30 s, which is 0 minutes and 30
        // seconds.
        seek(screen, 30000);
        assertEquals(30000, audio.get().getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());
        // The stop item makes the service stop itself, not just pause.
        assertTrue(shadowOf(audio.get()).isStoppedBySelf());

        // With an IOException registered for EPISODE, playing row 3 fails, and the title view
        // shows unable_to_play_track with the row's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("unplayable"));
        row(screen, 3).performClick();
        host.run();
        assertEquals(screen.getString(R.string.unable_to_play_track, "Sample episode"), text(screen, R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysThatRowBothSharesSendTheTextAndTheNotificationReopensTheScreen() throws Exception {
        // The AutoPlayTrack extra of 2 starts row 2 ("Tone") as soon as the screen opens.
        Audio625499 screen = open(new Intent(app, Audio625499.class).putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals("Tone", audio.get().getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone"), sent(screen));
        // Row-menu item 4 shares the chosen row instead of the current track, here Bell.
        choose(screen, 1, 4);
        assertEquals(screen.getString(R.string.listening_to, "Bell"), sent(screen));

        // The notification's content intent is taken before the screen is recreated and the
        // service stops.
        PendingIntent content = shadowOf(audio.get()).getLastForegroundNotification().contentIntent;
        screen = stopAndRecreate(screens.get(0), host);  // a rotation does not play the launching request again
        assertTrue(audio.get().isStopped());
        // Playing row 2 again gives the reopened screen a current track to show.
        row(screen, 2).performClick();
        host.run();

        close(screen);
        // Sending the notification intent starts the screen. The intent the app started is caught
        // and opened the way the system would.
        content.send();
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio625499.class.getName(), reopen.getComponent().getClassName());
        screen = open(reopen);
        assertEquals(TITLES, titles(screen));
        assertEquals("Tone", text(screen, R.id.track_title));
    }

    @Test
    public void aFeedThatCannotBeFetchedStopsTheSpinnerAndRefreshExpandsAgain() throws Exception {
        // A null feed makes the feed address answer 404, so expanding ends in ERROR_EXPANDING and
        // the spinner stops.
        feed = null;
        Audio625499 screen = open();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio625499_PlaylistManager.readStatus(screen));
        assertFalse(spinning(screen));

        feed = FEED;
        // Refresh spins until the host has run the new expansion. That second fetch makes the
        // count 2.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning(screen));
        host.run();
        assertFalse(spinning(screen));
        assertEquals(TITLES, titles(screen));
        assertEquals(2, (int) hits.get("/podcast/feed.xml"));
    }

    @Test
    public void aDeniedPermissionLeavesTheDefaultAndTheSettingsAndPermissionResultsResumeTheRequest() throws Exception {
        // These sound jobs run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio625499 screen = open();
        // Row-menu item 1 sets the ringtone. Denying the storage permission leaves the ringtone
        // unset.
        choose(screen, 0, 1);
        answer(screen, PackageManager.PERMISSION_DENIED);
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // With the WRITE_SETTINGS app-op errored, the notification-sound request (item 2) first
        // shows a dialog. Its positive button opens the write-settings screen.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(screen, 1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings;
        // Other activities may be started before the settings one, so earlier intents are skipped
        // until ACTION_MANAGE_WRITE_SETTINGS is found. Its request code is 50.
        do {
            settings = shadowOf(screen).getNextStartedActivityForResult();
        } while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction()));
        assertEquals(50, settings.requestCode);
        // Allowing the op and returning RESULT_OK resumes the request. The granted storage
        // permission then sets only the notification sound, and the earlier denied ringtone stays
        // null.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(screen, PackageManager.PERMISSION_GRANTED);
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeTellTheServiceAndSurviveReopening() throws Exception {
        Audio625499 screen = open();
        // The first tap on the repeat indicator sets ONE_TRACK with its icon, and the menu item
        // sets ALL_TRACKS. The service follows both.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());

        close(screen);
        screen = open();
        // After reopening, one repeat tap turns repeat off and one shuffle tap turns shuffle off.
        // That shows ALL_TRACKS and SHUFFLE were kept.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsThenTheNextRowsOwnTextsAndClosesTheProgressDialog() throws Exception {
        Audio625499 screen = open();
        // The chime asset's start offset builds the same "asset@offset" source the screen reads,
        // so the tags added here are the ones the retriever returns.
        long offset = app.getAssets().openFd("Audio625499/chime.wav").getStartOffset();
        DataSource chime = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime (tagged)");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        // Row-menu item 6 opens track info. The look-up runs in the background, so the test waits
        // for the dialog.
        choose(screen, 0, 6);
        waitUntil(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Chime (tagged)", text(info, R.id.title_text));
        assertEquals("Someone", text(info, R.id.artist_text));
        // The chime has no album tag, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short chime at 440 Hz", text(info, R.id.description_text));

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Bell has no tags, so its title falls back to the row's title and the artist line is
        // hidden. The progress dialog is closed afterwards.
        choose(screen, 1, 6);
        waitUntil(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Bell", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short bell at 660 Hz", text(info, R.id.description_text));
        assertFalse(((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).isShowing());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatusAndWithoutATrackATellsSo() throws Exception {
        Audio625499 screen = open();
        // Row 4 is a stream. Its status page answers a comma list. Listeners 5, peak 20, max 100,
        // unique 4 and bitrate 128 land in the status text, and the last field goes under the
        // title.
        choose(screen, 4, 6);
        waitUntil(() -> screen.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live radio\n\nBand - Live song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 20\nMax listeners: 100\nBitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        // The status page is fetched only once for the dialog.
        assertEquals(1, (int) hits.get("/7.html"));

        // Showing the fetching dialog with no track to look up ends in the
        // unable_to_get_track_info toast.
        screen.showDialog(Audio625499.DIALOG_FETCHING);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuSetsRingtoneNotificationAndAlarmSoundsAndRefusesALiveStream() throws Exception {
        // With storage granted and mounted, items 1, 2 and 3 set the ringtone, notification and
        // alarm without prompts. The remote row 3 yields the 20000-byte body as the alarm.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio625499 screen = open();
        choose(screen, 0, 1);
        choose(screen, 1, 2);
        choose(screen, 3, 3);
        host.run();
        assertArrayEquals(asset("Audio625499/chime.wav"), sound(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(asset("Audio625499/bell.wav"), sound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(new byte[20000], sound(RingtoneManager.TYPE_ALARM));

        // A stream is refused with a toast, and no service is started for it.
        choose(screen, 4, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rowMenuDownloadsAndDownloadsAndPlaysARemoteTrack() throws Exception {
        Audio625499 screen = open();
        AudioCacheService cacheService = cache.get();
        // The ids the row menu offers. Row 3 offers 11 (download and play) and 12 (download) but
        // not 19 (delete). The stream row 4 offers no download.
        List<Integer> offered = groups(screen, 3);
        assertTrue(offered.containsAll(Arrays.asList(11, 12, 15)));
        assertFalse(offered.contains(19));
        assertFalse(groups(screen, 4).contains(12));

        choose(screen, 3, 12);
        host.run();
        assertTrue(cacheService.isCached(EPISODE));
        assertEquals(20000, new File(cacheService.getFilePath(EPISODE)).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(EPISODE).state);
        offered = groups(screen, 3);
        // Once the track is downloaded, row 3 offers 18 and 19 instead of 12, and its row shows
        // the download-done marker.
        assertTrue(offered.containsAll(Arrays.asList(14, 18, 19)));
        assertFalse(offered.contains(12));
        assertEquals(android.R.drawable.stat_sys_download_done, marker(screen, 3));
        assertEquals(0, marker(screen, 4));

        close(screen);
        // A new cache service is built after registering the map again. The cached entry and
        // marker still being there show the state is read back from storage. The host gets the new
        // service.
        cache.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = cache();
        cacheService = cache.get();
        host = new Services(audio.get(), cacheService);
        screen = open();
        assertTrue(cacheService.isCached(EPISODE));
        assertEquals(android.R.drawable.stat_sys_download_done, marker(screen, 3));

        // Item 11 on row 5 downloads First episode and then plays it.
        choose(screen, 5, 11);
        host.run();
        assertTrue(cacheService.isCached("http://example.com/podcast/1.mp3"));
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals("First episode", text(screen, R.id.track_title));
    }

    @Test
    public void rowMenuCancelsADownloadDeletesADownloadedTrackAndResetsItsProgress() throws Exception {
        Audio625499 screen = open();
        AudioCacheService cacheService = cache.get();
        String slow = "http://example.com/podcast/slow.mp3";
        assertEquals(0, marker(screen, 6));
        // The slow.mp3 body is held after 100 bytes, so the entry stays DOWNLOADING with the
        // downloading marker until item 13 cancels it.
        choose(screen, 6, 12);
        host.deliver();
        waitUntil(() -> cacheService.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        assertEquals(android.R.drawable.stat_sys_download, marker(screen, 6));
        choose(screen, 6, 13);
        host.deliver();
        // The held response is released after the cancel. The entry must end CANCELLED with no
        // file and no marker.
        release.countDown();
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getCacheItem(slow).state);
        assertFalse(cacheService.isCached(slow));
        assertFalse(new File(cacheService.getFilePath(slow)).exists());
        assertEquals(0, marker(screen, 6));

        choose(screen, 3, 12);
        host.run();
        String path = cacheService.getFilePath(EPISODE);
        // After a progress of 30000 is set, item 18 resets it to 0. Item 19 then deletes the file
        // in the background, so the test waits until the track is no longer cached.
        cacheService.setProgress(EPISODE, 30000);
        choose(screen, 3, 18);
        assertEquals(0, cacheService.getCacheItem(EPISODE).progress);
        choose(screen, 3, 19);
        waitUntil(() -> !cacheService.isCached(EPISODE));
        assertFalse(new File(path).exists());
        assertFalse(groups(screen, 3).contains(19));
        assertEquals(0, marker(screen, 3));
    }

    @Test
    public void nextStillPlaysTheNextTrackWhenTheScreenIsLeftBeforeARefreshedListIsBack() throws Exception {
        Audio625499 screen = open();
        row(screen, 1).performClick();
        host.run();
        // The feed response is now held, so the refresh is still pending when the screen is
        // destroyed.
        holdFeed = true;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.deliver();
        screens.remove(0).pause().stop().destroy();
        release.countDown();
        host.run();
        // The service gets its own next action directly, with no screen alive. It still moves from
        // Bell to Tone and keeps playing.
        audio.get().onStartCommand(new Intent(audio.get().getNextAction(), null, app, AudioService.class), 0, 1);
        idle();
        assertEquals("Tone", audio.get().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
    }
}
