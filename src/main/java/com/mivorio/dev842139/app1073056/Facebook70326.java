/*
 * Shows one web page screen built on the shared activity base. It loads a bundled asset page named
 * by an intent extra, else the saved WebView history, else a default URL from resources.
 * AppWebViewClient routes each navigation: special schemes go to other apps through intents,
 * ordinary pages stay in the WebView, and a failed load of the current page swaps in about:blank
 * and offers a retry dialog. AppChromeClient answers database quota and geolocation prompts; a
 * geolocation prompt may start a runtime permission request whose answer comes back through
 * onRequestPermissionsResult and the pending callback fields. Lifecycle methods pause and resume
 * the WebView and cookie syncing, while the refresh menu item shows loading state and restarts
 * loads.
 */
package com.mivorio.dev842139.app1073056;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook70326 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL whose load started. Refresh and the retry dialog reload it, and
	 * handleLoadError compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while this is
	 * true.
	 */
	private boolean resumed;
	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it in.
	 */
	int appLabelId = -1;
	private int lastStatus = -1;
	/**
	 * When true, sms and smsto links are not sent to a messaging app, and every URL not matched
	 * earlier in handleUrl goes to the external-browser branch instead of the about:blank and
	 * default cases.
	 */
	private boolean useCustomUrlHandling = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created after a load started
	 * can still show the loading state.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether geolocation prompts can
	 * be granted.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives every zoom and viewport setting applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held together with pendingGeoOrigin while a permission request or rationale dialog is open;
	 * both must be non-null for onRequestPermissionsResult to answer request code 1.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Both location permissions are always requested together, under request code 1.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook70326_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
  protected boolean getHandleCustomWindowColor() {
      return false;
  }

  @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only looked up while the field still holds its -1 default.
		if (appLabelId == -1) {
			appLabelId = AppInfoUtils.getAppLabelId(this);
		}
		// Setup Toolbar
		setToolbarTitle(R.string.Facebook70326_activity_title);

        // The cookie sync instance must exist before onPause, onResume and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie acceptance only exist from Lollipop on, so
        // older devices skip both.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		// Plugin state is only set on versions above ECLAIR_MR1.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// On-screen zoom buttons stay hidden even when pinch zoom is enabled.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentHelper.openInBrowser(webView.getContext(), url);
					} catch (ActivityNotFoundException noBrowser) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String navigationPage = "";
		Intent navIntent = getIntent();
		if (navIntent != null) {
			navigationPage = navIntent.getStringExtra("com.mivorio.dev842139.app1073056.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			final String baseUrl = "file:///android_asset/Facebook70326";
			String fullUrl = baseUrl.concat(navigationPage);
			webView.loadUrl(fullUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Facebook70326_webview_content));
		}

    // The content ad is loaded after the WebView is set up; onDelayedAdLoad repeats the same load.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView can be null here after onRenderProcessGone destroyed it.
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with both a pending callback and origin is handled here; every other
		// result goes to the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			// Counts as granted only when there is at least one result and every result is
			// granted. An empty array, as from a cancelled request, counts as denied, and
			// [GRANTED, DENIED] gives false.
			boolean granted = false;
			if (grantResults.length > 0) {
				granted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}

			// The answer is not retained, and the pending fields are cleared afterwards so a later
			// result for code 1 goes to the superclass.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first; on the first page it falls through to the default
		// behaviour.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the WebView client can expand or collapse it; if a load began before the menu
		// existed, the loading state is applied now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reloads currentUrl rather than calling reload, so after an error has swapped in
		// about:blank, refresh returns to the failed page instead of the blank one.
		if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
			return true;
		} else {
			// The id didn't match so let the parent handle it
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
        super.onPause();
        // Called by name through reflection; see invokeWebViewMethod.
        invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
  }

    class AppWebViewClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
		}

        @Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Records the URI in lastUrl before trying, so an about:blank navigation can replay it.
		 * Returns true only when startActivity succeeded. On any exception it shows the given
		 * message, unless the id is 0.
		 */
		private boolean launchIntent(final String action, final Uri uri, final int errorMessageResId) {
			lastUrl = uri.toString();
			boolean handled = false;
			try {
				final Intent intent = new Intent(action, uri);
                startActivity(intent);
				handled = true;
			} catch (final Exception e) {
				if (errorMessageResId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
				}
			}
			return handled;
		}

		/**
		 * Works like launchIntent but builds the intent through IntentHelper and always shows the
		 * same message on failure.
		 */
		private boolean launchMessageIntent(final Uri uri, final String scheme) {
			boolean handled = false;
			lastUrl = uri.toString();
			try {
                final Intent intent = IntentHelper.createMessageIntent(uri, scheme);
                startActivity(intent);
				handled = true;
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return handled;
		}

        /**
         * Last URL handled or handed off. When the WebView navigates to about:blank, handleUrl
         * replays this value.
         */
        String lastUrl = "";

		/**
		 * Returns true when the navigation is consumed and the WebView must not load it, and false
		 * to let the WebView load it. Checks run in order: custom schemes, tel, sms/smsto, mailto,
		 * geo, market, vnd.youtube, the browser branch, the webkit asset page, about:blank, then
		 * the default. Because the browser branch comes before about:blank, about:blank only gets
		 * its own case while useCustomUrlHandling is false.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// Custom-scheme links are consumed whether or not opening them worked; a failure only
			// shows a toast.
			if (UrlUtils.isCustomScheme(uri)) {
				if (!IntentHelper.tryOpen(Facebook70326.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone links open the dialer with the number instead of placing a call.
				launchIntent(Intent.ACTION_DIAL, UriUtils.toAppUri(UrlUtils.getPhoneNumberUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useCustomUrlHandling && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				launchMessageIntent(UriUtils.toAppUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriUtils.toAppUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriUtils.toAppUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriUtils.toAppUri(uri, 5432),R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						UriUtils.toAppUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
            } else if (useCustomUrlHandling) {
                // Hand the URL over to an external browser, showing an error if that fails
				Uri browserUri = null;
				String httpUrl = null;
				try {
					// URLs the WebView can show are returned as false and load in place; all
					// others are converted and opened externally.
					if (UrlUtils.isLoadedInWebView(uri)) {
						lastUrl = url;
						return false;
					}
					browserUri = UriUtils.toBrowserUri(uri);
					httpUrl = browserUri.toString();
                    try {
                        IntentHelper.openInBrowser(view.getContext(), httpUrl);
                    } catch (final ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = httpUrl;
                    return true;
                } catch (Exception e) {
                }
                // Reached only when something in the try block threw. The message uses the most
                // specific URL known: the original when it is WebView-loadable, the converted URI
                // when conversion had already succeeded, otherwise the original.
                if (UrlUtils.isLoadedInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (browserUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = httpUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// about:blank replays lastUrl. Schemes handled above are routed through handleUrl
				// again, and anything else is loaded in the WebView. The blank navigation itself
				// is always consumed.
				final Uri uriNow = Uri.parse(lastUrl);
				if (uriNow != null) {
					final String schemeNow = uriNow.getScheme();
					if ("mivorio".equals(schemeNow) || "tel".equals(schemeNow) || "mailto".equals(schemeNow) || "geo".equals(schemeNow)
							|| "market".equals(schemeNow) || "vnd.youtube".equals(schemeNow) ||
							"sms".equals(schemeNow) || "smsto".equals(schemeNow)) {
						handleUrl(view, uriNow);
					} else {
						view.loadUrl(lastUrl);
					}
				}
				return true;
			}
			// Any other URL is remembered and loaded by the WebView.
			lastUrl = url;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL clears lastUrl and is blocked.
			if ((url == null) || url.equals("")) {
				lastUrl = "";
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based variant goes through the same handler as the string variant.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the render process dies, the WebView is destroyed and dropped; returning true
			// tells the system the app handled it. Later code checks webView for null because of
			// this.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Only a failure of the page in currentUrl reacts; failures of other URLs are ignored.
			// The swap to about:blank leaves currentUrl unchanged because onPageStarted skips
			// about:blank, so Retry reloads the failed page.
			if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// No dialog is built while the activity is paused or finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Facebook70326.this);
					dialog.setTitle("No Internet connection");
					dialog.setMessage("Please check your connection and try again.");
					dialog.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// currentUrl is read at click time, not when the dialog was
									// built.
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							});
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Like the older variant, it only compares the request URL against currentUrl.
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// about:blank is never stored, so refresh and retry keep pointing at the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			// Expands the refresh item to show loading; onPageFinished collapses it again.
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies from memory to persistent storage after each finished page.
			CookieSyncManager.getInstance().sync();
			// Clearing history when the blank page finishes leaves canGoBack false, so the back
			// key then reaches the activity.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the refresh item.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    class AppChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
            long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Always grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Check if we're allowed access to location here
            if (geolocationEnabled) {
                // Location is granted straight away only when both fine and coarse permissions are
                // already held; otherwise the callback waits in the pending fields.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70326.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70326.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system advises a rationale, a dialog explains the need first. OK
                    // starts the permission request, whose answer reaches
                    // onRequestPermissionsResult, while Cancel or dismissing denies at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook70326.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook70326.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook70326.this, LOCATION_PERMISSIONS, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Facebook70326.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        // Without a rationale, the permission request starts directly.
                        ActivityCompat.requestPermissions(Facebook70326.this, LOCATION_PERMISSIONS, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                // Geolocation is refused whenever geolocationEnabled is false.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the current WebView. A
     * missing method or a failed call is silently ignored, and nothing happens while the WebView
     * is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e1) {
            } catch (IllegalAccessException e2) {
            } catch (InvocationTargetException e3) {
            }
        }

    }
}
