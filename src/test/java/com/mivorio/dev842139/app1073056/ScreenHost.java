package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

/** The host's part in the screen tests: bound services, a 127.0.0.1 server, started services and a screen's rows. */
final class ScreenHost {
    static final String P = "com.mivorio.dev842139.app1073056.";
    static final String START = P + "audio.action.START";

    /** Creates the service and lets the screens bind it with that intent, as the system hands it over. */
    static <T extends Service> ServiceController<T> bound(Class<T> type, Intent bind) {
        ServiceController<T> service = Robolectric.buildService(type, bind).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        return service;
    }

    static ServiceController<AudioService> player() {
        return bound(AudioService.class, new Intent(START, null, RuntimeEnvironment.getApplication(), AudioService.class));
    }

    static ServiceController<AudioCacheService> cache() {
        return bound(AudioCacheService.class, new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
    }

    /** Hands a started intent to the bound player or cache as the system would (their bind intents are no commands); false if it is for neither. */
    static boolean toBound(Intent intent, AudioService player, AudioCacheService cache) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            if (!START.equals(intent.getAction())) {
                player.onStartCommand(intent, 0, 1);
            }
        } else if (name.equals(AudioCacheService.class.getName())) {
            if (intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The system's part for the services the app starts: an intent for the player or cache goes to the bound
     * one (toBound), any other to its intent service on its worker thread, one instance per class while it
     * runs, so a later intent (e.g. FileDownloader's CANCEL) reaches the running one.
     */
    static final class Services {
        private final AudioService player;
        private final AudioCacheService cache;
        private final Map<Class<? extends IntentService>, IntentServiceController<? extends IntentService>> running = new HashMap<>();
        private final Map<Class<? extends IntentService>, Integer> startIds = new HashMap<>();

        Services(AudioService player, AudioCacheService cache) {
            this.player = player;
            this.cache = cache;
        }

        /** Hands on the intents started so far, without waiting for their services. */
        void deliver() {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (!toBound(intent, player, cache)) {
                    Class<? extends IntentService> type = ReflectionHelpers.loadClass(ScreenHost.class.getClassLoader(),
                            intent.getComponent().getClassName()).asSubclass(IntentService.class);
                    Intent first = intent;
                    running.computeIfAbsent(type, t -> Robolectric.buildIntentService(t, first).create()).get()
                            .onStartCommand(intent, 0, startIds.merge(type, 1, Integer::sum));
                }
            }
        }

        /**
         * Delivers until nothing more is started and every service has stopped itself. A service's last
         * broadcast may still wait on the main looper when it stops (and start another service): so the
         * looper is idled and looked at again, and only a pass that finds nothing new ends it.
         */
        void run() {
            do {
                waitUntil(() -> {
                    deliver();
                    running.entrySet().removeIf(e -> {
                        boolean done = shadowOf(e.getValue().get()).getStopSelfId() == startIds.get(e.getKey());
                        if (done) {
                            e.getValue().destroy();
                        }
                        return done;
                    });
                    return running.isEmpty();
                });
            } while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        }
    }

    /** Runs an intent service on its own worker thread until it stops itself. */
    static void runService(Class<? extends IntentService> type, Intent intent) {
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(type, intent).create();
        service.get().onStartCommand(intent, 0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** The next intent the app started for the service; others and the player's bind intent are skipped. */
    static Intent next(Class<?> service) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())
                    && !START.equals(intent.getAction())) {
                return intent;
            }
        }
        fail("nothing started for " + service.getSimpleName());
        return null;
    }

    /** The bytes of the default sound of that type, read from the host's media store. */
    static byte[] sound(int type) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return in.readAllBytes();
        }
    }

    static byte[] asset(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** The resources with the string arrays the function gives (null: the app's own), e.g. tracks on 127.0.0.1. */
    static Resources withArrays(Resources real, IntFunction<String[]> arrays) {
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = arrays.apply(id);
                return array != null ? array : super.getStringArray(id);
            }
        };
    }

    /** A server on 127.0.0.1 (any free port) for every path. */
    static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** serve(handler) set as the HTTP proxy, so the sample lists' addresses (example.com) reach it; stop with stop(). */
    static HttpServer proxy(HttpHandler handler) throws IOException {
        HttpServer server = serve(handler);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stop(HttpServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (other threads are at work). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Stops the player from the screen's menu, then recreates the screen as a rotation does; returns the new one. */
    static <T extends Activity> T stopAndRecreate(ActivityController<T> screen, Services host) {
        shadowOf(screen.get()).clickMenuItem(R.id.stop);
        host.run();
        screen.recreate();
        host.run();
        return screen.get();
    }

    /** Drags the screen's seek bar to that position, as the user does. */
    static SeekBar seek(Activity screen, int position) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        idle();
        return bar;
    }

    /** The row's view, laid out. */
    static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The row's context menu as a long press builds it. */
    static Menu menu(Activity screen, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        return menu;
    }

    static List<Integer> groups(Activity screen, int index) {
        Menu menu = menu(screen, index);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The row's menu item of the group, null if the menu lacks it. */
    static MenuItem item(Activity screen, int index, int group) {
        Menu menu = menu(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses the row's menu item of that group. */
    static void choose(Activity screen, int index, int group) {
        MenuItem item = item(screen, index, group);
        assertNotNull("no group " + group + " in the menu of row " + index, item);
        screen.onContextItemSelected(item);
        idle();
    }

    /** The text the screen last sent to share. */
    static String sent(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    static List<String> titles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** The view of a screen, dialog or view. */
    static View find(Object parent, int id) {
        return parent instanceof View ? ((View) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Activity) parent).findViewById(id);
    }

    static String text(Object parent, int id) {
        return ((TextView) find(parent, id)).getText().toString();
    }

    /** The text of a view; null if it is not shown. */
    static String shown(Object parent, int id) {
        return find(parent, id).getVisibility() == View.VISIBLE ? text(parent, id) : null;
    }
}
