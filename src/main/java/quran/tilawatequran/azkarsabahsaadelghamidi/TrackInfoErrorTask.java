/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be retrieved, using the podcast as the toast's context.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.support.annotation.NonNull;
import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved
 */
final class TrackInfoErrorTask implements Runnable {

	@NonNull
	final Podcast35086 podcast;

	TrackInfoErrorTask(@NonNull Podcast35086 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast35086.GETTING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
