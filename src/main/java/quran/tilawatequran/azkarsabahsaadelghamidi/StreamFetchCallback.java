package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Scoped listener
 */
final class StreamFetchCallback implements StreamFetchTask.Listener {

	@NonNull
	final Podcast35086 podcast;

	@NonNull
	final AudioItem audioItem;

	/**
	 * Keeps the activity and the item the stream request was made for, so the results apply to
	 * that item.
	 */
	StreamFetchCallback(@NonNull Podcast35086 podcast, @NonNull AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamLinkResult(@Nullable String streamLink, int result) {
		// Only results -3 and -1 record the link. Any other result leaves lastBadHtml as it
		// was.
		if (result == -3 ||
				result == -1) {
			podcast.lastBadHtml = streamLink;
		}
	}

	@Override
	public final void onMetadataFetched(@Nullable StreamMetadata metadata) {
		// Metadata may be null and is passed on as is.
		podcast.showTrackInfo(audioItem, metadata);
	}
}
