/*
 * The overridden hooks return this class's own prefix, preferences name and static playlist.
 * Status queries pass FILENAME to the inherited two-argument getStatus. The current playlist lives
 * in a static field of this class, apart from any field of the parent.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The playlist manager of Podcast35085: Podcast35086_PlaylistManager's work under its own action
 * prefix, preferences file and current playlist. The static methods hide the twin's, so that
 * Podcast35085 reaches this manager's state under the same names.
 */
public class Podcast35085_PlaylistManager extends Podcast35086_PlaylistManager {
	private static final String ACTION_PREFIX =
			"quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.";

	private static final String FILENAME =
			"quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager";

	/**
	 * Being static, this field is shared by every instance and by the static accessors; current()
	 * and getCurrentPlaylist() read the same field.
	 */
	private static Playlist currentPlaylist;

	public Podcast35085_PlaylistManager() {
		super("Podcast35085_PlaylistManager");
	}

	@Override
	String prefix() {
		return ACTION_PREFIX;
	}

	@Override
	String prefsName() {
		return FILENAME;
	}

	@Override
	Playlist current() {
		return currentPlaylist;
	}

	@Override
	void setCurrent(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** The twin's load intent (no age limit), sent to this manager. */
	@NonNull
	static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
		// Keeps whatever extras the twin's intent carries, then replaces its action with this
		// prefix's LOAD action and its target with this class.
		Intent intent = Podcast35086_PlaylistManager.createLoadIntent(context, filename);
		intent.setAction(ACTION_PREFIX + "action.LOAD");
		return intent.setClass(context, Podcast35085_PlaylistManager.class);
	}

	@NonNull
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@NonNull
	static PlaylistStatus getStatus(@NonNull ContextWrapper contextWrapper) {
		// Calls the inherited two-argument getStatus with this class's FILENAME, not the
		// one-argument method this one hides.
		return getStatus(contextWrapper, FILENAME);
	}

	static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// True for either busy state only; for example, SAVED or STALE gives false.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Nullable
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Writes the same static field that setCurrent uses; null clears it.
	 */
	static void setCurrentPlaylist(@Nullable Playlist playlist) {
		currentPlaylist = playlist;
	}
}
