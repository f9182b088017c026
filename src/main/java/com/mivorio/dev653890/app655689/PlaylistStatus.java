package com.mivorio.dev653890.app655689;

/**
 * What a playlist manager is doing or last did. The managers store name() in their shared
 * preferences and read it back with valueOf, so a constant must keep its name.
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
