package com.mivorio.dev842139.app1073056;

import android.net.Uri;

/** What the web screens need to know of a link. */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** A link to a screen of this app (scheme "mivorio"). */
    public static boolean isCustomScheme(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        return uri == null ? "" : uri.toString();
    }

    /** The "tel:number" form of a tel link, also for one already in that form. */
    public static Uri getPhoneNumberUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /** Links the WebView loads itself rather than an outside app: asset pages, about: and intent:. */
    public static boolean isLoadedInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "about".equalsIgnoreCase(scheme) || "intent".equalsIgnoreCase(scheme)
                || uri.toString().startsWith("file:///android_asset/");
    }

    public static String formatForDisplay(String url) {
        return Uri.decode(url);
    }
}
