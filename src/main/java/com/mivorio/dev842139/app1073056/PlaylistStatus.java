package com.mivorio.dev842139.app1073056;

/** Where a playlist manager stands with its playlist (stored by name in preferences and extras). */
public enum PlaylistStatus {
    UNKNOWN, LOADING, ERROR_LOADING, CANCELLED_LOADING, NOT_FOUND, STALE, FRESH,
    EXPANDING, CANCELLED_EXPANDING, ERROR_EXPANDING, EXPANDED, SAVING, SAVED, ERROR_SAVING
}
