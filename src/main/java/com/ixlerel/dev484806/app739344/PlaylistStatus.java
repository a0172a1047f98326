/*
 * Three busy states, LOADING, EXPANDING and SAVING, each have their own outcomes. Names are read
 * back through valueOf, so renaming any constant breaks reading stored names.
 */
package com.ixlerel.dev484806.app739344;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE. The names are stored and sent in
 * broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVED,
    ERROR_SAVING
}
