/*
 * Names the phases a playlist manager passes through when it loads, expands or saves a playlist,
 * with the outcome of each, plus UNKNOWN.
 */
package com.lanrimex.kpopmp3offline;

/**
 * Status of a playlist manager. The managers save it by name in their shared preferences, so a
 * renamed constant no longer reads back.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
