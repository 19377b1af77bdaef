/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads and saved progress through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded by the Podcast35086_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers, and onStop saves the playlist, cancels
 * CacheSyncTask, unbinds and unregisters, so the two must stay paired. Once a service connects,
 * the playlist is handed to the audio service and CacheSyncTask brings cache records in line with
 * files on disk and with playback. Row menus, buttons and options send intents to the services,
 * and setting a ringtone passes through a write-settings step and a storage-permission step that
 * keep the sound type and row in fields.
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

/**
 * Row clicks and row context menus come from PlaylistAdapter through the two row listener
 * interfaces, and clicks on the player control views arrive in onClick, which tells them apart by
 * view id.
 */
public class Podcast35086 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.RowContextListener, PlaylistAdapter.RowClickListener 
{
	/**
	 * Resource id of the string array that getParentClassNamesArray returns.
	 */
	private static final int activityParentIndex = R.array.activity_000_classes;
	private int toolbarSwatch;

	/**
	 * Stays -1 until onCreate looks it up with AppInfo.getNameId; the app name it selects is the
	 * last fallback for share text.
	 */
	int appNameId = -1;	
	/**
	 * Sound type of a pending ringtone request (1 ringtone, 2 notification, 3 alarm), or -1 when
	 * none is pending. It and permRequestSlot outlive the confirm dialog, the system settings
	 * screen and the permission callback, because those hand back only a request code.
	 */
	private int permRequestCode = -1;
	/**
	 * Playlist position of the row whose sound is being set, or -1; always set and cleared
	 * together with permRequestCode.
	 */
	private int permRequestSlot = -1;
	
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set true in onServiceConnected and false on disconnect or in onStop; while false, playTrack
	 * binds again.
	 */
	private boolean audioBound = false;
	/**
	 * Set before bindService so a second onStart before the connection arrives does not bind
	 * twice; onStop unbinds when either this or audioBound is set, then clears both.
	 */
	private boolean audioBindRequested = false;
	private AudioCacheService cacheService;
	/**
	 * Same pairing as audioBound and audioBindRequested, for the cache service; onStop also sets
	 * cacheService to null.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcast;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	private AudioCacheApi pendingCacheItem;
	/**
	 * True when the track arrays need expansion by the playlist manager. It decides load versus
	 * direct build in onCreate, the save in onStop and the reload in onRestart, and survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the audio service are available, and
	 * the flag is then cleared. autoPlayTrack wins over it when both are set.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Holds the latest sync task; each connect or cache LOADED broadcast creates and runs a new
	 * one, and onStop cancels whichever is held.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Last text shown in the track_title view; saved and restored so it reappears after
	 * recreation.
	 */
	private String statusText;
	/**
	 * Records that the refresh spinner was asked for while no refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner when this is true.
	 */
	private boolean progressRunning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	
	protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * True while the track info dialog is open. onCreate reads it from saved state and then loads
	 * the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of the live stream whose metadata fetch last failed. It is written in the fetch task's
	 * error callback and read by hasNewHtml, and survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Flipped on each blinkTask run, so the time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private int noTrackSentinel = -536870913;
	private int noTrackSentinelAlt = -536870913;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	
	/**
	 * Gates the two download entries in onRowContextMenu; being static, its value is shared by
	 * every instance.
	 */
	private static boolean downloadOptionsEnabled;
	/**
	 * Created lazily and then reused, so each new message replaces the text of the same Toast.
	 */
	private Toast toast = null;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the ringtone flow.
	 */
	private static final int RINGTONE_TYPE_PERM_RESULT = 50;
	/**
	 * Name of the JSON file that the playlist manager loads, expands into and saves.
	 */
	private static final String PLAYLIST_JSON_NAME = "Podcast35086_playlist.json";
	/**
	 * Cache record file merged into the cache service after DEFAULT_CACHE_FILENAME is made
	 * current, on connect and again in onStart.
	 */
	private static final String PLAYLIST_CACHE_FILENAME = "Podcast35086_cache.dat";
	private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Each context menu entry is added with one of these ids as its group id and the row position
	 * as its item id, so onContextItemSelected switches on the group and reads the position from
	 * the item id.
	 */
	private static final int MENU_ID_RINGTONE = 1;
	private static final int MENU_ID_NOTIFICATION = 2;
	private static final int MENU_ID_ALARM = 3;
	private static final int MENU_ID_SHARE = 4;
	private static final int MENU_ID_TRACK_INFO = 6;
	private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ID_DOWNLOAD = 12;
	private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ID_STREAM = 14;
	private static final int MENU_ID_PLAY = 15;
	private static final int MENU_ID_PAUSE = 16;
	private static final int MENU_ID_STOP = 17;
	private static final int MENU_ID_REWIND = 18;
	private static final int MENU_ID_DELETE = 19;

	/**
	 * Texts shown by refreshTrackInfo. showTrackInfo fills them, and the title, album, artist,
	 * year, stream status and description are saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoGenre;
	String trackInfoComment;
	/**
	 * Scroll offset of the info dialog's scroll view; read from the view when state is saved and
	 * applied after the description is laid out.
	 */
	int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while the progress dialog waits. Saved as a
     * parcelable so that after recreation onCreate treats the dialog as showing and
     * onPrepareDialog fetches again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The three flags gate the ringtone, notification and alarm actions in onContextItemSelected;
     * each starts false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the row share entry and its action; shareAsAction keeps the toolbar share
     * item and pins it as an action, otherwise the item is removed.
     */
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;

	/**
	 * Made when the activity object is constructed, so it posts to that thread's looper;
	 * showTrackInfo and fetchPendingTrackInfo post dialog changes through it.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * onServiceConnected or updateAdapter, and then reset.
     */
    private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		
		// Takes the service from the binder's reference. If the service holds no playlist, or an
		// empty one, it is given ours and made active. If it holds the same playlist, the activity
		// switches to the service's object, so both work on one current index and state, and the
		// adapter shows it. A different playlist in the service is left alone.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			audioBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist activePlaylist = audioService.getPlaylist();
				if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {
					if (playlist.isSameAs(activePlaylist)) {
						// ok, keep this playlist 
						playlist = activePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter rowAdapter = (PlaylistAdapter)recycler.getAdapter();
						if (rowAdapter != null) {
							rowAdapter.setPlaylist(activePlaylist);
						}
					}
				}
				// Cache statuses depend on both services, so a sync is started after each
				// connection.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				
				// An explicit track from the intent wins over the pending flag; for example
				// AutoPlayTrack=3 calls playTrack(3) and clears both, while with only
				// autoPlayPending set, track 0 is played.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// goto_current_track's visibility depends on audioService, so the menu is prepared
			// again.
			supportInvalidateOptionsMenu();
		}
		
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
		
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Makes DEFAULT_CACHE_FILENAME current and then merges the playlist's cache file into it.
		// It reactivates the audio service if it is playing this playlist, gives the adapter the
		// cache API for row states and starts a sync.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile(DEFAULT_CACHE_FILENAME);
			cacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
			if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
				audioService.setActive(true);
			}
			PlaylistAdapter rowAdapter = (PlaylistAdapter)recycler.getAdapter();
			if (rowAdapter != null) {
				rowAdapter.setCacheApi(cacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheItem = null;
			PlaylistAdapter rowAdapter = (PlaylistAdapter)recycler.getAdapter();
			if (rowAdapter != null) {
				rowAdapter.setCacheApi(null);
			}
		}
		
	};

	/**
	 * Each run shows the time label if blinkVisible was true and hides it otherwise, then flips
	 * the flag; starting from false, the first run hides it.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable(){

		@Override
		public void run() {
			if (timeCurrent != null) {
                int value = View.VISIBLE;
                if (blinkVisible) {
                    value = View.VISIBLE;
                } else {
                    value = View.INVISIBLE;
                }
                timeCurrent.setVisibility(value);
                blinkVisible = !blinkVisible;
			}
			
		}
		
	});

	/**
	 * Sets the seek bar and time label from the service position. A position of -1 means no
	 * position: the bar gets -1 and the label "0:00". It reposts itself every 1000 ms only while
	 * the service reports playing, so the loop ends when playback stops and must be posted again
	 * to restart.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			int position;
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				// The time label is looked up lazily and kept once found.
				if (timeCurrent == null) {
					timeCurrent = (TextView)findViewById(R.id.time_current);
				}
				if (timeCurrent != null) {
					timeCurrent.setText(TimeFormatter.formatMillis(position));
				}
			} else {
				seekBar.setProgress(position);
				if (timeCurrent == null) {
					timeCurrent = (TextView)findViewById(R.id.time_current);
				}
				if (timeCurrent != null) {
					timeCurrent.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		
	};
	
	/**
	 * Builds the PLAY intent for AudioService: track index, player type 2, playlist id when there
	 * is a playlist, the manager's action prefix, the title when non-empty, and a PendingIntent
	 * wrapping the manager's load intent for the playlist JSON. A fresh IdGenerator request code
	 * keeps that PendingIntent from matching an earlier one with the same intent.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent result = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PLAY", null, context, AudioService.class);
		result.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", index);
		result.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
            result.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYLIST_ID", playlist.id);
        }
		result.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYLIST_MANAGER_PREFIX", 
				Podcast35086_PlaylistManager.getActionPrefix());
		if ((title != null) && !title.isEmpty()) {
			result.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TITLE", title);
		}
		Intent loadIntent = Podcast35086_PlaylistManager.createLoadIntent(context, PLAYLIST_JSON_NAME);
		result.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYLIST_LOAD_INTENT", 
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return result;
	}
	
	/**
	 * The caller chooses the request code; download-and-play passes a fresh id and hands the
	 * result to the cache service with the AUTOPLAY flag.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, index, title);
		PendingIntent result= PendingIntent.getService(context, requestCode, intent, 0);
		return result;
	}
	
	/**
	 * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. For
	 * example title "T", no artist, album "B", date "2010" gives "T (B, <formatted date>) "
	 * followed by the uri. An item with no title gives just its uri, and a null item gives an
	 * empty text, still wrapped.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String yearStr = item.date;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (yearStr != null) && (yearStr.length() > 0);
				// Parentheses are added only if at least one of artist, album or date exists, and
				// the parts present are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							Date date = DateParser.parse(yearStr);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
									DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								Date date = DateParser.parse(yearStr);
								title += ", " + DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasYear) {
								Date date = DateParser.parse(yearStr);
								title += DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}
				// The title is non-empty here, so a space always separates it from the uri.
				if (title.length() > 0) {
					result = title + " ";
				}
				result += item.uri;
			} else {
				String path = item.uri;
				if ((path != null) && (path.length() > 0)) {
					result = item.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}
	
	/**
	 * requestCode selects the sound type and position is the playlist position. Both are saved
	 * because the permission result only returns the request code. If the permission is already
	 * granted the sound is set at once and the saved pair is cleared.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		permRequestCode = requestCode; // save for later
        permRequestSlot = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A rationale dialog comes first only when the system asks for one; its OK button requests
		// the permission with the saved code, and cancel or back forgets the saved pair.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permRequestCode = -1; // forget it
							permRequestSlot = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast35086.this, 
									new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									permRequestCode);
							break;

						default:
							permRequestCode = -1;
                            permRequestSlot = -1;
							break;
						}
					}
					
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permRequestCode = -1; // forget it
                        permRequestSlot = -1;
					}
					
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, 
						new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						requestCode);
			}
		} else {
			// Already granted: codes 1, 2 and 3 map to ringtone, notification and alarm, the same
			// mapping onRequestPermissionsResult uses.
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
            permRequestCode = -1; // prepare for next request
            permRequestSlot = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the JSON playlist file, passing the age limit
	 * through as MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.action.LOAD", null, this, 
				Podcast35086_PlaylistManager.class);
		intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_NAME);
		intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; back or outside
	 * touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	/**
	 * Empties every track info text, so no earlier track's details are left over, and scrolls
	 * the next dialog to the top.
	 */
	void clearTrackInfo() {
	    trackInfoTitle = null;
	    trackInfoAlbum = null;
	    trackInfoArtist = null;
	    trackInfoYear = null;
	    trackInfoShoutcast = null;
	    trackInfoDescription = null;
	    trackInfoGenre = null;
	    trackInfoComment = null;
	    trackInfoScrollY = 0;
	}

	/**
	 * Drops one trailing line break, space or control char, as read tags may end in, from each text.
	 */
	void clearTrailingTrackInfoChar() {
	    trackInfoTitle = withoutTrailingChar(trackInfoTitle);
	    trackInfoAlbum = withoutTrailingChar(trackInfoAlbum);
	    trackInfoArtist = withoutTrailingChar(trackInfoArtist);
	    trackInfoGenre = withoutTrailingChar(trackInfoGenre);
	    trackInfoComment = withoutTrailingChar(trackInfoComment);
	    trackInfoDescription = withoutTrailingChar(trackInfoDescription);
	}

	/**
	 * Removes only the last character, and only if it is a space or any character below it, such
	 * as a line break or tab. For example "Title\n\n" becomes "Title\n"; null and "" come back
	 * unchanged.
	 */
	private static String withoutTrailingChar(String text) {
	    if ((text != null) && (text.length() > 0) && (text.charAt(text.length() - 1) <= ' ')) {
	        return text.substring(0, text.length() - 1);
	    }
	    return text;
	}

	/**
	 * Clears the task and the pending item at once, then posts to uiHandler the removal of the
	 * progress dialog, the filling of the info fields and the showing of the info dialog, whose
	 * onPrepareDialog step calls refreshTrackInfo.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
	    trackInfoTask = null;
	    pendingItem = null;
	    
	    if (uiHandler != null) {
            uiHandler.post(new Runnable() {
 
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // Metadata that is non-null and not the shared empty instance adds the
                    // now-playing line and the stream status block. For example title "T" with now
                    // playing "X" gives "T", two line breaks, then "X". Artist, album and year are
                    // blanked in both branches, so their rows are hidden.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String endl = System.getProperty("line.separator");
                        if (metadata.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + metadata.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString((metadata.online != 0) ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline) 
                                + endl
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) 
                                + endl
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) 
                                + endl
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) 
                                + endl
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
                
            });
	    }
	}
	
	/**
	 * True for any non-null uri other than the last failed one; while lastBadHtml is null, every
	 * non-null uri passes.
	 */
	private boolean hasNewHtml(String html) {
	    return (html != null) && (!html.equals(lastBadHtml));
	}
	
    /**
     * Saves the sound type and row, then on OK opens the system screen that lets the user allow
     * writing settings for this package. The return lands in onActivityResult with
     * RINGTONE_TYPE_PERM_RESULT, which goes on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
		permRequestCode = requestCode; // save for later
		permRequestSlot = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:quran.tilawatequran.azkarsabahsaadelghamidi"));
					startActivityForResult(intent, RINGTONE_TYPE_PERM_RESULT);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					permRequestCode = -1; // forget it
					permRequestSlot = -1;
					break;

				default:
					permRequestCode = -1;
					permRequestSlot = -1;
					break;
				}
			}
			
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permRequestCode = -1; // forget it
				permRequestSlot = -1;
			}
		});
	}
	
	/**
	 * The title view is looked up lazily; playTrack and onStop set it to null so the next call
	 * finds it again.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE,
	 * which getDefaultRepeatMode reads back. A Toast appears only for a non-empty message, so the
	 * options menu's calls with null change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("quran.tilawatequran.azkarsabahsaadelghamidi.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if ((message != null) && (message.length() > 0)) {
				if (toast == null) { 
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	// Keeps the service's playlist position in step with a freshly loaded playlist.
	private void applyPlaylistState(Playlist newPlaylist) {
		// Nothing is done without a service and a new playlist; a service without a playlist
		// simply receives the new one.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.normalize();
				// If the service's playlist is not equal to the activity's current one, it must at
				// least be the same playlist as the new one, or the method returns and the service
				// keeps what it plays.
				if (!activePlaylist.isEqualTo(playlist)) {
					if (!activePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = activePlaylist.getCurrentIndex();
					// The index is derived again when there is none or it no longer points at the
					// service's current item: it searches the new playlist for that item, then for
					// its uri. For example, if the playing item now sits at position 5, 5 becomes
					// the new current index; no match leaves -1 and the index is not set.
					if ((index == -1) || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so rows show the right play
				// or pause state.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Defaults to OFF when nothing is stored; a stored name that matches no RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences("quran.tilawatequran.azkarsabahsaadelghamidi.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Sets the playlist's current index even if nothing plays afterwards. The item comes from the
	 * adapter, so the adapter must already exist. With a service it hands over the playlist, sends
	 * the play action with the index and, when the cache service has a saved progress of 0 or
	 * more, a SEEK_TO offset. It binds again if the connection is gone.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter rowAdapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = null;
		if (rowAdapter != null) {
			item = (AudioItem)rowAdapter.getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int seekTo = cacheService.getProgress(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, a non-live item, and for
	 * ringtones a phone radio. Each failure shows its own Toast; otherwise SetRingtoneService gets
	 * the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int clickedPosition, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(clickedPosition)) {
					item = playlist.getItem(clickedPosition);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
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
		} else {
    		Toast.makeText(this, 
    				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 
    				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that the permission flow passes; any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resourceId = 0;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resourceId);
	}
	
	/**
	 * Always returns "podcast_event".
	 */
	private static String getPodcastEventName() {
		String className = "Podcast";
		String lower = className.toLowerCase();
		return lower + "_event";
	}
	
    /**
     * Builds a playlist with name, source, order and episode class, but no tracks from the arrays,
     * stores it as the manager's current playlist, and sends the arrays' resource ids with an
     * EXPAND action that saves afterwards. The repeat mode set here is replaced by the stored
     * default when PLAYLIST_EXPANDED arrives. The spinner runs until that broadcast or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
                Podcast35086_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast35086/podcast_playlist_2";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086_Episode";
        Playlist playlist = builder.build();
        Podcast35086_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Podcast35086_track_files);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Podcast35086_track_titles);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Podcast35086_track_descriptions);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Podcast35086_track_types);            
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_NAME);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                true);
                startService(intent);
        showRefreshSpinner();
    }

	/**
	 * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, and its
	 * cache API when one is bound. The saved scroll position is reapplied each time.
	 */
	private void updateAdapter() {
		if (recycler == null) {
			return;
		}
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					cacheService,
					R.layout.podcast_list_row_podcast35086);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter rowAdapter = (PlaylistAdapter)adapter;
			if (rowAdapter != null) {
				rowAdapter.setPlaylist(playlist);
				if (cacheService != null) {
					rowAdapter.setCacheApi(cacheService);
				}
			}
		}
		restoreScrollPosition();
		// Auto-play starts a track only when the service is stopped, or paused on a different
		// playlist, so a paused session of this playlist is not replaced. For example, paused on
		// this playlist with autoPlayTrack 2 does not play, but autoPlayTrack is still reset.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || 
				   (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || 
				   (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Prefers the playlist's order, then the service's, and falls back to SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder() {
		Playlist.PlaybackOrder result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.playbackOrder;
			} else if (audioService != null) {
				result = audioService.getPlaybackOrder();
			} else {
				result = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return result;
	}
	
	/**
	 * Reads the "listIndex" value written by saveScrollPosition from the activity's own
	 * preferences, defaulting to the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
	 * playlist's playback state name and current index, in the activity's preferences.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) { 
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
					    AudioService.PlaybackState state = playlist.state;
						editor.putString("playerState", state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Before API 23 there is no such grant to check, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * A device without a phone radio reports PHONE_TYPE_NONE; when no telephony manager is
	 * returned, a phone is assumed.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			int phoneType = telMgr.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}
	
	private static boolean isExternalStorageMounted() {
    	String state = Environment.getExternalStorageState();
    	return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * With a menu item present, the spinner view is set at once and progressRunning is cleared;
	 * without one, progressRunning is set so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshSpinner() {
		boolean newState = true;
		if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
			newState = false;
		} 
		progressRunning = newState;
	}
	
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
		}
		progressRunning = false;
	}

	/**
	 * The manager takes the playlist from its static current-playlist slot, which is filled just
	 * before the SAVE action is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.action.SAVE", null, this, 
				Podcast35086_PlaylistManager.class);
		intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_NAME);
		Podcast35086_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The episode activity receives the row index, and the playlist goes through the manager's
	 * static slot; starting it is handed to AdLoader.showInterstitial with an ActivityStarter.
	 */
	@Override
	public void onRowClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast35086_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast35086_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
	}
	
	/**
	 * Builds entries only for a valid row. A remote item that is not a local file and not cached
	 * gets download, stream and control entries that depend on its cache state. Any other item
	 * gets play controls and, if cached, delete. Share is added last when enabled.
	 */
	@Override
	public void onRowContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
					if (downloadOptionsEnabled) {
					    CacheItem.CacheState dlState = cacheService.getItemStatus(item.uri);
						// Both download entries need a state other than queued, downloading,
						// downloaded or playing, and download-and-play is also hidden while
						// streaming. For example, a STREAMING item offers only plain download.
						boolean needAct = 
							(dlState != CacheItem.CacheState.QUEUED)
							&& (dlState != CacheItem.CacheState.DOWNLOADING)
							&& (dlState != CacheItem.CacheState.DOWNLOADED)
							&& (dlState != CacheItem.CacheState.PLAYING);
						if (needAct) {
							if (cacheService.getItemStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(MENU_ID_DOWNLOAD_AND_PLAY, position, 0, 
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_ID_DOWNLOAD, position, 0, 
									R.string.audio_context_menu_download);
						}
					}
					if (cacheService.getItemStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(MENU_ID_CANCEL_DOWNLOAD, position, 0, 
							R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = cacheService.getItemStatus(item.uri);
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = 
						(streamState != CacheItem.CacheState.STREAMING)
						&& (streamState != CacheItem.CacheState.DOWNLOADING)
						&& (streamState != CacheItem.CacheState.DOWNLOADED)
						&& (streamState != CacheItem.CacheState.PLAYING);
					if (canStream) {
						menu.add(MENU_ID_STREAM, position, 0, 
							R.string.audio_context_menu_stream);
					}
					// True only when this row is the current track of the playlist the service is
					// playing; pause, stop and in-player rewind need it.
					boolean forceState = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (forceState && audioService.isPlaying()) {
						menu.add(MENU_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (forceState && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(MENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.uri) > 0) {
						menu.add(MENU_ID_REWIND, position, 0, 
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean forceState = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
				    // Here the entries follow the playlist's stored state rather than asking the
				    // service; play is hidden only for the current row while it is Playing.
				    AudioService.PlaybackState menuState = playlist.state;
					if (!forceState || (menuState != AudioService.PlaybackState.Playing)) {
						menu.add(MENU_ID_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (forceState) {
						if ((menuState == AudioService.PlaybackState.Playing) || (menuState == AudioService.PlaybackState.Preparing)) {
							menu.add(MENU_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (menuState != AudioService.PlaybackState.Stopped) {
							menu.add(MENU_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(MENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.getProgress(item.uri) > 0) {
							menu.add(MENU_ID_REWIND, position, 0, 
									R.string.audio_context_menu_rewind);
						}
					}
					if ((item != null) && cacheService.isCached(item.uri)) {
						menu.add(MENU_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast35086_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(activityParentIndex);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * After the settings screen, a granted write permission continues with the storage step for
	 * the saved sound type and row; without it the saved pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RINGTONE_TYPE_PERM_RESULT: 
			if (canWriteSettings()) {
				if ((permRequestCode != -1) && (permRequestSlot != -1)) {
					requestStoragePermission(permRequestCode, permRequestSlot);
				}
			} else {
				permRequestCode = -1; // forget it
				permRequestSlot = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop act only with a bound service; otherwise the id checks below fall
	 * through without a match. Prev and next go to the service when it plays this playlist, or
	 * else move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			if (v.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast35086.this, audioService.getClass());
					// The playlist's current index is sent as is, including -1 when nothing is
					// current; 0 is used only without a playlist.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
					startService(intent);
					getPodcastEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			if (v.getId() == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast35086.this, audioService.getClass());
					startService(intent);
					return;
				}
			} 
			if (v.getId() == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast35086.this, audioService.getClass());
					startService(intent);
					return;
				}
			} 
			if (v.getId() == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, Podcast35086.this, audioService.getClass());
					startService(intent);
					return;
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
			if (v.getId() == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Podcast35086.this, audioService.getClass());
					startService(intent);
					return;
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
				}
			}
			// Only the activity's playlist changes order here, and the Toast shows only when there
			// is a playlist.
			if (v.getId() == R.id.indicator_shuffle) {
				Playlist.PlaybackOrder order;
				int messageId;
				if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
					order = Playlist.PlaybackOrder.SHUFFLE;
					messageId = R.string.audio_shuffle_is_on;
				} else {
					order = Playlist.PlaybackOrder.SEQUENTIAL;
					messageId = R.string.audio_shuffle_is_off;
				}
				if (playlist != null) {
					playlist.playbackOrder = order;
					if (toast == null) {
						toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
					}
					toast.setText(messageId);
					toast.show();
				}
			} 
			// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, stores the mode
			// and shows a Toast for it.
			if (v.getId() == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				int messageId;
				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					messageId = R.string.repeating_current_song;
					setRepeatMode(mode, getString(messageId));
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					messageId = R.string.repeating_all_songs;
					setRepeatMode(mode, getString(messageId));
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					messageId = R.string.repeat_is_off;
					setRepeatMode(mode, getString(messageId));
					break;
				default:
					break;
				}
			} 
		}
	}

	/**
	 * The item id carries the row position; -1 and unknown groups go to the superclass. Each
	 * handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
            // Only opens the progress dialog; onPrepareDialog then starts the fetch for
            // pendingItem.
            case MENU_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
			case MENU_ID_RINGTONE:
				// Code 1 is the sound type. With write-settings already allowed it goes straight
				// to the storage step, otherwise through the settings screen first.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case MENU_ID_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case MENU_ID_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case MENU_ID_STREAM:
			case MENU_ID_PLAY:
				playTrack(position);
				getPodcastEventName();
				getActivityTitleForAnalytics();
				break;
			// For the service's current track it seeks to 0 and clears the saved progress; for any
			// other row it only clears the saved progress. Both need a bound audio service.
			case MENU_ID_REWIND:
				if (audioService != null) {
					boolean success = false;
					if (playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) 
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								String uri = playlist.getUri(position);
								cacheService.setProgress(uri, 0);
							}
							success = true;
						} else if (cacheService != null) {
							String uri = playlist.getUri(position);
							cacheService.setProgress(uri, 0);
							success = true;
						}
						if (success) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case MENU_ID_PAUSE:
				if ((audioService != null) && (playlist != null) 
						&& playlist.isSameAs(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast35086.this, audioService.getClass());
					startService(intent);
				}
				break;
			case MENU_ID_STOP:
				if ((audioService != null) && (playlist != null) 
						&& playlist.isSameAs(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast35086.this, audioService.getClass());
					startService(intent);
				}
				break;
			// Remote, non-live items only. Without a bound cache service a DOWNLOAD intent starts
			// the service; otherwise it is called directly, and both paths pass autoplay false.
			case MENU_ID_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.type.isLive()) {
								if (cacheService == null) {
									Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
											AudioCacheService.class);
									intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", audioItem.uri);
									intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									cacheService.download(audioItem.uri, false);
								}
							}
						}
					}
				}
				break;
			// The play PendingIntent is passed with autoplay true, by intent extra when the cache
			// service is unbound or by downloadWithOptions when bound.
			case MENU_ID_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.type.isLive()) {
								int requestCode = IdGenerator.nextId();
								PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
								if (playIntent != null) {
									if (cacheService == null) {
										Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
												AudioCacheService.class);
										intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", audioItem.uri);
										intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", true);
										intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
									} else {
										cacheService.downloadWithOptions(audioItem.uri, false, true, playIntent);
									}
									getPodcastEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(Podcast35086.this, 
											R.string.error_unable_to_start_audio_service, 
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;
			case MENU_ID_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case MENU_ID_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DELETE", null, getApplicationContext(), 
									AudioCacheService.class);
							intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			// Shares the describeTrack text of the row, falling back to the app name; a missing
			// playlist or item shows an error Toast and nothing is sent.
			case MENU_ID_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String title = describeTrack(audioItem);
							if (title.length() == 0) {
								title = AppInfo.getName(this, appNameId);
								title = getString(R.string.listening_to, title);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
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
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Sets up the list, restores the dialog and refresh state, reads the auto-play track, then
	 * chooses the playlist source. A manager already loading or expanding is left to finish, and
	 * its result comes as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast35086_activity_title);

		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppInfo.getNameId(this);
		}
		
		// Also set when a track info fetch was pending, so that case counts as a showing dialog
		// below.
		boolean wasShowingInfo = false;
		if (savedInstanceState != null) {
			wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				wasShowingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// An expandable playlist is loaded from its saved file, normally with a one-day age limit;
		// otherwise the playlist is built straight from the arrays and shown at once.
		if (!Podcast35086_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast35086_track_types, 
					R.array.Podcast35086_track_files);
			if (playlistExpandable) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				needRefresh = true;
				// A zero age limit is passed when the info dialog was showing or its fetch was
				// pending.
				if (showingTrackInfo || wasShowingInfo) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Podcast35086/podcast_playlist_2";
				builder = builder.withTracks(this, R.array.Podcast35086_track_files, 
						R.array.Podcast35086_track_titles, 
						R.array.Podcast35086_track_descriptions, 
						R.array.Podcast35086_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.playbackOrder = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.episodeClassName = "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086_Episode";
				playlist = builder.build();
				updateAdapter();
			}
		} else {
			// With no saved state to restore, the refresh and expandable flags are worked out
			// again from the arrays.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this, R.array.Podcast35086_track_types, R.array.Podcast35086_track_files);
				playlistExpandable = needRefresh;
			}
			if (Podcast35086_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}
	
	/**
	 * The info dialog's inflated view is kept in trackInfoView for refreshTrackInfo and for saving
	 * its scroll. Its OK button and cancel both clear showingTrackInfo. The progress dialog's
	 * cancel stops a running fetch and removes itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

        switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
							
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener(){

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
							
						})
						.create();
				break;
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				ProgressDialog dlProgress = new ProgressDialog(this);
				dlProgress.setMessage(getString(R.string.getting_track_info));
				dlProgress.setIndeterminate(true);
				dlProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					
				});
				result = dlProgress;
				break;
			}
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	/**
	 * Keeps the share item only when shareAsAction is set, and the refresh item only when
	 * needRefresh is set, in which case a spinner requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		 if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A running fetch is cancelled and the service reference dropped; binding and receivers were
	 * already undone in onStop.
	 */
	@Override
	public void onDestroy() {
	    if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
	    }
	    pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist; shuffle items change only the playlist's order.
	 * Goto-current-track opens the episode screen only when the service plays this playlist and a
	 * track is current, otherwise it shows a Toast. Refresh saves the scroll before expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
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
	    case R.id.repeat_mode_all:
	    	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		handled = true;
	    	}
	    	break;
	    case R.id.shuffle_mode_off:
	    	Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
	    	if (playlist != null) {
	    		playlist.playbackOrder = order;
	    		handled = true;
	    	}
	    	break;  
	    case R.id.shuffle_mode_on:
	    	order = Playlist.PlaybackOrder.SHUFFLE;
	    	if (playlist != null) {
	    		playlist.playbackOrder = order;
	    		handled = true;
	    	}
	    	break;
		case R.id.goto_current_track:
			int currentTrack = -1;
			if (playlist != null) {
				currentTrack = playlist.getCurrentIndex();
				if ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (currentTrack != -1)) {
					intent = new Intent(this, Podcast35086_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast35086_PlaylistManager.setCurrentPlaylist(playlist);
				}
			}
			if (intent == null) {
				Toast.makeText(this, R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
			} else {
				startActivity(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getPodcastEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
	    case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, Podcast35086.this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		// The service's now-playing text is used unless it equals the no_track string, followed by
		// the current item's uri. Without a current service track, describeTrack of the playlist's
		// current item is used, and an empty result falls back to the app name.
		case R.id.share:
			String shareText = "";
			if ((audioService != null) && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0)) {
					if (!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			} else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = describeTrack(audioItem);
				}
			}
			if (shareText.length() == 0) {
				shareText = AppInfo.getName(this, appNameId);
				shareText = getString(R.string.listening_to, shareText);
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		default: 
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * retainingInstance is cleared here and set again in onRetainCustomNonConfigurationInstance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}
	
	/**
	 * Every showDialog passes through here, so showing the progress dialog starts the fetch and
	 * showing the info dialog fills its views.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
		    refreshTrackInfo();
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
		    fetchPendingTrackInfo();
		}
	}

	/**
	 * Shows the trackInfo* fields in the track info dialog's views while it is showing.
	 */
	void refreshTrackInfo() {
		    // Each row below (artist, album, year, stream status, description) shows its heading,
		    // divider and text only for a non-empty value and is set to GONE otherwise.
		    if (!showingTrackInfo || (trackInfoView == null)) {
		        return;
		    }
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text = getString(R.string.track_has_no_title);
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    text = trackInfoTitle;
                }
                textView.setText(text);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new description text has been laid
                    // out.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                            
                        });
                      }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }

	/**
	 * Live streams use StreamFetchTask. Assets use AssetMetadataTask on an asset descriptor, and
	 * other uris use HtmlFetchTask. The non-live callbacks pass null metadata on success and on
	 * error, so their dialog shows only title and description. With no pending item, the progress
	 * dialog is just removed.
	 */
	private void fetchPendingTrackInfo() {
            if (pendingItem != null) {
                final AudioItem audioItem = pendingItem;
                if (audioItem.type.isLive()) {
                    // A live stream is fetched only when its uri differs from lastBadHtml, the last
                    // uri whose fetch failed. Otherwise the dialog opens at once with empty
                    // metadata.
                    if (hasNewHtml(audioItem.uri)) {
                	pendingItem = audioItem;
                        TrackInfoTask.Callback fetchListener = new TrackInfoTask.Callback() {
                            
                            @Override
                            public void onComplete(StreamMetadata metadata) {
                        	showTrackInfo(audioItem, metadata);
                            }
                            
                            @Override
                            public void onFetchError(String statusMessage) {
                        	lastBadHtml = audioItem.uri;
                        	showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                            
                        };
                        StreamFetchTask streamFetchTask = new StreamFetchTask(fetchListener);
                        trackInfoTask = streamFetchTask;
                        streamFetchTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoTask.Callback fetchListener = new TrackInfoTask.Callback() { 

                        @Override
                        public void onComplete(StreamMetadata metadata) {
                    	showTrackInfo(audioItem, null);
                        }

                        @Override
                        public void onFetchError(String message) {
                    	showTrackInfo(audioItem, null);
                        }

                    };
                    // The asset path gets the playlist folder as a prefix when one is set; for
                    // example folder "audio" and uri "a.mp3" give "audio/a.mp3". If opening fails,
                    // the task and item are dropped and only the progress dialog is closed.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(fetchListener);
                        trackInfoTask = metadataTask;
                        try {
                    	String assetsPath = audioItem.uri;
                    	String parentFolder = playlist.folder;
                    	if ((parentFolder != null) && !"".equals(parentFolder)) {
                    	    assetsPath = parentFolder + "/" + assetsPath;
                    	}
                    	AssetFileDescriptor descriptor = getAssets().openFd(assetsPath);
                    	metadataTask.execute(descriptor);
                        } catch (IOException e) {
                    	e.printStackTrace();
                    	trackInfoTask = null;
                    	pendingItem = null;
                    	if (uiHandler != null) {
                    	    uiHandler.post(new Runnable() {
                    		  
                    		@Override
                    		public void run() {
                    		    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    		    
                    		}
                    		
                    	    });
                    	}                	
                        }
                    } else {
                        HtmlFetchTask fetchTask = new HtmlFetchTask(fetchListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(audioItem.uri);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                	removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                        
                    });
                }
            }
        }

	/**
	 * Goto-current-track is visible only when the service plays this playlist and a track is
	 * current.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = false;
			if ((playlist != null) && (audioService != null)) {
				enabled = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if ((currentTrack == -1)) {
					enabled = false;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the sound for the saved row when the first result is granted. The saved
	 * pair is cleared after every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permRequestSlot, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permRequestSlot, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(permRequestSlot, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permRequestCode = -1;
		permRequestSlot = -1;
	}
	
	/**
	 * Only for an expandable playlist: an EXPANDED status leads to another expansion, a SAVED
	 * status to a load with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast35086_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the view only while it is showing; otherwise the
	 * offset key is left out and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (pendingItem != null) {
	        outState.putParcelable("GettingTrackInfo", pendingItem);
	    }
	    outState.putString("LastBad7Html", lastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && (trackInfoView != null)) {
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null) {
		    trackInfoScrollY = scrollView.getScrollY();
		    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	    }
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);
	    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
	    outState.putBoolean("NeedRefreshAction", needRefresh);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The audio service is only bound, with the START action, while the cache service is also
	 * started so it runs apart from the binding. An already bound cache service has its record
	 * files reloaded. Each receiver is registered only while its field is null, and onStop clears
	 * the fields so the next onStart registers again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = 
				new Intent(
					"quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.START",
					null, 
					this,
					AudioService.class);
			intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.START", null, getApplicationContext(), 
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} else {
			if (cacheBound && (cacheService != null)) {
				cacheService.setCurrentFile(DEFAULT_CACHE_FILENAME);
				cacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DELETED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.LOADED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.CANCELLED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcast.registerReceiver(cacheReceiver, filter);
			}
		}
		
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.STATE_CHANGED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.POSITION_CHANGED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.TRACK_CHANGED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}
	}
	
	/**
	 * The playlist is saved only when expandable and the manager is not already saving or
	 * expanding.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast35086_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PlaylistAdapter rowAdapter = (PlaylistAdapter)recycler.getAdapter();
		if (rowAdapter != null) {
			rowAdapter.setCacheApi(null);
		}
		// The save request receives cacheService before the unbind below sets it to null; placed
		// after it, it would receive null.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int lightVibrant, int vibrant) {
		if (lightVibrant != -1) {
			toolbarSwatch = lightVibrant;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * STATUS_CHANGE redraws the rows, DELETED shows a Toast when the uri belongs to this playlist,
	 * LOADED of either cache file starts a sync and redraws, and ERROR shows a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(url);
					}
				}
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
				if ((url != null) && (url.length() > 0)) {
					if (playlist != null) {
						int itemIndex = playlist.indexOfUri(url);
						if (itemIndex != -1) {
							Toast.makeText(Podcast35086.this, 
									R.string.downloaded_file_deleted, 
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
				if (filename != null) {
					if (filename.equals(DEFAULT_CACHE_FILENAME)
							|| filename.equals(PLAYLIST_CACHE_FILENAME)) {
						// refresh player list
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					Toast.makeText(Podcast35086.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	};
	
	/**
	 * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED moves the seek bar and time label when a seek bar exists, and ERROR
	 * becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.STATE");
				intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} 
			if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrent == null) {
						timeCurrent = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrent != null) {
						timeCurrent.setText(TimeFormatter.formatMillis(position));
					}
				}
			}
			if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.TRACK_CHANGED".equals(action)) {
			}
			if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");
				if (status != null) {
					setStatusText(status);
				}

			}			
		}
	};
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};
	
	/**
	 * LOADED and EXPANDED both replace the playlist with the manager's current one and give it the
	 * stored repeat mode and the current order; only LOADED saves it again, and only EXPANDED
	 * hides the spinner. NOT_LOADED falls back to expanding from the arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// playlist with the old one; getPlaybackOrder below also reads the old playlist's
				// order.
				boolean handOverPlaylist = (audioService != null) 
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast35086_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					applyPlaylistState(playlist);
					updateAdapter();
					savePlaylist();
					if (handOverPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean handOverPlaylist = (audioService != null) 
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast35086_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					
					applyPlaylistState(playlist);
					updateAdapter();
					if (handOverPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshSpinner();
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that matches no
					// PlaylistStatus constant; only ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
                        break;
					}
				}
			}
			
		}
	};
	
	/**
	 * Runs through the playlist in the background to bring cache records in line with files and
	 * playback. Entries marked complete lose that mark when caching is not allowed or the file is
	 * gone, and DOWNLOADED entries become complete or reset to NONE. Returns whether any record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Copied into a local at the start, so the loop keeps one reference even if onStop
			// clears the field meanwhile.
			AudioCacheService cacheService = Podcast35086.this.cacheService;
			boolean result = false;
			if ((playlist != null) && (cacheService != null)) {
				boolean cacheEnabled = ConnectivityChecker.isCacheAllowed();
				boolean autoRetry = ConnectivityChecker.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of the service's item.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// Checking isCancelled for every item lets cancel in onStop stop the walk
					// between items.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (cacheService.isInCache(url)) {
	                            CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.completed) {
									// When isCacheAllowed() is false, or the record has no file
									// name, or the file is gone, an entry marked available is
									// switched to unavailable.
									if (!cacheEnabled || (cacheService == null) || (cacheItem.fileName == null) 
											|| (cacheItem.fileName.length() <= 0)
											|| !new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
										cacheService.setCompleted(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!cacheEnabled || (cacheService == null) || (cacheItem.fileName == null) 
											|| (cacheItem.fileName.length() <= 0)
											|| !new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									} else {
										cacheService.setCompleted(url, true);
									}
									result = true;
								}
	                            CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are restarted only when isAutoDownloadEnabled() is
								// true, and never for live streams or non-remote items.
								if (autoRetry && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !item.type.isLive()) {
										cacheService.download(item.uri, false);
									}
								} else if (((status == CacheItem.CacheState.PLAYING)
										|| (status == CacheItem.CacheState.STREAMING))
									 && !(playingThisPlaylist && isCurrentItem)) {
									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current item's status is then taken from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused, and left as is
							// otherwise.
							if (playingThisPlaylist) {
								if (isCurrentItem) {
	                                CacheItem.CacheState status;
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											status = CacheItem.CacheState.STREAMING;
										} else {
											status = CacheItem.CacheState.PLAYING;
										}
										cacheService.setStatus(url, status);
										result = true;
									} else if (audioService.isPaused()) {
										cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// Without an audio service only the file checks run; no queued download is
					// retried and no play status is changed.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.isInCache(url)) {
	                            CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.completed) {
									if (!cacheEnabled || (cacheService == null) || (cacheItem.fileName == null) 
											|| (cacheItem.fileName.length() <= 0)
											|| !new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
										cacheService.setCompleted(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (!cacheEnabled || (cacheService == null) || (cacheItem.fileName == null) 
											|| (cacheItem.fileName.length() <= 0)
											|| !new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									} else {
										cacheService.setCompleted(url, true);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(result);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// True when any setStatus or setCompleted call was made; the rows are redrawn only
			// then and only if the task was not cancelled.
			boolean refresh = ((Boolean)result).booleanValue();
			if (!isCancelled() && refresh && (recycler != null)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
}
