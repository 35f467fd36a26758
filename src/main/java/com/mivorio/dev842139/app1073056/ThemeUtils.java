package com.mivorio.dev842139.app1073056;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the screens' themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, 0 if the theme does not set it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, else the active colour at half opacity. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedValue value = new TypedValue();
        if (themed.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return getAttrColor(themed, android.R.attr.textColorSecondary, activeColor);
        }
        return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
    }

    /** The colour a theme attribute (e.g. colorPrimary) holds, 0 if unset. */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
