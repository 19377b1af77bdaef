package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;

/**
 * A snapshot of one audio cache entry, keyed by uri in AudioCacheMap.
 */
public class CacheItem {
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /**
         * NONE has no text.
         */
        public CharSequence getDisplayText(Context context) {
            return (textId != 0 ? context.getText(textId) : "");
        }
    }

    /**
     * The downloaded file's name inside the cache directory; "" when there is none.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * The saved playback position in ms; -1 when nothing is stored.
     */
    public int progress = -1;
    /**
     * True when the file is downloaded.
     */
    public boolean completed;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        item.completed = completed;
        return item;
    }
}
