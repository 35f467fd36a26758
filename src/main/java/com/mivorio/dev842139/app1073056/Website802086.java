/*
 * Shows one web page in a WebView and sends the links it cannot show to other apps. onCreate
 * configures the WebView and loads a page chosen from an intent extra, the saved state or a string
 * resource. WebsiteViewClient routes each navigation through handleUrl and turns load failures
 * into a blank page with a retry dialog. WebsiteChromeClient answers storage-quota and geolocation
 * prompts; a geolocation prompt may wait on a runtime permission request that
 * onRequestPermissionsResult completes. Shared fields link the parts: lastUrl feeds retry and
 * refresh, lastLoadedUrl lets about:blank replay the last routed link, and pageLoading with
 * refreshMenuItem drives the refresh indicator.
 */
package com.mivorio.dev842139.app1073056;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website802086 extends MivorioActivity
{
    /**
     * Assigned in onCreate and set to null in onRenderProcessGone, so every use after onCreate has
     * to check for null first.
     */
    WebView webView;

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Most recent non-blank URL whose load started; handleLoadError compares against it, and the
     * Retry button and the refresh item reload it.
     */
    private String lastUrl;

    private int unusedValue = -1;
    /**
     * When true, handleUrl hands most web links to an outside browser, and sms/smsto links skip
     * the message intent and take that same external path.
     */
    private boolean externalIntents = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu built mid-load can show the loading
     * state at once.
     */
    private boolean pageLoading = false;

    /**
     * True between onResume and onPause; the error dialog is only shown while it is true.
     */
    private boolean resumed;
    /**
     * Gates both the WebView geolocation setting and the prompt handling; while false, every
     * origin that asks is denied.
     */
    private boolean geolocationEnabled = false;

    /**
     * Null until onCreateOptionsMenu runs; updateRefreshIcon and onPageFinished skip it while
     * null.
     */
    MenuItem refreshMenuItem;

    /**
     * One flag drives all the zoom-related settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a pending WebView geolocation request while the runtime permission flow runs;
     * onRequestPermissionsResult answers it and then clears it together with geoOrigin.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * -1 marks the label id as not yet looked up, so the lookup runs at most once per instance.
     */
    int appLabelId = -1;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website802086_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (appLabelId == -1)
        {
            appLabelId = AppInfoUtils.getAppLabelId(this);
        }

        setToolbarTitle(R.string.Website802086_activity_title);

        // The sync manager has to exist before getInstance() is used in onPageFinished, onPause
        // and onResume, so it is created before any page loads.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebsiteChromeClient());

        // The setting is only turned on when the flag is set; otherwise the chrome client's prompt
        // handler denies requests anyway.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebsiteViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From API 21 on, compatibility mixed-content mode lets a secure page load some insecure
        // subresources, and this WebView accepts third-party cookies.
        if (Build.VERSION.SDK_INT >= 21)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom is on without on-screen buttons, and overview mode
        // plus a wide viewport fit the page to the screen width.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener()
        {
            // The download goes to an app that views the URL with its MIME type. If none exists,
            // IntentHelper.openInBrowser opens the URL instead.
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    try
                    {
                        IntentHelper.openInBrowser(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException noBrowser)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            navigationPage = intent.getStringExtra("com.mivorio.dev842139.app1073056.NAVIGATION_PAGE");
        }
        // A null or empty extra falls back to the saved WebView state on recreation, or else to
        // the URL in the string resource; a non-empty extra always reloads the asset, even after
        // recreation.
        if (navigationPage == null || navigationPage.equals(""))
        {
            if (savedInstanceState != null)
            {
                webView.restoreState(savedInstanceState);
            }
            else
            {
                webView.loadUrl(getString(R.string.Website802086_webview_content));
            }
        }
        else
        {
            String url = "file:///android_asset/Website802086".concat(navigationPage);
            webView.loadUrl(url);
        }

        // onDelayedAdLoad repeats this same call into the same layout.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Decides where each navigation goes and turns main-page load errors into a blank page plus a
     * retry dialog.
     */
    final class WebsiteViewClient extends WebViewClient
    {
        /**
         * Last URL that handleUrl routed or let load; when a page asks for about:blank, this value
         * decides what happens instead.
         */
        String lastLoadedUrl = "";

        /**
         * Once this returns, the webView field is null. Code that runs later has to cope with
         * that: onSaveInstanceState, the refresh item, Back and callWebView all check for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // the renderer is gone; destroy this WebView so that the app can continue.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true; // meaning, handled -- otherwise the app will crash.
        }

        /**
         * Acts only when the failing URL equals lastUrl, so errors for subresources with other
         * URLs are ignored. Loading about:blank hides the error page; onPageStarted leaves lastUrl
         * untouched for about:blank, so Retry still targets the page that failed.
         */
        private void handleLoadError(final WebView webView, String failingUrl)
        {
            if (lastUrl != null && lastUrl.equals(failingUrl))
            {
                webView.loadUrl("about:blank");

                // No dialog is built while the activity is paused or finishing.
                if (resumed && !isFinishing())
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website802086.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // lastUrl is read when the button is pressed, not when the dialog was
                            // built.
                            if (lastUrl != null)
                            {
                                webView.loadUrl(lastUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is excluded so lastUrl keeps pointing at the real page after an error.
            if (!url.equals("about:blank"))
            {
                lastUrl = url;
            }

            // Marks loading and expands the refresh item as a progress indicator; onPageFinished
            // undoes both.
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshMenuItem != null)
            {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // After the blank error page finishes, the history is cleared, so onKeyDown finds
            // canGoBack false and Back leaves the activity.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true stops the WebView from loading the empty URL; lastLoadedUrl is reset
            // so an about:blank replay will not reopen an older link.
            if (url == null || url.equals(""))
            {
                // empty URL: ignore.
                lastLoadedUrl = "";
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The API 24+ overload passes the request URI straight to handleUrl; it has no
            // empty-URL check.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onReceivedError(final WebView webView, int errorCode, String description, String failingUrl)
        {
            // Both onReceivedError overloads end in handleLoadError; its lastUrl comparison
            // filters out failures that are not for the main page.
            handleLoadError(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView webView, WebResourceRequest request, WebResourceError error)
        {
            error.getErrorCode();
            handleLoadError(webView, request.getUrl().toString());
        }

        /**
         * Records the URI before trying, so an about:blank replay can reopen it even when the
         * launch fails. Any exception counts as failure; a toast appears only when errorStringId
         * is non-zero. handleUrl ignores the returned flag.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringId)
        {
            lastLoadedUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorStringId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Same pattern as launchIntent, but the intent comes from IntentHelper with the original
         * scheme, and a failure always shows the generic toast.
         */
        private boolean launchMessageIntent(Uri uri, String scheme)
        {
            lastLoadedUrl = uri.toString();

            try
            {
                Intent intent = IntentHelper.createMessageIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the link is consumed here and false to let the WebView load it. Checks
         * run in order: custom schemes, tel, sms/smsto, mailto, geo, market, vnd.youtube, the
         * external-browser branch, the webkit asset URL, about:blank, then the default.
         */
        private boolean handleUrl(WebView view, final Uri uri)
        {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // A custom-scheme link is consumed whether or not it opened; a failure shows its
            // display form in a toast.
            if (UrlUtils.isCustomScheme(uri))
            {
                if (!IntentHelper.tryOpen(Website802086.this, uri))
                {
                    String displayUrl = UrlUtils.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }

            // The phone-number URI is converted before use; ACTION_DIAL opens the dialer with the
            // number filled in but places no call.
            if ("tel".equals(scheme))
            {
                launchIntent(Intent.ACTION_DIAL,
                             UriUtils.toAppUri(UrlUtils.getPhoneNumberUri(uri), 5432),
                             R.string.dialer_not_available);
                return true;
            }

            // Only applies while externalIntents is false; otherwise sms links reach the external
            // branch below.
            if (!externalIntents && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchMessageIntent(UriUtils.toAppUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW,
                             UriUtils.toAppUri(uri, 5418),
                             R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW,
                             UriUtils.toAppUri(uri, 5418),
                             R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW,
                             UriUtils.toAppUri(uri, 5432),
                             R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW,
                             UriUtils.toAppUri(uri, 5383),
                             R.string.no_app_found_to_open_url);
                return true;
            }

            // Links that UrlUtils.isLoadedInWebView accepts stay in the WebView. All others are
            // converted and sent to a browser, and a missing browser only shows a toast. Any other
            // exception in this block falls through to the toasts below.
            if (externalIntents)
            {
                Uri browserUri = null;
                try
                {
                    if (UrlUtils.isLoadedInWebView(uri))
                    {
                        lastLoadedUrl = url;
                        return false;
                    }

                    browserUri = UriUtils.toBrowserUri(uri);
                    String urlToOpen = browserUri.toString();

                    try
                    {
                        IntentHelper.openInBrowser(view.getContext(), urlToOpen);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = urlToOpen;

                    return true;
                }
                catch (Exception e1)
                {
                }

                if (UrlUtils.isLoadedInWebView(uri))
                {
                    String displayUrl = UrlUtils.getDisplayUrl(uri);
                    displayUrl = UrlUtils.formatForDisplay(displayUrl);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = url;
                }
                else
                {
                    // A non-null browserUri means the conversion worked and the failure came
                    // later, so the converted URL is shown and remembered.
                    if (browserUri != null)
                    {
                        String displayUrl = UrlUtils.getDisplayUrl(browserUri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = browserUri.toString();
                    }
                    else
                    {
                        String displayUrl = UrlUtils.getDisplayUrl(uri);
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    }
                }

                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }

            // A request for about:blank is never loaded through this path. If the last routed link
            // used one of the app-launch schemes listed below, it is routed again: after
            // "tel:555", for example, the dialer opens again. Otherwise the last routed URL is
            // loaded in the WebView.
            if ("about:blank".equalsIgnoreCase(url))
            {
                boolean isExternalLink = false;
                final Uri lastLoadedUri = Uri.parse(lastLoadedUrl);
                // Guards the scheme lookup; isExternalLink stays false if the parse gives no Uri.
                if (lastLoadedUri != null)
                {
                    String lastScheme = lastLoadedUri.getScheme();

                    isExternalLink = "mivorio".equals(lastScheme) ||
                                     "tel".equals(lastScheme) ||
                                     "mailto".equals(lastScheme) ||
                                     "geo".equals(lastScheme) ||
                                     "market".equals(lastScheme) ||
                                     "vnd.youtube".equals(lastScheme) ||
                                     "sms".equals(lastScheme) ||
                                     "smsto".equals(lastScheme);
                }

                if (isExternalLink)
                {
                    handleUrl(view, lastLoadedUri);
                }
                else
                {
                    // load the page that was previously loading before "about:blank"
                    view.loadUrl(lastLoadedUrl);
                }
                return true;
            }

            // Any other link is remembered and left to the WebView.
            lastLoadedUrl = url;
            return false;
        }

    }

    /**
     * Expanding the item's action view serves as the loading indicator; it does nothing before the
     * menu exists.
     */
    protected final void updateRefreshIcon()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    final class WebsiteChromeClient extends WebChromeClient
    {
        /**
         * The quota is set to twice the estimate regardless of the current or total quota; for an
         * estimate of 5,000,000 bytes the new quota is 10,000,000.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota,
                                            long estimatedSize,
                                            long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater)
        {
            // Set the new quota to be twice the estimated database size
            long newQuota = estimatedSize * 2;

            // Call the method that's used to report back the new quota to WebKit
            quotaUpdater.updateQuota(newQuota);
        }

        /**
         * If both permissions are already held, the origin is allowed at once and the answer is
         * not retained. Otherwise the callback waits, an optional rationale dialog appears, and
         * permissions are requested with code 1 for onRequestPermissionsResult to answer.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                if (ContextCompat.checkSelfPermission(Website802086.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website802086.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored on the activity so the dialog listeners and onRequestPermissionsResult
                // can answer later; a second prompt before an answer replaces the first.
                geoCallback = callback;
                geoOrigin = origin;

                // permissions required
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website802086.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website802086.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                if (showRationale)
                {
                    String text = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK starts the permission request and Cancel denies the origin;
                            // dismissing the dialog also denies through the cancel listener.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Website802086.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                }
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website802086.this)
                                                            .setMessage(text)
                                                            .setPositiveButton(android.R.string.ok, listener)
                                                            .setNegativeButton(android.R.string.cancel, listener)
                                                            .setOnCancelListener(cancelListener);
                    alertDialogBuilder.create().show();
                }
                else
                {
                    ActivityCompat.requestPermissions(Website802086.this, LOCATION_PERMISSIONS, 1);
                }
            }
            else
            {
                // Geolocation is off, so the origin is denied without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 1 with a pending callback is handled here; any other code, or code 1 with nothing
        // pending, goes to the superclass.
        switch (requestCode)
        {
            case 1:
            {
                if (geoCallback != null && geoOrigin != null)
                {
                    boolean success = false;

                    // An empty result array, as from an interrupted request, counts as denied.
                    // Otherwise every entry must be granted, so {GRANTED, DENIED} gives false.
                    if (grantResults.length > 0)
                    {
                        success = true;

                        for (int grant : grantResults)
                        {
                            if (grant != PackageManager.PERMISSION_GRANTED)
                            {
                                success = false;
                                break;
                            }
                        }
                    }

                    geoCallback.invoke(geoOrigin, success, false);
                    // Cleared after answering so a later code-1 result is not applied to the old
                    // origin.
                    geoCallback = null;
                    geoOrigin = null;
                }
                else
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate; nothing is saved once the renderer has gone and the
        // WebView was destroyed.
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history; the default handling runs only when there is no
        // history or no WebView.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onStart()
    {
        // onStart, onStop, onDestroy and onBackPressed only defer to the superclass.
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If the menu is built while a page is still loading, the indicator is expanded right
        // away.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
            updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                if (webView != null)
                {
                    // lastUrl is preferred over reload(), so after an error the refresh item
                    // reloads the failed page rather than the blank page now showing.
                    if (lastUrl != null)
                    {
                        webView.loadUrl(lastUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
     }


    @Override
    public void onPause()
    {
        super.onPause();
        // Pauses the WebView, stops cookie syncing, and clears resumed so no error dialog is built
        // while paused.
        callWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
        callWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate used.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    // invokes a no-argument WebView method by name, ignoring any failure
    private void callWebView(String method)
    {
        // Used only with "onPause" and "onResume"; the null check covers the time after the
        // renderer has gone.
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(method).invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label passed to the analytics hooks of the superclass.
        return "Website";
    }
}
