package quran.tilawatequran.azkarsabahsaadelghamidi;

/**
 * Receives the tags read for a track; null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
