/*
 * Shows a podcast track list in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The list is either built at once from
 * string-array resources, or, when Playlist.isExpandable says so, obtained from the
 * Podcast35085_PlaylistManager service, which loads a saved JSON file or expands the resources and
 * replies through local broadcasts. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them, so the service and receiver fields
 * are set only between those two calls. A CacheSyncTask keeps each track's cache state in step
 * with the files on disk and the service's current track. Row context menus and the options menu
 * map group and item ids to play, download, share, track-info and ringtone actions, and ringtone
 * actions pass through permission dialogs first.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast35085 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener {

    // Parent checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True while the track info dialog (id 2) should be visible. It is set once info is ready,
     * cleared by the dialog's OK or cancel, and saved across rotation so onCreate can pick a
     * playlist age limit of 0.
     */
    boolean showingTrackInfo;

    private AudioCacheApi cacheApi;

    /**
     * Gates the download entries in onRowContextMenu. CacheSyncTask does not read this field; it
     * declares its own local of the same name, filled from ConnectivityChecker.
     */
    private static boolean cacheEnabled;
    /**
     * The list this activity shows. It can be null until the playlist manager replies for an
     * expandable list, and it may be replaced by the audio service's copy when the service
     * connects, or by the manager's list when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it from AppInfo, and the
     * share paths use it for their fallback text.
     */
    int appNameId = -1;
    /**
     * Holds the last swatch color that was not -1.
     */
    private int toolbarColor;

    /**
     * Lowercasing "Podcast" and adding the suffix yields "podcast_event".
     */
    private static String _eventName()
    {
	return "Podcast"
	    .toLowerCase()
	    + "_event";
    }

    /**
     * Builds an explicit PLAY intent for AudioService with track index, player type 2, the
     * manager's action prefix, the playlist id when a playlist is given and the title when it is
     * non-empty. It also carries a PendingIntent around the manager's load intent for
     * Podcast35085_playlist.json, so whoever receives the play intent gets a way to start that
     * load.
     */
    private static Intent createPlayIntent(Context context,
					   Playlist playlist,
					   int itemPosition,
					   String itemTitle)
    {
	Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PLAY",
				   null,
				   context,
				   AudioService.class);
	intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", itemPosition);
	intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
	// A null playlist leaves the PLAYLIST_ID extra out altogether, rather than storing a null id.
	if (playlist != null) intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYLIST_ID", playlist.id);
	intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYLIST_MANAGER_PREFIX", Podcast35085_PlaylistManager.getActionPrefix());
	// Null and empty titles are treated alike: the TITLE extra is left out for both.
	if (itemTitle != null && !itemTitle.isEmpty()) intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TITLE", itemTitle);
	Intent pmIntent = Podcast35085_PlaylistManager.createLoadIntent(context,
								       "Podcast35085_playlist.json");
	// Every PendingIntent here gets a fresh request code from IdGenerator.nextId(). With flags 0, an
	// existing PendingIntent with the same request code and an equal intent would be reused with
	// its old extras, and this load request would be lost.
	intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context,
						 IdGenerator.nextId(),
						 pmIntent,
						 0)); // no flags
	return intent;
    }

    /**
     * The caller supplies the request code for the outer PendingIntent; createPlayIntent takes a
     * second, separate id from IdGenerator for the inner load PendingIntent, so each call uses two
     * ids. The download-and-play menu action passes a fresh id here.
     */
    static PendingIntent createPlayPendingIntent(Context context,
						 Playlist playlist,
						 int itemPosition,
						 String itemTitle,
						 int requestCode)
    {
	// Pending intent that plays the selected track, e.g. once it has been downloaded
	Intent intent = createPlayIntent(context,
					 playlist,
					 itemPosition,
					 itemTitle);
	return PendingIntent.getService(context,
					requestCode,
					intent,
					0); // no flags
    }

    /**
     * The track info fetch in flight, if any. It is cleared when the result arrives, when opening
     * an asset fails, or when the progress dialog is cancelled, which also cancels the task.
     */
    TrackInfoTask currentTask;

    /**
     * Builds share text from a track: the title, then a parenthesized list of whichever of artist,
     * album and release date are non-empty, then the uri. For example title "Ep", artist "A",
     * album "B", no date and uri "ep.mp3" give "Ep (A, B) ep.mp3". The text is always passed
     * through the listening_to format string, also when the item is null and the text is empty.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String file = item.uri;
                String releaseDate = item.date;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addAlbum = album != null && album.length() > 0;
                boolean addReleaseDate = releaseDate != null && releaseDate.length() > 0;
                // Only present fields appear, joined by ", " in the fixed order artist, album,
                // date, so album and date alone give "Ep (B, <date>)" and a date alone gives "Ep
                // (<date>)".
                if (addArtist || addAlbum || addReleaseDate) {
                    title += " (";
                    if (addArtist) {
                        title += artist;
                        if (addAlbum) {
                            title += ", " + album;
                        }
                        if (addReleaseDate) {
                            // The release date string is parsed and then formatted by DateUtils as
                            // a short date in the device's locale with abbreviated names, so the
                            // shared text does not echo the raw feed value.
                            Date date = DateParser.parse(releaseDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (addAlbum) {
                        title += album;
                        if (addReleaseDate) {
                            Date date = DateParser.parse(releaseDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (addReleaseDate) {
                        Date date = DateParser.parse(releaseDate);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                shareText = title + file;
            } else {
                // Without a title, the uri alone is shared. If both are empty, shareText stays "".
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The format string from resources decides how the built text is embedded; the result here
        // is never empty, even for a null item.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * True when the track resources need the playlist manager to build the list. It selects the
     * load-or-expand path in onCreate, the save in onStop, the reload in onRestart, and is kept in
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service connects or the adapter is set up, and
     * either path clears it. onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    // Recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Action bar
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner is wanted but the refresh menu item did not exist yet.
     * startProgress sets it in that case and onCreateOptionsMenu replays it once the item is
     * found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists and is
     * kept in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index parked while a
     * permission dialog or settings screen is open. -1 in either means nothing pending, and every
     * outcome of the dialogs resets both.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    /**
     * Stores the pending action, then checks WRITE_EXTERNAL_STORAGE. If it is granted,
     * setAsRingtone runs at once with the type mapped from the group. If not, the permission is
     * requested with the group as the request code, so onRequestPermissionsResult can map codes 1
     * to 3 back to a type; when the platform asks for a rationale, a dialog is shown first and
     * only its OK button sends the request.
     */
    private void requestPermissionThenSet(final int group,
                                          final int id) {
        pendingGroup = group;
        pendingItemId = id;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously.
                // Don't block this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast35085.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                };
                showDialogWithListeners(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        group);
            }
        } else {
            // Groups other than 1 to 3 do nothing here, but the pending values are still cleared
            // below.
            switch (group) {
                case 1:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    // Other member variables
    private AudioService audioService;
    /**
     * Bound becomes true only in onServiceConnected, while BindRequested is set as soon as
     * bindService is called; onStart checks both so a bind still in progress is not repeated, and
     * onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * These flags gate context-menu groups 1 to 3 in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled gates the row share entry and group 4; showShareAction decides whether the
     * options menu keeps the share action.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Asks the playlist manager to load Podcast35085_playlist.json under the given age limit; the
     * manager decides what the limit means. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the list from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast35085_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME",
                "Podcast35085_playlist.json");
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which switches on the button id, so each caller decides
     * what OK and Cancel do; dismissing with back or a touch outside goes to the cancel listener
     * instead.
     */
    private void showDialogWithListeners(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Track info
    private View infoView;
    /**
     * Scroll offset of the track info text, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog; it is reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * Text for the track info dialog sections. applyTrackInfo fills them, onPrepareDialog paints
     * them, and they are saved and restored so the dialog can be repainted after a rotation
     * without fetching again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The track whose info is being fetched. It is saved as "GettingTrackInfo", so after a
     * rotation during a fetch onCreate knows to accept a playlist of any age.
     */
    AudioItem pendingAudioItem;
    /**
     * Uri of the last live stream that returned no metadata; isNewHtml rejects this uri so the
     * same source is not queried again. Declared volatile and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler: close the
     * progress dialog (id 3), fill the info fields, reset the scroll and show the info dialog (id
     * 2). The managed dialog calls must run on the main thread.
     */
    private void onTrackInfoReady(final AudioItem item, final StreamMetadata metadata) {
        // The dialog must be shown on the UI thread
        currentTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set while the cache service is bound, and nulled in onStop after the cache state has been
     * handed to AudioCacheService.requestSave.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Local broadcasts keep the service messages within this app's process; the four receivers
     * below are registered with it in onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The most recent sync task; onStop cancels it, and each startCacheSync call replaces it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track to start playing automatically
    private int autoPlayTrack = -1;

    // Toast for making announcements
    private Toast toast = null;

    /**
     * Cached lookup of the title view; onStop and playTrackAt reset it so setStatusText looks it
     * up again.
     */
    private TextView trackTitleText;

    /**
     * The mode setRepeatMode saved, OFF when none is saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // name; the default OFF name covers a missing key.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(
                "quran.tilawatequran.azkarsabahsaadelghamidi.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Pushes the mode to the service and to the local playlist so the menu reflects it right away,
     * then stores it under REPEAT_MODE, where getSavedRepeatMode reads it when a loaded or
     * expanded playlist arrives. The menu items pass a null message and show no toast, while the
     * repeat indicator passes text to announce.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            // Set this so right away so it will appear in the menu correctly
            playlist.repeatMode = mode;
        }
        // Save the setting for next time
        SharedPreferences prefs = getSharedPreferences("quran.tilawatequran.azkarsabahsaadelghamidi.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                // commit writes synchronously, so the value is on disk before a playlist broadcast
                // can read it back.
                editor.commit();
            }
        }
        // Make an announcement
        if (message != null && message.length() > 0
                && message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // State for playing
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    private int flagsOne = -536870913;
    private int flagsTwo = -536870913;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35085_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 is ignored, so toolbarColor keeps its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Android event handlers

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is in place after super.onCreate, so the recycler view can be found next;
        // setContentView below picks audio_main.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35085_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager since the cards are vertically scrollable
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        // Restore some state
        boolean gettingTrack = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState, or the bad
            // stream would be queried again after rotation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingTrack = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring through setStatusText also repaints the title line with the last error
            // text.
            statusMessage = savedInstanceState.getString("StatusText");
            if (statusMessage != null) {
                setStatusText(statusMessage);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine whether to go to a specific track number at startup
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Check to see whether the playlist manager is loading or expanding.  If not, the
        // playlist is either loaded/expanded or built from the static resources.
        if (!Podcast35085_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast35085_track_types,
                    R.array.Podcast35085_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If the track info dialog is shown after a rotation, accept a playlist of any age,
                // otherwise accept one saved less than 24 hours ago.
                long maxPlaylistAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrack) {
                    maxPlaylistAgeMillisecs = 0;
                }
                loadPlaylist(maxPlaylistAgeMillisecs);
            } else {
                // Builds the static list in one step from four parallel string arrays, and sets up
                // the adapter right away, since no broadcast will follow for this path.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast35085/podcast_playlist_1";
                Playlist.PlaylistBuilder pb = builder.withTracks(this,
                        R.array.Podcast35085_track_files,
                        R.array.Podcast35085_track_titles,
                        R.array.Podcast35085_track_descriptions,
                        R.array.Podcast35085_track_types);
                pb.source = Playlist.PlaylistSource.MANUAL;
                // On a fresh create both playlist and audioService are still null, so
                // getPlaybackOrder yields SEQUENTIAL here.
                pb.playbackOrder = getPlaybackOrder();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.episodeClassName = "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085_Episode";
                playlist = pb.build();
                setupAdapter();
            }
        } else {
            // Do this only if activity not restored
            if (savedInstanceState == null) {
                // After a restore, playlistExpandable and needRefreshAction came from the bundle,
                // so they are only recomputed on a fresh create.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast35085_track_types,
                        R.array.Podcast35085_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the playlist manager is expanding the playlist, start the refresh spinner
            if (Podcast35085_PlaylistManager.isExpanding(this)) {
                // The refresh menu may not exist yet; startProgress then records the request for
                // onCreateOptionsMenu.
                startProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // See what our rotation is
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            screenRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart in progress; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here mirror the ones onCreate reads back, and must stay in step with
        // them.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog is showing and its scroll view is
        // found; otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View sv = infoView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusMessage);
    }

    // Audio service support
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // If the binder's reference yields nothing, the null check on audioService below skips
            // the playlist work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            // Set our playlist if we have one and none was set before
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // We have a playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Don't lose playlist data, keep the service's copy
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist, use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheSync();

                // An explicit track from the intent takes priority over autoplaying the first
                // track; both flags are cleared so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    // Go to the track and start playing it
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The "go to current track" item depends on the service's playlist, so the menu is
            // rebuilt now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    // Cache service support
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast35085_cache.dat");

            // The service is marked active only when it is playing this activity's list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Set cache service for recycler view, if we have a recycler view
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(audioCacheService);
            }
            // Sync runs after each of the two connections, because the pass over track states
            // needs the cache service and refines it when the audio service is present.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheApi = null;
            // Clear cache service for recycler view, if we have a recycler view
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    // Local broadcast receiver for the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop, and the position update is then dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Local broadcast receiver for the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast35085.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
                // Only the two files set up in the cache connection count, so loads triggered for
                // other playlists' cache files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast35085_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast35085.this,
                            message, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    // Local broadcast receiver for the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's list: the saved repeat mode and the current order
     * are applied, the list is synced with the service, the adapter is updated, and the list goes
     * to the service if it was playing ours or nothing. LOADED also saves the list; EXPANDED stops
     * the spinner. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                Intent intent)
        {
            String action = intent.getAction();
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    // The service plays our playlist if it has none or the same one
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Computed before the playlist is replaced, so isSameAs compares against the
                    // old list. A service with no list at all counts as playing ours, so it gets
                    // the new list.
                    playing = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
                }
                // Repeat mode is read back from the REPEAT_MODE preference that setRepeatMode
                // writes.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                // Still reads the old list's order, since the field has not been replaced yet;
                // with no list it falls back to the service's order, then SEQUENTIAL.
                Playlist.PlaybackOrder savedPlaybackOrder = getPlaybackOrder();

                // getCurrentPlaylist hands over the playlist that the manager loaded. A null
                // result leaves the current list, adapter and menu as they are.
                Playlist promotable = Podcast35085_PlaylistManager.getCurrentPlaylist();
                if (promotable != null) {
                    playlist = promotable;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaybackOrder;
                    syncPlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (playing) {
                        // playing can only be true inside the non-null audioService branch above,
                        // so audioService is not null here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    // The service plays our playlist if it has none or the same one
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playing = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder savedPlaybackOrder = getPlaybackOrder();

                Playlist promotable = Podcast35085_PlaylistManager.getCurrentPlaylist();
                if (promotable != null) {
                    playlist = promotable;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaybackOrder;
                    syncPlaylist(playlist);
                    setupAdapter();
                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding through SAVE_AFTER_EXPANDING.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopProgress();
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException on a status string that is not
                    // a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Binds both services and registers the four local receivers; each step is skipped when
        // already done, and onStop undoes them all.
        super.onStart();

        // Restore the playback mode
        playbackMode = PodcastPreferences.getPlayMode(this);

        // Connect to the audio playback service
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent audioIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
            // The audio service is only bound, not started, so it is created on demand through
            // BIND_AUTO_CREATE with player type 2 in the intent.
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds; the application context is used so the service is not tied to this
            // activity.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Already bound: the current and merged cache files are set again, as in
            // onServiceConnected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast35085_cache.dat");
        }

        // Register the broadcast receiver for the cache service
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DELETED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Register the broadcast receiver for the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.STATE_CHANGED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.POSITION_CHANGED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.TRACK_CHANGED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the broadcast receiver for the set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register the broadcast receiver for the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The dialogs are kept between shows, so each show refills them here: id 2 repaints the
        // info text and id 3 starts the fetch.
        super.onPrepareDialog(id, dialog);

        // Track info dialog
        if (id == 2) {
            // The layout is repainted only while the info is meant to be visible; when
            // showingTrackInfo is false the old text is left as it was.
            if (showingTrackInfo) {
                if (infoView != null) {
                    // Title
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, shoutcast, description) has a heading, a
                    // divider line and a text view, all shown when its text is non-empty and all
                    // GONE otherwise, so empty sections take no space.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The post delays scrollTo until after the layout pass for the new
                                // text, so the saved offset is not cut to the size the view had
                                // before.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Progress dialog: fetch the track information
            final AudioItem item = pendingAudioItem;
            // A live stream is queried only when its uri differs from lastBadHtml; otherwise the
            // dialog opens at once with the track's own title and description and no stream data.
            if (item != null) {
                if (item.type.isLive()) {
                    String html = item.uri;
                    if (isNewHtml(html)) {
                        // Save a reference to the item we're getting track information for
                        pendingAudioItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onComplete(StreamMetadata metadata) {
                                // Identity comparison: only the shared instance returned by
                                // StreamMetadata.empty() counts as having no data.
                                if (metadata != null && metadata != StreamMetadata.empty()) {
                                    onTrackInfoReady(item, metadata);
                                } else {
                                    // Don't query this source again
                                    lastBadHtml = item.uri;
                                    onTrackInfoReady(item, StreamMetadata.empty());
                                }
                            }
                        };
                        StreamFetchTask task = new StreamFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[]{html});
                    } else {
                        onTrackInfoReady(item, StreamMetadata.empty());
                    }
                } else {
                    pendingAudioItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onComplete(StreamMetadata metadata) {
                            onTrackInfoReady(item, metadata != null ? metadata : StreamMetadata.empty());
                        }
                    };
                    // Assets are read through a file descriptor from the app's assets, while other
                    // tracks are fetched by uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        currentTask = task;
                        try {
                            String assetUri = item.uri;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                // For example folder "audio" and uri "ep1.mp3" open
                                // "audio/ep1.mp3"; an empty or null folder leaves the uri as it
                                // is.
                                assetUri = audioFolder + "/" + assetUri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetUri);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        applyTrackInfo(item, StreamMetadata.empty());
                                        infoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is closed and the info flag cleared,
                // so nothing reopens after rotation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * With real metadata the title gets the now-playing line after a blank line, so title "Ep" and
     * now-playing "Song" give "Ep", an empty line, then "Song"; the shoutcast text joins five
     * resource strings (status, current and unique listeners, peak, maximum, bitrate) with line
     * separators. Artist, album and year are always blanked, so onPrepareDialog hides their
     * sections.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String ls = System.getProperty("line.separator");
            infoTitle = metadata.getNowPlaying().length() > 0 ? item.title + ls + ls + metadata.getNowPlaying() : item.title;
            infoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + ls +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + ls +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + ls +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            infoTitle = item.title;
            infoShoutcast ="";
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
	// Managed dialogs are built once per id and reused until removeDialog drops them, after which
	// the next showDialog builds a new one.
	Dialog dialog = null;

	switch(id) {
            // Track info dialog
        case 2:
            {
                // infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // Progress dialog
        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, with interruption, and
                // drops the dialog, so the next request builds a new one and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

	default:
            dialog = super.onCreateDialog(id);
	    break;
	}
	return dialog;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Last text shown in the title line, kept in the saved state.
     */
    private String statusMessage;
    // Handler for delayed operations
    private final Handler handler = new Handler();

    /**
     * True only when both the service and a local list exist and the service's list isSameAs ours;
     * the transport buttons and the audio receiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                     && playlist != null
                     && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isNewHtml(String html) {
        // A null uri is never new, so it is never queried.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks setting
        // a ringtone in setAsRingtone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Puts a fresh, trackless playlist with the same id as the static list into the manager's
     * shared slot before sending EXPAND with the four resource array ids, so the manager finds it
     * when handling the intent. The request also names the JSON file and asks for a save
     * afterwards; the reply is a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        // Send an explicit intent to expand this playlist
        Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast35085_PlaylistManager.class);
        // Store a new playlist in the state so the playlist manager can expand it
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = "Podcast35085/podcast_playlist_1";
        b.source = Playlist.PlaylistSource.MANUAL;
        b.playbackOrder = getPlaybackOrder();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.episodeClassName = "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085_Episode";
        Podcast35085_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast35085_track_files);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast35085_track_titles);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast35085_track_descriptions);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast35085_track_types);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME",
                "Podcast35085_playlist.json");
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startProgress();
    }

    private void restoreScroll() {
        // Reads the row index written by savePrefs; with none saved the list starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    private void savePrefs() {
        if (layoutManager != null) {

            // -1 means no row is fully visible, for example a single row taller than the screen,
            // and is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) { pos = 0; }

            // getPreferences is a preferences file private to this activity, separate from the one
            // holding REPEAT_MODE.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Write data
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    // Store play state
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // Commit
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the scroll row and play state even when the activity is not
        // stopped cleanly later.
        savePrefs();
        retainingInstance = false;
    }

    private boolean canWriteSettings() {
        // Before API 23 apps need no runtime grant to write system settings, so this is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // 50 is the request code used by requestWriteSettingsThenSet. The result code is ignored,
        // because the settings screen gives no useful one; canWrite is checked again instead, and
        // a granted right continues to the storage permission step.
        if (reqCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingItemId != -1) {
                    requestPermissionThenSet(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists need work on restart: an EXPANDED status starts a new expansion
        // and skips the load, while SAVED reloads under a one-day limit; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast35085_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // The order matters: save the list, cancel sync, unbind audio, hand the cache state to
        // requestSave while audioCacheService is still set, unbind the cache, unregister
        // receivers, then drop the view references.
        super.onStop();

        // Save the playlist if it was loaded or expanded and isn't saved yet
        if (playlistExpandable) {
            // An expandable list is saved on stop, unless the manager is saving or expanding it,
            // so it can be reloaded next time.
            if (!Podcast35085_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel cache sync task if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio playback service
        if (audioServiceBound || audioServiceBindRequested) {
            // Unbinding also applies when the bind was only requested: bindService has already
            // registered the connection even before onServiceConnected ran.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // Clear cache service for recycler view, if we have a recycler view
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }
        // Must run before the field is nulled below, which is why it comes ahead of the unbind.
        AudioCacheService.requestSave(Podcast35085.this, audioCacheService);

        // Disconnect from the cache service
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);

            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleText = null;

        seekBar = null;
        stopProgress();
    }

    /**
     * The list is passed through the manager's shared slot, since the intent carries only the
     * filename; it must be set before startService so the manager writes this list to
     * Podcast35085_playlist.json.
     */
    private void savePlaylist() {
        // Send an explicit intent to store the playlist
        Intent saveIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast35085_PlaylistManager.class);
        saveIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME",
                "Podcast35085_playlist.json");
        // Hand the playlist to the playlist manager
        Podcast35085_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Context menu item selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indexes, because onRowContextMenu adds each entry with the row
        // position as its id; the group id picks the action. Group 6 opens the info fetch, and
        // groups not handled below go to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                switch (group) {
                    case 1: // set as ringtone
                        if (canSetRingtone) {
                            // With the write-settings right already held, the flow goes straight
                            // to the storage permission; otherwise the settings screen comes first
                            // and onActivityResult resumes it.
                            if (canWriteSettings()) {
                                requestPermissionThenSet(1, id);
                            } else {
                                requestWriteSettingsThenSet(1, id);
                            }
                        }
                        break;
                    case 2: // set as notification sound
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                requestPermissionThenSet(2, id);
                            } else {
                                requestWriteSettingsThenSet(2, id);
                            }
                        }
                        break;
                    case 3: // set as alarm sound
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                requestPermissionThenSet(3, id);
                            } else {
                                requestWriteSettingsThenSet(3, id);
                            }
                        }
                        break;
                    case 4: // share
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                // getItem is given the row index from the menu item, so a list
                                // replaced while the menu was open can yield another track or
                                // null; null gets an error toast.
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String text = buildShareText(audioItem);
                                    // Falls back to the listening_to string with the app name
                                    // when the share text comes out empty.
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                AppInfo.getName(this, appNameId));
                                    }
                                    // Create an intent to send the text to a recipient
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    // Only remote, non-live tracks are downloaded. A bound cache service gets the
                    // download directly along with the autoplay PendingIntent; otherwise a
                    // DOWNLOAD intent with the uri, AUTOPLAY true and the same PendingIntent
                    // starts the service.
                    case 11: // download and play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isRemote()
                                    && !audioItem.type.isLive()) {
                                int requestCode = IdGenerator.nextId();
                                PendingIntent autoplayIntent =
                                        createPlayPendingIntent(this,
                                                playlist,
                                                id,
                                                audioItem.title,
                                                requestCode);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadWithOptions(audioItem.uri,
                                                false, true,
                                                autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    _eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Same eligibility as download-and-play, but AUTOPLAY is false and no
                    // PendingIntent is attached.
                    case 12: // download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isRemote()
                                    && !audioItem.type.isLive()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    case 13: // cancel download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selectedAudioItem = playlist.getItem(id);
                            if (selectedAudioItem != null) {
                                audioCacheService.cancelDownload(selectedAudioItem.uri);
                            }
                        }
                        break;
                    // Stream and play take the same path; playTrackAt decides what the service
                    // does with the track.
                    case 14: // stream
                    case 15: // play
                        playTrackAt(id);
                        _eventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist, and the service is marked active with player type 2 first.
                    case 16: // pause
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    case 17: // stop
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    // For the current track the service seeks to 0 and the saved progress is
                    // cleared; for another track only the saved progress is cleared, and only with
                    // a bound cache service. Rows are repainted when either happened.
                    case 18: // rewind
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(id), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletion goes through the bound service when there is one, otherwise through
                    // a DELETE intent naming the uri.
                    case 19: // delete download
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    deleteIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // View track info
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(3);
                }
            }
            // Returns true for every handled group, even when a guard inside skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Parks the action, then explains why the system write-settings right is needed. OK opens the
     * app's entry in the manage-write-settings screen with request code 50, which onActivityResult
     * handles; Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettingsThenSet(final int group, final int id) {
        pendingGroup = group;
        pendingItemId = id;
        // Write settings aren't granted by the system
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri targets this app's own entry in the settings screen.
                        intent.setData(Uri.parse("package:quran.tilawatequran.azkarsabahsaadelghamidi"));
                        Podcast35085.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        };
        showDialogWithListeners(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the context groups passed by requestPermissionThenSet; the
        // track comes from pendingItemId, since the result does not carry it.
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset for next time
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Tracks which visibility the next blink tick applies to the time text.
     */
    private boolean blinkOn = false;

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private TextView timeCurrentText;
    private SeekBar seekBar;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * With the refresh item present, its action view becomes a spinner; otherwise
     * progressWhenReady records the request. For example, an expansion started in onCreate, before
     * the menu exists, leaves progressWhenReady true, and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startProgress() {
        boolean showIt = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
            showIt = false;
        }
        progressWhenReady = showIt;
    }

    /**
     * Clearing the action view brings back the plain refresh icon.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share and refresh entries are inflated every time and removed when not wanted, so
        // the menu resource must keep both ids.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // set up the icon for the share menu option
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        //Don't take up room in the action bar if we can't do this
        if (needRefreshAction) {
            // The item is kept so startProgress and stopProgress can swap its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument overload belongs to AndromoActivity.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show "go to current track" only while this playlist has a current track in the service
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlayingNow = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlaylistPlayingNow && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // Opens the episode screen at the current index, with the list handed over through the
            // manager's shared slot; without a current track a toast explains that and the item
            // still counts as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean rightPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (rightPlaylist && index != -1) {
                        intent = new Intent(this, Podcast35085_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast35085_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG)
                            .show();
                    handled = true;
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first, so it can be restored after the expanded list
                // arrives.
                savePrefs();
                expandPlaylist();
                _eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // The menu items pass no message, so changing the repeat mode here shows no
                    // toast.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                // The text reflects what is now playing if the audio service has a current track
                String shareText = "";
                // With a current track in the service, the share text is its now-playing text
                // (unless it is the no_track text) followed by the item's uri; otherwise it comes
                // from buildShareText for the playlist's current item. If the text is still empty,
                // the app name is shared instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    // Append the file path, if we have one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameId));
                }
                // Create an intent to send the text to a recipient
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Only the order field of this activity's playlist object is set here.
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    handled = true;
                }
                break;
            }

            // The stop intent goes to the service's own class; without a bound service nothing is
            // sent, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Create context menu
    @Override
    public void onRowContextMenu(ContextMenu menu, int itemPosition) {
        // Builds the entries for one row; each entry's item id is the row position. Playback and
        // download entries need a bound cache service, and share depends only on shareEnabled.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote tracks that are not local and not cached get the download and stream
                // entries; local or cached tracks get play, pause, stop, rewind and delete.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isCached(item.uri)) {
                    if (cacheEnabled) {
                        // Offer a download unless the track is queued, downloading, downloaded or playing
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getItemStatus(item.uri);
                            // Downloading is offered unless the track is queued, downloading,
                            // downloaded or playing.
                            canDownload = status != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            // While a track streams, download-and-play is hidden but a plain
                            // download is still offered.
                            if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11,
                                        itemPosition,
                                        Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                    itemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a download is running.
                    boolean cancelDownload = audioCacheService != null
                            && audioCacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (cancelDownload) {
                        menu.add(13,
                                itemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState state = audioCacheService.getItemStatus(item.uri);
                        // Streaming is hidden while the track is streaming, downloading,
                        // downloaded or playing.
                        canStream = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14,
                                itemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_stream);
                    }

                    // True when this row is the current index of the playlist the service holds.
                    boolean isPlayingNowOrReady = audioService != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosition);

                    if (isPlayingNowOrReady && audioService.isPlaying()) {
                        menu.add(16,
                                itemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while playing or paused, and rewind when the service's
                    // position is past 0. Otherwise rewind appears when the cache holds saved
                    // progress above 0.
                    if (isPlayingNowOrReady && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                                itemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    itemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                itemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlayingNowOrReady = audioService != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosition);

                    // This branch reads the state stored on the playlist, which syncPlaylist
                    // copies from the service, rather than asking the service directly.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is current and playing. For example, a
                    // paused current row gets play and stop, plus rewind when its position is past
                    // 0, but no pause.
                    if (!isPlayingNowOrReady || state != AudioService.PlaybackState.Playing) {
                        // Resumes play after a pause, or plays from the beginning if stopped
                        menu.add(15,
                                itemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayingNowOrReady) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16,
                                    itemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                    itemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    itemPosition,
                                    Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18,
                                itemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }

                    // A cached file for this track can be deleted
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19,
                                itemPosition,
                                Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4,
                        itemPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        // The playlist's order, else the service's, else sequential
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * The parameter shadows the field; the receivers pass the field itself, so both name the same
     * list there. With no service list, ours is handed over at once. A service list that is not
     * the same playlist makes this return without handing ours over, so the service keeps playing
     * its own. A changed copy of the same list keeps the service's current track: its index is
     * kept when the item there still matches the service's current item, and otherwise is looked
     * up in our list by item, then by uri.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.normalize();
                // isEqualTo and isSameAs are different tests. A list that is an equal copy of
                // this.playlist needs no index carry-over, so only its playback state is copied.
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // Same playlist, possibly changed: keep the current track
                    int index = serviceList.getCurrentIndex();
                    boolean currentTrackStillThere = false;
                    if (index != -1) {
                        AudioItem serviceItem = serviceList
                                .getItem(index);
                        AudioItem actualItem = audioService
                                .getCurrentItem();
                        currentTrackStillThere = AudioItem.areSame(
                                serviceItem, actualItem);
                    }
                    if (!currentTrackStillThere) {
                        index = -1;
                        AudioItem currentItem = audioService
                                .getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // An index of -1 from failed lookups is not valid, so the list's existing
                    // current index stays.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The state is copied even for an equal copy, so onRowContextMenu reads up-to-date
                // playback state from the list.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the PlaylistAdapter once. Later calls only swap in the new playlist and cache
     * API, so the scroll position and row views are kept.
     */
    private void setupAdapter() {
        // recyclerView is set in onCreate before any caller can reach this.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast35085);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheApi(audioCacheService);
                }
            }
        }
        // The saved scroll row is reapplied on every call, so a list replaced by a broadcast
        // returns to the same place.
        restoreScroll();

        // Start auto-play once the list is set up
        if (playlist != null && audioService != null) {
            // An explicit autoplay track starts only when the service is preparing, or paused on a
            // different list; in every case it is then cleared, so it is never replayed.
            if (autoPlayTrack >= 0) {
                boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean needsPlayer = audioService.isPreparing()
                        || (audioService.isPaused() && !isMatchingPlaylist);
                if (needsPlayer) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean needsPlayer = audioService.isPreparing()
                        || (audioService.isPaused() && !isMatchingPlaylist);
                if (needsPlayer) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Marks the index current, takes the item through the adapter, so nothing happens before the
     * adapter exists, hands the list to the service and sends PLAY with the index. Saved progress
     * of 0 or more is added as SEEK_TO, so playback resumes where it stopped; a negative value
     * leaves the extra out.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resume from the saved position
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    playIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            trackTitleText = null;
            // When not bound yet, the PLAY intent is also used to bind, so the connection callback
            // later sets up playlist and autoplay.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private int screenRotation = -1;

    /**
     * Each call starts a new task and replaces the reference, so onStop can cancel only the most
     * recent one.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFile(String name)
    {
        boolean isCachedFile = false;
        if (audioCacheService != null
                && name != null
                && (name.length() > 0)) {
            File cachedFile = new File(audioCacheService.getCachedPath(name));
            isCachedFile = cachedFile.exists();
        }
        return isCachedFile;
    }

    private void setCurrentTimeText(String timeText) {
        // The view is looked up lazily, since the receivers can call this before anything else
        // touched it.
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeText);
        }
    }

    /**
     * Also records the text in statusMessage, so it survives rotation.
     */
    private void setStatusText(String text) {
        statusMessage = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Shows the service's position and posts itself again after 1000 ms while playing, so it stops
     * once playback pauses or ends. A position of -1 shows "0:00", and the seek bar clamps the -1
     * progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs off the main thread over each track: it clears cache flags whose files are gone,
     * confirms downloaded files, starts queued downloads when auto-download is allowed, and sets
     * the current track's state from the service. onPostExecute repaints the rows on the main
     * thread when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        public CacheSyncTask() {

        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            // The instance this run started with, since onStop nulls the field on the main thread.
            AudioCacheService audioCacheService = Podcast35085.this.audioCacheService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // Local values from ConnectivityChecker; this cacheEnabled is not the static
                // field.
                boolean cacheEnabled = ConnectivityChecker.isCacheAllowed();
                boolean autoDownloadEnabled = ConnectivityChecker.isAutoDownloadEnabled();
                AudioItem currentItem = null;

                if (audioService != null) {

                    // Iterate over the playlist, check the status of each track
                    // and make sure the UI reflects what's happening
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // When the service plays another list, samePlaylist is false, so every PLAYING
                    // or STREAMING entry of this list is set to STOPPED below.
                    if (samePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Is the current track active?
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            boolean isCached = audioCacheService.isInCache(uri);
                            if (isCached) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A completed entry loses its completed flag when caching is not
                                // allowed or its file is missing; for example, a file deleted
                                // outside the app makes isCachedFile false here.
                                if (cacheItem.completed) {
                                    // If the cached file doesn't actually exist, set its
                                    // status to uncached.
                                    boolean changeNeeded = !cacheEnabled || !isCachedFile(cacheItem.fileName);
                                    if (changeNeeded) {
                                        audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If this item was downloaded but not pinned, make sure the state
                                    // reflects whether the item is still in the cache
                                    boolean isInCache = cacheEnabled && isCachedFile(cacheItem.fileName);
                                    if (isInCache) {
                                        audioCacheService.setCompleted(uri, true);
                                    } else {
                                        // The download file is gone, reset the status
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote, non-live tracks start downloading only when
                                // auto-download is enabled.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        // File is queued, so start it downloading
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && ((!samePlaylist || !isCurrentTrack))) {
                                    // The item is no longer the one being played
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the current item is the current track
                            if (samePlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused, nothing to change
                                    continue;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download status of the cached files is checked
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCached = audioCacheService.isInCache(uri);
                            if (isCached) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    // If the cached file doesn't actually exist, set its
                                    // status to uncached.
                                    boolean changeNeeded = !cacheEnabled || !isCachedFile(cacheItem.fileName);
                                    if (changeNeeded) {
                                        audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If this item was downloaded but not pinned, make sure the state
                                    // reflects whether the item is still in the cache
                                    boolean isInCache = cacheEnabled && isCachedFile(cacheItem.fileName);
                                    if (isInCache) {
                                        audioCacheService.setCompleted(uri, true);
                                    } else {
                                        // The download file is gone, reset the status
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the repaint; onStop cancels it before the views and services
            // go away.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live, and a ringtone is only set on a device with phone support. Then
     * SetRingtoneService gets the item, the playlist folder and the type; each failed check shows
     * its own toast.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(Podcast35085.this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder); // relative folder where it's located
                        ringtoneIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class map to names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType)
    {
        int typeResId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(typeResId);
    }

    // Handle clicks
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our list to the service and starts at its current index, or 0 without a
            // list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    _eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this list; otherwise
                // they just move the local selection and repaint the rows.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder newShuffle;
                String message;
                // SEQUENTIAL switches to SHUFFLE; any other order, SHUFFLE included, switches back
                // to SEQUENTIAL, and the toast announces the new state.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    newShuffle = Playlist.PlaybackOrder.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffle = Playlist.PlaybackOrder.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.playbackOrder = newShuffle;
                }
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // A null playlist counts as OFF, so the first tap gives ONE_TRACK; taps then cycle
                // through ALL_TRACKS back to OFF, each with its own toast.
                Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onRowClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast35085_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The intent carries only the index, so the list goes through the manager's shared slot;
        // the episode screen opens through AdLoader.showInterstitial with an ActivityStarter for
        // the intent.
        Podcast35085_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
    }
}
