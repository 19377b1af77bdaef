package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.PlaylistBuilder;
import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.PlaylistLoader;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in the background ({@link #onHandleIntent(Intent)}).
 */
public class Podcast35086_PlaylistManager extends IntentService {
	/**
	 * Action prefix to use for this class's actions
	 */
	private static final String ACTION_PREFIX =
			"quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.";

	/**
	 * Name of the preferences file
	 */
	private static final String FILENAME =
			"quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager";

	/**
	 * Preference keys
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Action for loading a playlist
	 */
	private final String ACTION_LOAD = prefix() + "action.LOAD";

	/**
	 * Action for expanding a playlist (adding more items to it)
	 */
	private final String ACTION_EXPAND = prefix() + "action.EXPAND";

	/**
	 * Action for saving a playlist
	 */
	private final String ACTION_SAVE = prefix() + "action.SAVE";

	/**
	 * Action for canceling a playlist operation
	 */
	private final String ACTION_CANCEL = prefix() + "action.CANCEL";

	/**
	 * Broadcast for confirming a playlist has been saved
	 */
	private final String BROADCAST_PLAYLIST_SAVED = prefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast for confirming a playlist has been loaded
	 */
	private final String BROADCAST_PLAYLIST_LOADED = prefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast for notifying a failure in loading a playlist
	 */
	private final String BROADCAST_PLAYLIST_NOT_LOADED = prefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast for confirming a playlist has been expanded
	 */
	private final String BROADCAST_PLAYLIST_EXPANDED = prefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast for notifying that a playlist operation has failed or has
	 * been cancelled
	 */
	private final String BROADCAST_ERROR = prefix() + "broadcast.ERROR";

	/**
	 * Extra for filename related to the broadcasts and the load, expand and
	 * save actions
	 */
	private static final String EXTRA_FILENAME =
			"quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME";

	/**
	 * Extra for the status of the playlist manager (e.g., is it currently
	 * loading)
	 */
	private static final String EXTRA_STATUS =
			"quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.STATUS";

	/**
	 * Extra for the max age of a playlist in milliseconds
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra for the playlist ID
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra for specifying the files of a playlist
	 */
	private static final String EXTRA_FILES_RES_ID =
			"quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra for specifying the titles of a playlist
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra for specifying the descriptions of a playlist
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for specifying the track types of a playlist
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra for instructing the service to save the playlist after expanding it
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default max age of a playlist (in milliseconds). Used when the load
	 * intent carries no max age.
	 */
	private static final long MAX_AGE_ONE_DAY_IN_MILLISECS = 86400000;

	/**
	 * Current status of the playlist that is being loaded, expanded, or saved
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses it on the worker thread. It is replaced on every load and every save.
	 */
	private volatile PlaylistLoader playlistLoader;

	/**
	 * Set only by an expand. Volatile for the same cross-thread reads as the loader.
	 */
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Whether any playlist operation has been cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * The playlist that is currently in use
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Constructor. Should not be called by the user.
	 */
	public Podcast35086_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		this("Podcast35086_PlaylistManager");
	}

	/** For a twin manager, whose worker thread carries its own name. */
	Podcast35086_PlaylistManager(@NonNull String name) {
		super(name);
	}

	/**
	 * Start this service to load a playlist without an age limit
	 *
	 * @param context  the context
	 * @param filename the filename to load the playlist from
	 */
	@NonNull
	static Intent createLoadIntent(@NonNull Context context, @NonNull String filename) {
		// A max age of 0 turns the age check off, because loadPlaylist checks age only when it is
		// above 0. An intent without this extra gets the one-day default instead.
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Podcast35086_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@NonNull
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Handle action loading a playlist in the background
	 */
	@Nullable
	private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this,
						filename);
				if (!playlistLoader.isCancelled() &&
						!playlistLoader.isFailed()) {
					long generationTime = playlistLoader.timestamp;
					long age = now - generationTime;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the status of the playlist manager
	 *
	 * @param contextWrapper the context wrapper in which to store the
	 *                       preferences
	 * @return the current status of the playlist manager
	 */
	@NonNull
	static PlaylistStatus getStatus(@NonNull ContextWrapper contextWrapper) {
		return getStatus(contextWrapper, FILENAME);
	}

	/** The status stored in the given preferences file (this manager's or a twin manager's). */
	@NonNull
	static PlaylistStatus getStatus(@NonNull ContextWrapper contextWrapper, @NonNull String prefsName) {
		// Reads the persisted status, so any component can query it without the service instance.
		// UNKNOWN is returned when nothing has been stored yet. valueOf throws
		// IllegalArgumentException if the stored text is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastPlaylistSaved(@Nullable String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(@Nullable String filename, @Nullable String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell which failure or cancel this was. A
		// null filename or ID is left out.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts the status of the playlist manager in the preferences file
	 *
	 * @param name   the name of the preference to store in the shared
	 *               preferences
	 * @param status the status of the playlist manager to store in the shared
	 *               preferences
	 */
	private void putStatus(@NonNull String name,
	                       @NonNull PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(prefsName(), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously. That is acceptable on the worker thread, and
				// getStatus sees the value as soon as this returns.
				editor.commit();
			}
		}
	}

	@Nullable
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(@Nullable Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This manager's action prefix, preferences file and playlist. A twin manager with its own
	 * (Podcast35085_PlaylistManager) overrides these four.
	 */
	String prefix() {
		return ACTION_PREFIX;
	}

	String prefsName() {
		return FILENAME;
	}

	Playlist current() {
		return currentPlaylist;
	}

	void setCurrent(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the current playlist to the given file name
	 *
	 * @param playlist the playlist to save
	 * @param filename the file name to save the playlist to
	 */
	private void savePlaylist(@Nullable Playlist playlist,
	                          @Nullable String filename) {
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and the error
		// broadcast. Success returns early, so the tail below runs only on failure.
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel that arrives during a save targets this
			// saving loader.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is kept in the field and in the preferences.
	 */
	private void setStatus(@NonNull PlaylistStatus status) {
		this.status = status;
		// Store in the preferences so this can be queried from anywhere
		putStatus(PREF_STATUS, this.status);
	}

	/**
	 * Determines whether a playlist is being expanded
	 *
	 * @param contextWrapper the context wrapper in which to retrieve the
	 *                       preferences
	 * @return whether a playlist is being expanded
	 */
	static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether a playlist is being loaded or expanded
	 *
	 * @param contextWrapper the context wrapper in which to retrieve the
	 *                       preferences
	 * @return whether a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether a playlist is being saved or expanded
	 *
	 * @param contextWrapper the context wrapper in which to retrieve the
	 *                       preferences
	 * @return whether a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is never marked cancelled. The loader is cancelled only while it is
		// opening or reading.
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null &&
				playlistLoader.isRunning()) {
			// Marks the loader as cancelled
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null &&
				(playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day default. An explicit 0 means no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY_IN_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading. Any cancel flag wins, even over a playlist that
					// loaded.
					if (cancelled ||
							(playlistLoader != null &&
							playlistLoader.isCancelled()) ||
							(playlistExpander != null &&
							playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							setCurrent(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here can be STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// This manager's playlist, read once: a twin manager keeps its own.
				final Playlist currentPlaylist = current();
				if (currentPlaylist != null) {
					final String playlistID = currentPlaylist.id;
					// Missing IDs default to 0. getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameAfterExpanding =
							intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null filename with the flag set
					// reaches savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filenameAfterExpanding) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the current playlist's ID and name.
							playlistExpander = new PlaylistBuilder(
									currentPlaylist.id,
									currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carry the state of the current playlist over to the expanded one
								PlaylistBuilder expander = playlistExpander;
								expander.currentIndex = currentPlaylist.currentIndex;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.currentPosition = currentPlaylist.currentPosition;
								expander.playbackOrder = currentPlaylist.playbackOrder;
								expander.episodeClassName = currentPlaylist.className;
								playlist = expander.withTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel of the expander wins over a playlist that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							setCurrent(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save sends its own saved or error broadcast and moves the status
							// on from EXPANDED.
							savePlaylist(playlist, filenameAfterExpanding);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(current(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called by the system every time a client explicitly starts the service by
	 * calling {@link Context#startService(Intent)}, providing the arguments it
	 * supplied and a unique integer token representing the start request.
	 *
	 * @param intent  The Intent supplied to {@link Context#startService(Intent)},
	 *                as given. This may be null if the service is being restarted after
	 *                its process has gone away, and it had previously returned anything
	 *                except {@link #START_STICKY_COMPATIBILITY}.
	 * @param flags   Additional data about this start request. Currently either
	 *                0, {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
	 * @param startId A unique integer representing this specific request to
	 *                start. Use with {@link #stopSelfResult(int)}.
	 * @return The return value indicates what semantics the system should
	 * use for the service's current started state. It may be one of the
	 * constants associated with the Service.START_CONTINUATION_MASK bits.
	 */
	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running on the worker. The cancel intent is still passed to super
		// and later handled as a no-op.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// Marks the loader as cancelled
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any expander that is still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
