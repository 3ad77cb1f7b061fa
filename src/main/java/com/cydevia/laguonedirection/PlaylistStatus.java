package com.cydevia.laguonedirection;

/**
 * The state of Audio496465_PlaylistManager's loading, expanding and saving work.
 * The names are stored in the shared preferences, so they must not be renamed.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
