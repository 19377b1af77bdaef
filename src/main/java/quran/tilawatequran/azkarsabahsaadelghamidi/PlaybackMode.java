package quran.tilawatequran.azkarsabahsaadelghamidi;

/**
 * How a remote track that is not cached is played: streamed, or downloaded to the cache first.
 * The user's choice is stored by name (PodcastPreferences).
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
