package com.melrolio.KleberLucasMusicaGospel;

/** What a playlist manager is doing or last did; kept by name in the manager's preferences. */
public enum PlaylistStatus {
    /**
     * Kept by name, so renaming a constant makes a stored value of it unreadable.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
