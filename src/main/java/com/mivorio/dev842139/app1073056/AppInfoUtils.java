package com.mivorio.dev842139.app1073056;

import android.content.Context;

/** The resource id of the app's label, and the app's name. */
public final class AppInfoUtils {
    private AppInfoUtils() {
    }

    public static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
