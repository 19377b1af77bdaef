package quran.tilawatequran.azkarsabahsaadelghamidi;

/**
 * Told of every change of an AudioCacheMap entry, with the entry's state.
 */
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
