/*
 * Runs each of the six screen playlist managers, all IntentServices, against a local HTTP server
 * set as the JVM's HTTP proxy. Any request, including the example.com feed in the screens' sample
 * arrays, gets a two-item RSS feed. hold gives every manager the same one-track list, and intent
 * builds the action with the screen's track array resource ids looked up by name. setUp and
 * tearDown pair proxy with stop, so the proxy system properties are cleared after each test.
 */
package com.mivorio.dev842139.app1073056;

import static com.mivorio.dev842139.app1073056.ScreenHost.P;
import static com.mivorio.dev842139.app1073056.ScreenHost.idle;
import static com.mivorio.dev842139.app1073056.ScreenHost.player;
import static com.mivorio.dev842139.app1073056.ScreenHost.proxy;
import static com.mivorio.dev842139.app1073056.ScreenHost.reply;
import static com.mivorio.dev842139.app1073056.ScreenHost.runService;
import static com.mivorio.dev842139.app1073056.ScreenHost.stop;
import static com.mivorio.dev842139.app1073056.ScreenHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The six screens' playlist managers, each expanding its screen's sample arrays (feeds answered on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both tests loop over these six in order, sharing one server and one application per test.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(Audio625499_PlaylistManager.class,
            Audio625505_PlaylistManager.class, Audio625510_PlaylistManager.class, Audio625527_PlaylistManager.class,
            Audio625538_PlaylistManager.class, Audio625549_PlaylistManager.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Every path gets the same feed: two items, each with an enclosure, which is what makes
        // one feed entry expand into two tracks.
        server = proxy(exchange -> reply(exchange, null, ("<rss><channel><title>Feed</title>"
                + "<item><title>One</title><enclosure url=\"http://example.com/1.mp3\"/></item>"
                + "<item><title>Two</title><enclosure url=\"http://example.com/2.mp3\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void tearDown() {
        stop(server);
    }

    private static String screen(Class<?> manager) {
        // For example, Audio625499_PlaylistManager becomes Audio625499, the prefix used for ids,
        // actions, array names and the preferences file.
        return manager.getSimpleName().replace("_PlaylistManager", "");
    }

    /** The list the screen's manager holds before it expands: its first sample track. */
    private Playlist hold(Class<?> manager) {
        // All six managers are handed the same list whatever manager is under test, its id and
        // name taken from that manager's screen; Audio625505's is set through setLastPlaylist
        // instead of setCurrentPlaylist.
        Playlist list = new Playlist.PlaylistBuilder(P + screen(manager), screen(manager) + "/playlist_0")
                .addTracks(new String[] {"Audio625499/bell.wav"}, new String[] {"Bell"}, new String[] {""}, new String[] {"asset"})
                .build();
        Audio625499_PlaylistManager.setCurrentPlaylist(list);
        Audio625505_PlaylistManager.setLastPlaylist(list);
        Audio625510_PlaylistManager.setCurrentPlaylist(list);
        Audio625527_PlaylistManager.setCurrentPlaylist(list);
        Audio625538_PlaylistManager.setCurrentPlaylist(list);
        Audio625549_PlaylistManager.setCurrentPlaylist(list);
        return list;
    }

    private int array(Class<?> manager, String name) {
        // Looks up an array such as Audio625510_track_files by name; getIdentifier returns 0 when
        // no such array exists.
        return app.getResources().getIdentifier(screen(manager) + "_track_" + name, "array", app.getPackageName());
    }

    /** The EXPAND (or other action) the screen sends its manager, without a save. */
    private Intent intent(Class<?> manager, String action) {
        return new Intent(P + screen(manager) + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", array(manager, "files"))
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", array(manager, "titles"))
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array(manager, "descriptions"))
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array(manager, "types"))
                .putExtra(P + "PlaylistManager.extra.FILENAME", "");
    }

    // Each manager once handed the player the list from before the expansion
    @Test
    public void thePlayerHoldingTheListGetsItsExpansion() {
        AudioService player = player().get();
        for (Class<? extends IntentService> manager : MANAGERS) {
            // The player holds the same list the manager holds, so the manager's expanded list is
            // the one that reaches it.
            player.setPlaylist(hold(manager));
            runService(manager, intent(manager, "EXPAND"));
            idle();
            // The feed entry becomes its two episodes
            assertEquals(manager.getSimpleName(), app.getResources().getStringArray(array(manager, "files")).length + 1,
                    player.getPlaylist().size());
        }
    }

    // Each manager once went on after the cancelled branch: a second error, and ERROR_EXPANDING left as its status
    @Test
    public void anExpandAfterACancelEndsCancelledWithOneError() {
        for (Class<? extends IntentService> manager : MANAGERS) {
            // A fresh counter for each manager, unregistered at the end of the iteration so ERROR
            // broadcasts aren't counted for the next one.
            AtomicInteger errors = new AtomicInteger();
            BroadcastReceiver counter = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    errors.incrementAndGet();
                }
            };
            IntentFilter filter = new IntentFilter(P + screen(manager) + ".PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(counter, filter);
            hold(manager);
            // Built with buildService and given start ids by hand: CANCEL gets 1 and EXPAND gets
            // 2, so stopSelf with id 2 shows the EXPAND has been handled.
            ServiceController<? extends IntentService> service = Robolectric.buildService(manager).create();
            service.get().onStartCommand(intent(manager, "CANCEL"), 0, 1);
            service.get().onStartCommand(intent(manager, "EXPAND"), 0, 2);
            waitUntil(() -> shadowOf(service.get()).getStopSelfId() == 2);
            service.destroy();
            // LocalBroadcastManager delivers through the main looper, so idling after destroy lets
            // any queued ERROR broadcast reach the counter before it is read.
            idle();
            assertEquals(manager.getSimpleName(), 1, errors.get());
            // The status is read from the STATUS key of the screen manager's private preferences
            // file, named P plus the screen plus .PlaylistManager.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), app.getSharedPreferences(P + screen(manager)
                    + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
            LocalBroadcastManager.getInstance(app).unregisterReceiver(counter);
        }
    }
}
