package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled asset's tags: "artist - title" as the text now playing and the bitrate.
 * Closes the descriptor when done.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    StreamMetadata fetch(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && artist == null) {
                return StreamMetadata.empty();
            }
            String text = artist == null ? title : title == null ? artist : artist + " - " + title;
            // A bundled file is always available, so it counts as online.
            return new StreamMetadata(0, 1, 0, 0, 0,
                    bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, text);
        } finally {
            retriever.release();
            fd.close();
        }
    }
}
