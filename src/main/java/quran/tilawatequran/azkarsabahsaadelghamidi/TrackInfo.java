package quran.tilawatequran.azkarsabahsaadelghamidi;

/**
 * Tags read for a track; a field is null or "" when the track has no such tag.
 */
public class TrackInfo {
    String artist;
    String album;
    String genre;
}
