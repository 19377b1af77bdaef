package quran.tilawatequran.azkarsabahsaadelghamidi;

/**
 * What a playlist manager is doing or last did. Stored and broadcast by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    NOT_FOUND,
    ERROR_LOADING,
    STALE,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    ERROR_SAVING,
    SAVED
}
