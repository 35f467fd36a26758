package com.mivorio.dev842139.app1073056;

import android.net.Uri;

/** The URIs the web screens hand to other apps. */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * The URI to give the app of the link's kind (5432 dialer, messaging, store; 5418 email, maps;
     * 5383 video). Every kind takes the link as it is, so the scheme is kept.
     */
    public static Uri toAppUri(Uri uri, int kind) {
        return uri;
    }

    /** The URI to give the browser (intent: links never get here: the WebView keeps them). */
    public static Uri toBrowserUri(Uri uri) {
        return uri;
    }
}
