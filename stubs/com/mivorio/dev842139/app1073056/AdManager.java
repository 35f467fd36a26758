/*
 * Stand-in for the ad service: no ad SDK is part of this build. It loads nothing over the
 * network and leaves the ad container empty; calling it again is harmless.
 */
package com.mivorio.dev842139.app1073056;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
        container.removeAllViews();
    }

    public static void onActivityRestart() {
    }
}
