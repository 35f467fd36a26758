package com.mivorio.dev842139.app1073056;

import android.content.Context;

/** The podcast player's settings; the app has no settings screen, so the player streams. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
