package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio451252_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string starts with this prefix followed by "PlaylistManager.",
     * which is what getActionPrefix returns, so receivers can match on it.
     */
    private static final String ACTION_PREFIX = "quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.";

    /**
     * Extras use their own prefix and do not share the action prefix.
     */
    private static final String EXTRA_PREFIX = "quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.";

    // Sends a request to load a playlist from a file. Use in conjunction with FILENAME_EXTRA and
    //+ MAX_AGE_EXTRA.
    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";

    // Sends a request to expand the currently loaded playlist from resource arrays. Use in
    //+ conjunction with FILES_EXTRA, TITLES_EXTRA, DESCRIPTIONS_EXTRA and TRACK_TYPES_EXTRA.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";

    // Sends a request to save the current playlist to a file. Use in conjunction with FILENAME_EXTRA.
    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";

    // Cancels an operation in process.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    // The filename of the playlist file.
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";

    // The maximum age, in milliseconds, of a playlist that should be loaded from disk. Anything older
    //+ than this value is reported as stale.
    private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Resource ID of the string array of track files.
    private static final String FILES_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";

    // Resource ID of the string array of titles to apply to the tracks.
    private static final String TITLES_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";

    // Resource ID of the string array of descriptions to apply to the tracks.
    private static final String DESCRIPTIONS_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // Resource ID of the string array of track types to apply to the tracks.
    private static final String TRACK_TYPES_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // The ID of the current playlist.
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    // Whether to save the playlist after expanding it.
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // The current status of the PlaylistManager.
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    // Signals that an error of some kind has occurred. The STATUS_EXTRA specifies the exact
    //+ error. The FILENAME_EXTRA and PLAYLIST_ID_EXTRA are added when known.
    private static final String ACTION_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    // Signals that the current playlist has just been loaded from a file.
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Signals that, for whatever reason, an attempt to load a playlist from file failed. The old
    //+ playlist will still be in memory and available.
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Signals that the current playlist has just been expanded.
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Signals that the playlist has just been saved to a file.
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Current status values

    // anything/unknown
    private static final PlaylistStatus STATUS_UNKNOWN = PlaylistStatus.UNKNOWN;
    // load requested, load in process
    private static final PlaylistStatus STATUS_LOADING = PlaylistStatus.LOADING;
    // load cancelled
    private static final PlaylistStatus STATUS_CANCELLED_LOADING = PlaylistStatus.CANCELLED_LOADING;
    // file not found
    private static final PlaylistStatus STATUS_NOT_FOUND = PlaylistStatus.NOT_FOUND;
    // load error
    private static final PlaylistStatus STATUS_ERROR_LOADING = PlaylistStatus.ERROR_LOADING;
    // stale playlist
    private static final PlaylistStatus STATUS_STALE = PlaylistStatus.STALE;
    // playlist loaded successfully and within its maximum age
    private static final PlaylistStatus STATUS_FRESH = PlaylistStatus.FRESH;

    // expand requested, expanding in process
    private static final PlaylistStatus STATUS_EXPANDING = PlaylistStatus.EXPANDING;
    // expand cancelled
    private static final PlaylistStatus STATUS_CANCELLED_EXPANDING = PlaylistStatus.CANCELLED_EXPANDING;
    // expand error
    private static final PlaylistStatus STATUS_ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
    // just expanded successfully
    private static final PlaylistStatus STATUS_EXPANDED = PlaylistStatus.EXPANDED;

    // save request, saving in process
    private static final PlaylistStatus STATUS_SAVING = PlaylistStatus.SAVING;
    // save error
    private static final PlaylistStatus STATUS_ERROR_SAVING = PlaylistStatus.ERROR_SAVING;
    // just saved successfully
    private static final PlaylistStatus STATUS_SAVED = PlaylistStatus.SAVED;

    // Local stuff
    private static final String PLAYLIST_PREFS = ACTION_PREFIX + "PlaylistManager";
    /**
     * This key under PLAYLIST_PREFS holds the enum name written by setStatus and parsed by
     * readStatus.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * This is static so the playlist outlives the service instance, which IntentService stops once
     * its queue is empty. It is written on the worker thread and read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile PlaylistStatus status = STATUS_UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing shown clears it. Every later LOAD or EXPAND handled
     * by the same instance therefore takes its cancellation branch.
     */
    private volatile boolean cancelRequested = false;
    private LocalBroadcastManager broadcastManager;

    /**
     * Default, empty ctor for service.
     */
    public Audio451252_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio451252_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent it = new Intent(ACTION_LOAD, null, context, Audio451252_PlaylistManager.class);
        it.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
        // extra gets one day instead.
        it.putExtra(MAX_AGE_EXTRA, 0L);
        return it;
    }

    public static String getActionPrefix() {
        // This returns the shared start of all action strings, for example to filter broadcasts by
        // prefix.
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * Rebuild the playlist from disk.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        // Assigning the field lets a cancel arriving on the main thread reach this loader while it
        // runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) return playlist;
        PlaylistStatus status;
        try {
            // Age is measured from when loading starts, not when it finishes.
            long timestamp = System.currentTimeMillis();

            // load
            loader.load(this, fileName);
            // A cancelled or failed load returns null. A failure sets ERROR_LOADING below; the
            // caller tells cancellation apart through loader.isCancelled.
            if (!loader.isCancelled() && !loader.isFailed()) {

                // build playlist
                long age = timestamp - loader.timestamp;
                // A negative age means the file's timestamp is later than now, and that is also
                // treated as stale. For example, with maxAge 86400000 and age 90000000, the result
                // is STALE and null, so the caller broadcasts NOT_LOADED.
                if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                    setStatus(STATUS_STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(STATUS_FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.isFailed()) {
                setStatus(STATUS_ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException fnfe) {
            status = STATUS_NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            status = STATUS_ERROR_LOADING;
        }
        setStatus(status);
        return playlist;
    }

    /**
     * Read the current status from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = STATUS_UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, STATUS_UNKNOWN.name()));
        return status;
    }

    /**
     * Broadcast that the playlist has been saved.
     */
    private void sendPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Broadcast an error together with the current status.
     */
    private void sendError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the field's current value, so callers must call setStatus before sendError.
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) errorIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null) errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Record a status value in SharedPreferences.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so readStatus from another thread sees the new status as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Overwrites the static reference to a playlist so that the app can make immediate use of it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the given playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // valid input?
        if (playlist != null && filename != null && !"".equals(filename)) {

            // save
            setStatus(STATUS_SAVING);
            // This replaces any earlier loader. A cancel during the save targets this object, but
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // all is well
                setStatus(STATUS_SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // problem
        setStatus(STATUS_ERROR_SAVING);
        // This covers a null playlist, a null or empty filename, and an IOException. The filename
        // is sent as given and may be null.
        sendError(filename, null);
    }

    /**
     * Set the status of this thread and persist it to SharedPreferences.
     */
    private void setStatus(PlaylistStatus status) {

        // set
        this.status = status;

        // write to shared prefs
        putStatus(PLAYLIST_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether the stored status is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == STATUS_EXPANDING;
    }

    /**
     * Whether the stored status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == STATUS_LOADING || status == STATUS_EXPANDING;
    }

    /**
     * Whether the stored status is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == STATUS_SAVING || status == STATUS_EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get a reference to the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // stop work still in progress
        if (status != STATUS_SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            // A builder that is done is cancelled too, so an EXPAND still on the worker thread takes
            // its cancellation branch.
            if (expander.isRunning() || expander.isDone()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // update status
                setStatus(STATUS_LOADING);

                // grab extras; the maximum age defaults to one day
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default is one day in milliseconds, 24 × 60 × 60 × 1000.
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);

                // error?
                if (filename == null || "".equals(filename)) {

                    // signal problem
                    setStatus(STATUS_ERROR_LOADING);
                    // The status must be set before sendError, which copies it into the broadcast.
                    sendError(filename, null);
                } else {

                    // load a playlist from disk if its age permits
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // thread was cancelled
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        // signal
                        setStatus(STATUS_CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    // nothing loaded
                    else if (playlist == null) {

                        // signal
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status set inside loadPlaylist, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    // loaded successfully
                    else if (playlist != null) {

                        // broadcast
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // make it available to main thread
                        currentPlaylist = playlist;

                        // send extras
                        loadedIntent.putExtra(FILENAME_EXTRA, filename);
                        loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // update status
                setStatus(STATUS_EXPANDING);

                // grab current playlist
                Playlist oldPlaylist = currentPlaylist;
                // EXPAND expands the in-memory playlist only, so nothing can happen before a LOAD
                // has succeeded.
                if (oldPlaylist == null) {

                    // nothing to expand
                    setStatus(STATUS_ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                Playlist newPlaylist = null;
                Resources resources = null;
                boolean saveAfterExpanding = false;

                // grab extras
                int filesResId = intent.getIntExtra(FILES_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename passes this test, so saving can be requested with no filename.
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                // expand list of track URIs?
                if (cancelRequested) {

                    // signal
                    setStatus(STATUS_CANCELLED_EXPANDING);
                    // The flag is checked before building, so a cancel that arrived earlier skips
                    // the resource reads.
                    sendError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null && (resources = this.getResources()) != null) {

                    // build new playlist based on old one
                    expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // preserve flags, etc.
                        expander.folder = oldPlaylist.folder;
                        expander.sortOrder = oldPlaylist.sortOrder;
                        expander.owner = oldPlaylist.owner;
                        expander.flags = oldPlaylist.flags;
                        newPlaylist = expander.withTracks(filenames, titles, descriptions, trackTypes).build();
                    }
                }

                // thread was cancelled
                if (expander != null && expander.isCancelled()) {

                    // signal
                    setStatus(STATUS_CANCELLED_EXPANDING);
                    sendError(null, oldPlaylistId);
                }
                // new playlist created
                else if (newPlaylist != null) {

                    // record success
                    setStatus(STATUS_EXPANDED);

                    // notify AudioService
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // broadcast
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // update static accessor and send extras
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // save to disk?
                    if (saveAfterExpanding) {

                        // delegate to a local method
                        savePlaylist(newPlaylist, filename);
                    }
                } else {

                    // signal error
                    setStatus(STATUS_ERROR_EXPANDING);
                    sendError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // grab new playlist and filename
                setStatus(STATUS_SAVING);
                // SAVE always writes whatever currentPlaylist holds at this moment, which may be
                // null.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);

                // delegate to a local method
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Handles cancel requests immediately, before they reach the handler thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // cancel now?
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled on the main thread, because queued intents would wait behind the
            // running one.
            if (ACTION_CANCEL.equals(action)) {

                // note the receipt of this intent
                cancelRequested = true;
                if (loader != null) {
                    // Setting the state directly is how the worker's isCancelled check sees the
                    // cancel.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // short-circuit!
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent has no CANCEL branch, so it is
        // dropped there.
        return super.onStartCommand(intent, flags, startId);
    }
}
