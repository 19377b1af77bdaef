package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.os.AsyncTask;

/**
 * Fetches a track's info off the main thread and hands it to its Callback on the main thread.
 * After cancel() the callback is not called.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    interface Callback {
        /**
         * StreamMetadata.empty() when there is nothing to show.
         */
        void onComplete(StreamMetadata metadata);

        /**
         * The fetch failed; unless overridden, the same as a result with nothing to show.
         */
        default void onFetchError(String message) {
            onComplete(StreamMetadata.empty());
        }
    }

    private final Callback callback;
    private String error;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Runs on a worker thread. An exception ends in Callback.onFetchError.
     */
    abstract StreamMetadata fetch(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final StreamMetadata doInBackground(P... sources) {
        try {
            return fetch(sources[0]);
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (error != null) {
            callback.onFetchError(error);
        } else {
            callback.onComplete(metadata);
        }
    }
}
