package quran.tilawatequran.azkarsabahsaadelghamidi;

/**
 * The cache lookups that list rows need; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    CacheItem.CacheState getItemStatus(String uri);

    int getProgress(String uri);
}
