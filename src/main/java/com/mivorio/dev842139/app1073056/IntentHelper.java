package com.mivorio.dev842139.app1073056;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands links from the web screens on to other apps, or to a screen of this app. */
public final class IntentHelper {
    private IntentHelper() {
    }

    /** Opens the URL in a browser; throws ActivityNotFoundException when there is none. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens "mivorio://ScreenClass" as that screen of this app; false when it can't. */
    public static boolean tryOpen(Activity activity, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                    .setClassName(activity, activity.getPackageName() + "." + uri.getHost());
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                return false;
            }
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The intent that writes a message to an sms: or smsto: address. */
    public static Intent createMessageIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, uri.getSchemeSpecificPart(), null));
    }
}
