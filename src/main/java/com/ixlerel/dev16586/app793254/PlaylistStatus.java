/*
 * Status values grouped by stage: loading, expanding and saving each have an in-progress value and
 * outcome values, and UNKNOWN stands apart from them.
 */
package com.ixlerel.dev16586.app793254;

/** Where a PlaylistManager is with its playlist; kept in its shared preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
