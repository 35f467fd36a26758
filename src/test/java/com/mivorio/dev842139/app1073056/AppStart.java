package com.mivorio.dev842139.app1073056;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (Robolectric): the home screen, then the section named by the "section"
 * system property (class simple name) if given, with the services it starts run as the host would;
 * prints the texts on screen and saves target/screen.png (a tall screen, to show the whole list).
 * A server on 127.0.0.1, set as the HTTP proxy, answers the sample lists' addresses (example.com).
 * Run by the README's start command, not by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
public class AppStart {

    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sample podcast</title>"
            + "<item><title>Episode 3</title><description>The third</description><enclosure url=\"http://example.com/podcast/3.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>The second</description><enclosure url=\"http://example.com/podcast/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 1</title><description>The first</description><enclosure url=\"http://example.com/podcast/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    @Test
    public void start() throws Exception {
        HttpServer server = ScreenHost.proxy(AppStart::answer);
        try {
            start(new ScreenHost.Services(ScreenHost.player().get(), ScreenHost.cache().get()));
        } finally {
            ScreenHost.stop(server);
        }
    }

    /** The sample lists' addresses: a feed, a stream's SHOUTcast status page, a short audio body for the rest. */
    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".xml")) {
            ScreenHost.reply(exchange, "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("7.html")) {
            ScreenHost.reply(exchange, "text/html", "<html><body>5,1,20,100,4,128,Band - Live song</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            ScreenHost.reply(exchange, "audio/mpeg", new byte[2000]);
        }
    }

    private void start(ScreenHost.Services services) throws Exception {
        AppCompatActivity screen = Robolectric.setupActivity(HomeActivity.class);
        String section = System.getProperty("section", "");
        if (!section.isEmpty()) {
            String[] classes = screen.getResources().getStringArray(R.array.home_section_classes);
            int row = Arrays.asList(classes).indexOf(HomeActivity.class.getPackage().getName() + "." + section);
            if (row < 0) {
                throw new IllegalArgumentException("No section " + section + " on the home screen");
            }
            ListView sections = screen.findViewById(R.id.sections);
            shadowOf(sections).performItemClick(row);
            Intent intent = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class), intent).setup().get();
        }
        // The services the screen starts, run as the host would until none is left
        services.run();

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        print(screen.findViewById(android.R.id.content));

        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        if (view instanceof WebView) {
            System.out.println("Web page: " + ((WebView) view).getUrl() + " (title: " + ((WebView) view).getTitle() + ")");
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("Item: " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
