/*
 * Tests the two web screens by opening each through the intent the home screen really starts. Each
 * test then drives the screen's WebView client, download listener, refresh menu item and back key
 * by hand. fromHome finds the screen's class name in home_section_classes and clicks the list row
 * at that index. open builds the activity from that intent and drains the main looper. webView and
 * client fetch the view and its client for the assertions. The tests read what the screen did
 * through shadow state: started activities, toasts, dialogs and the package manager's resolvable
 * activities.
 */
package com.mivorio.dev842139.app1073056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the two web screens (one template), each opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * When set, this extra replaces the content string as the start page; its value is a path
     * inside the screen's asset folder.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app1073056.NAVIGATION_PAGE";

    /** The intent the home screen sends when the section's row is clicked. */
    private static Intent fromHome(Class<? extends Activity> screen) {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String[] classes = home.getResources().getStringArray(R.array.home_section_classes);
        ListView sections = home.findViewById(R.id.sections);
        // The test relies on the array's order matching the order of the list rows; indexOf
        // returns -1 for a class that is not listed.
        shadowOf(sections).performItemClick(Arrays.asList(classes).indexOf(screen.getName()));
        // Only the started intent is used; the home activity itself is not used again.
        return shadowOf(home).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, fromHome(screen)).setup().get();
        // Drains posted work so the first load and menu setup have run before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A full down and up pair, as a real press delivers; idle then runs anything the press
        // posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPageComesFromTheContentStringOrTheNavigationPageExtra() {
        Facebook70326 facebook = open(Facebook70326.class);
        // Without the extra, the start page is the screen's content string, and the action bar
        // shows its title string.
        assertEquals(facebook.getString(R.string.Facebook70326_webview_content), shadowOf(webView(facebook)).getLastLoadedUrl());
        assertEquals(facebook.getString(R.string.Facebook70326_activity_title), facebook.getSupportActionBar().getTitle());

        Intent intent = fromHome(Website802086.class).putExtra(NAVIGATION_PAGE, "/contact.html");
        Website802086 website = Robolectric.buildActivity(Website802086.class, intent).setup().get();
        // "/contact.html" is appended to the asset folder named after the screen.
        assertEquals("file:///android_asset/Website802086/contact.html", shadowOf(webView(website)).getLastLoadedUrl());
    }

    @Test
    public void savedPagesAreRestoredWhenTheScreenIsRecreated() {
        ActivityController<Website802086> controller = Robolectric.buildActivity(Website802086.class, fromHome(Website802086.class)).setup();
        shadowOf(webView(controller.get())).pushEntryToHistory("https://example.com/a");
        shadowOf(webView(controller.get())).pushEntryToHistory("https://example.com/b");
        controller.recreate();
        WebView restored = webView(controller.get());
        assertEquals("https://example.com/b", restored.getUrl());
        // The current page and the back history both survive recreate, so the WebView state goes
        // through the saved instance state.
        assertTrue(restored.canGoBack());
    }

    @Test
    public void linksOfOtherAppsAreHandedToThemWithAToastWhenNoAppTakesThem() {
        Facebook70326 screen = open(Facebook70326.class);
        WebView view = webView(screen);
        // Dial links use ACTION_DIAL, sms and smsto use ACTION_SENDTO, and every other scheme uses
        // ACTION_VIEW with the link unchanged as data.
        String[][] links = {
                // link, action of the started intent, its data, toast when no app takes it
                {"tel:555-0100", Intent.ACTION_DIAL, "tel:555-0100", screen.getString(R.string.dialer_not_available)},
                {"sms:555-0100", Intent.ACTION_SENDTO, "sms:555-0100", screen.getString(R.string.no_app_found_to_open_url)},
                {"smsto:555-0100", Intent.ACTION_SENDTO, "smsto:555-0100", screen.getString(R.string.no_app_found_to_open_url)},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com", screen.getString(R.string.no_email_clients_configured)},
                {"geo:0,0?q=Paris", Intent.ACTION_VIEW, "geo:0,0?q=Paris", screen.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y", screen.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123", screen.getString(R.string.no_app_found_to_open_url)},
                {"mivorio://Website802086", Intent.ACTION_VIEW, "mivorio://Website802086", null},
        };
        Intent started = null;
        for (String[] link : links) {
            // True means the screen handled the link and the WebView must not load it.
            assertTrue(link[0], client(screen).shouldOverrideUrlLoading(view, link[0]));
            started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }
        // Checked once, on the last row: the app's own scheme opens Website802086 by its
        // component.
        assertEquals(Website802086.class.getName(), started.getComponent().getClassName());

        // From here on an intent resolves only to a registered activity, so each external link
        // finds no app and the screen must show a toast instead of starting anything.
        shadowOf(app()).checkActivities(true);
        // The last row now names a screen that does not exist, and the expected toast is
        // failed_to_open_url formatted with the link.
        links[7] = new String[] {"mivorio://NoSuchScreen", null, null, screen.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen")};
        for (String[] link : links) {
            int toasts = ShadowToast.shownToastCount();
            assertTrue(link[0], client(screen).shouldOverrideUrlLoading(view, link[0]));
            assertNull(link[0], shadowOf(screen).getNextStartedActivity());
            // Exactly one toast per link.
            assertEquals(link[0], toasts + 1, ShadowToast.shownToastCount());
            assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
        }
        // Ordinary https links return false and load in the WebView.
        assertFalse(client(screen).shouldOverrideUrlLoading(view, "https://example.com/"));
    }

    @Test
    public void refreshReloadsTheCurrentPageAndShowsLoadingMeanwhile() {
        Website802086 screen = open(Website802086.class);
        WebView view = webView(screen);
        assertFalse(screen.refreshMenuItem.isActionViewExpanded());
        client(screen).onPageStarted(view, "https://example.com/news", null);
        // The refresh item's action view stays expanded from page start to page finish and serves
        // as the loading indicator.
        assertTrue(screen.refreshMenuItem.isActionViewExpanded());
        client(screen).onPageFinished(view, "https://example.com/news");
        assertFalse(screen.refreshMenuItem.isActionViewExpanded());

        view.loadUrl("https://example.com/other");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Refresh reloads the page last reported to the client, not the one last passed to
        // loadUrl.
        assertEquals("https://example.com/news", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backStepsThroughThePageHistoryThenClosesTheScreen() {
        Facebook70326 screen = open(Facebook70326.class);
        WebView view = webView(screen);
        shadowOf(view).pushEntryToHistory("https://example.com/a");
        shadowOf(view).pushEntryToHistory("https://example.com/b");
        pressBack(screen);
        // The first back steps to the previous history entry and keeps the screen open.
        assertEquals("https://example.com/a", view.getUrl());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        // With no history left, back finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedMainPageIsBlankedAndItsDialogRetriesIt() {
        Website802086 screen = open(Website802086.class);
        WebView view = webView(screen);
        WebViewClient client = client(screen);
        client.onPageStarted(view, "https://example.com/page", null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/page.css");
        // An error for a url other than the page being loaded, here its stylesheet, shows no
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/page");
        // An error for the page itself replaces it with about:blank and shows the connection
        // dialog.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Please check your connection and try again.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The start of the blank page is reported first, so the retry must still load the failed
        // page and not about:blank.
        client.onPageStarted(view, "about:blank", null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button reloads the page that failed.
        assertEquals("https://example.com/page", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAnAppForItsTypeElseTheBrowserElseAToast() {
        Facebook70326 screen = open(Facebook70326.class);
        DownloadListener download = shadowOf(webView(screen)).getDownloadListener();
        String url = "https://example.com/menu.pdf";
        download.onDownloadStart(url, "agent", "attachment", "application/pdf", 1000);
        // With default resolution every intent counts as resolvable, so the first try opens a
        // viewer typed with the download's mime type.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertEquals("application/pdf", started.getType());

        shadowOf(app()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, pages);
        download.onDownloadStart(url, "agent", "attachment", "application/pdf", 1000);
        // With real resolution no app takes the pdf type, so the screen falls back to an untyped
        // view intent, which the registered https browser can take.
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals(url, started.getDataString());
        assertNull(started.getType());

        shadowOf(app().getPackageManager()).removeActivity(browser);
        download.onDownloadStart(url, "agent", "attachment", "application/pdf", 1000);
        // Once the browser is removed neither intent resolves, so nothing starts and a toast shows
        // instead.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAfterARendererCrashAndAboutBlankAfterANullUrlDoNotCrash() {
        Website802086 website = open(Website802086.class);
        WebView view = webView(website);
        // True tells the WebView that the screen handled the loss of its renderer; back afterwards
        // still finishes the screen.
        assertTrue(client(website).onRenderProcessGone(view, null));
        pressBack(website);
        assertTrue(website.isFinishing());

        Facebook70326 facebook = open(Facebook70326.class);
        view = webView(facebook);
        // The cast selects the String overload; a null url and about:blank are both taken as
        // handled without throwing.
        assertTrue(client(facebook).shouldOverrideUrlLoading(view, (String) null));
        assertTrue(client(facebook).shouldOverrideUrlLoading(view, "about:blank"));
    }
}
