package com.mivorio.dev842139.app1073056;

import java.util.Locale;

/** Formats a play position for the time views. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss" for a time in milliseconds; "0:00" for zero or less. */
    public static String format(int ms) {
        if (ms <= 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
