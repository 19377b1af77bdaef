package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.support.annotation.NonNull;

/**
 * Shows the track info of an audio item without any fetched details
 */
final class ShowTrackInfoTask implements Runnable {

	@NonNull
	final Podcast35086 podcast;

	@NonNull
	final AudioItem audioItem;

	ShowTrackInfoTask(@NonNull Podcast35086 podcast, @NonNull AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast35086.GETTING_TRACK_INFO_DIALOG_ID);
		podcast.clearTrackInfo();
		podcast.refreshTrackInfo();
		podcast.trackInfoTitle = audioItem.title;
		// Fill out the texts with empty strings
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoGenre = "";
		podcast.trackInfoComment = "";
		podcast.trackInfoDescription = audioItem.description;

		podcast.clearTrailingTrackInfoChar();

		podcast.showingTrackInfo = true;

		// Dialog 2 opens only after every field has been set.
		podcast.showDialog(Podcast35086.TRACK_INFO_DIALOG_ID);
	}
}
