package com.mivorio.dev842139.app1073056;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (Robolectric): the home screen, then the section named by the
 * "section" system property (class simple name) if given; prints the texts on screen and saves
 * target/screen.png. Run by the README's start command, not by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ScreenHost.player();
        ScreenHost.cache();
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
        shadowOf(Looper.getMainLooper()).idle();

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
