package com.mivorio.dev842139.app1073056;

import android.content.Context;

/** The app's id (the resource id of its label) and its name. */
public final class AppInfoUtils {
    private AppInfoUtils() {
    }

    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
