/*
 * Listener that runs once track info loads. It closes the progress dialog and copies the item's
 * title and description, plus the loaded artist, album and genre, into the podcast's track info
 * fields. It then refreshes and shows the track info dialog.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Scoped listener
 */
final class TrackInfoCallback implements TrackInfoListener {

	@NonNull
	final Podcast35086 podcast;

	@NonNull
	final AudioItem audioItem;

	TrackInfoCallback(@NonNull Podcast35086 podcast, @NonNull AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(@Nullable TrackInfo audioItemInfo) {
		podcast.removeDialog(Podcast35086.GETTING_TRACK_INFO_DIALOG_ID);
		podcast.clearTrackInfo();

		podcast.trackInfoTitle = audioItem.title;
		if (audioItemInfo != null) {
			podcast.trackInfoArtist = audioItemInfo.artist;
			podcast.trackInfoAlbum = audioItemInfo.album;
			podcast.trackInfoGenre = audioItemInfo.genre;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoGenre = "";
		}
		podcast.trackInfoComment = "";
		podcast.trackInfoDescription = audioItem.description;

		podcast.clearTrailingTrackInfoChar();

		podcast.showingTrackInfo = true;

		// The refresh runs only after every field is set, just before the dialog is shown.
		podcast.refreshTrackInfo();
		podcast.showDialog(Podcast35086.TRACK_INFO_DIALOG_ID);
	}
}
