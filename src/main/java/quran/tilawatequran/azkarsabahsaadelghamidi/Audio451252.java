/*
 * Shows a fixed list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls. From the list the user can play a track, share it, read its track info, or hand it to
 * a service that sets it as ringtone, notification or alarm sound. Playback runs in AudioService,
 * which the activity binds to in onStart and unbinds from in onStop; state, position, title and
 * error changes arrive as local broadcasts caught by AudioServiceReceiver. The playlist is either
 * built directly from resource arrays in onCreate or loaded or expanded by
 * Audio451252_PlaylistManager, which answers through PlaylistManagerReceiver; each path ends in
 * refreshAdapter and in handing the playlist to the service. Shuffle and repeat choices live in
 * shared preferences and are copied onto both the activity's playlist and the service's, while
 * cache calls go to AudioCacheService directly when connected and through service intents
 * otherwise.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.PlaybackOrder;
import quran.tilawatequran.azkarsabahsaadelghamidi.Playlist.RepeatMode;

/**
 * The activity is its own click listener for the control buttons and its own row click and row
 * context listener for the PlaylistAdapter rows. Clicks on the controls reach onClick, taps on a
 * row reach onRowClick, and long presses reach onRowContextMenu.
 */
public class Audio451252
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextListener
{

    /**
     * These request codes are used three ways: as runtime permission request codes, as the value
     * kept in pendingRequestCode while a permission dialog or settings screen is open, and as the
     * switch keys in handleSavePermission and onRequestPermissionsResult that pick the ringtone
     * type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. The
     * progress dialog starts the metadata fetch, and the info dialog shows its result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Maximum playlist age handed to the manager's LOAD action as MAX_AGE_MILLISECS: 86400000 ms
     * is 24 × 60 × 60 × 1000, one day.
     */
    private static final long MAX_AGE_DAY = 86400000L;

    /**
     * In cacheConnection the cache service is told to use AUDIO_CACHE_FILENAME as its current file
     * and then to merge in AUDIO_CACHE_LOG_FILENAME. AUDIO_PLAYLIST_FILENAME names the file the
     * playlist manager loads from and saves to.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio451252_playlist.json";
    private static final String AUDIO_CACHE_LOG_FILENAME = "Audio451252_cache.dat";

    private static boolean sAudioFirstRun = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * a parent screen in the "material" group can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getNameId, and both share paths
     * pass it to AppInfo.getName for the fallback message.
     */
    int themeId = -1;

    private int trackInfoColor;
    /**
     * Both pending values are -1 when nothing waits. They are set together before a confirm
     * dialog, a runtime permission request or the write-settings screen opens, and read back when
     * the answer arrives in onActivityResult or onRequestPermissionsResult. Every path that ends
     * the request, including cancel and the negative button, resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text given to the track title, kept even when the view is missing. It is saved as
     * "StatusText" across recreation and compared with the no_track string to decide whether a new
     * now-playing text may replace it.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * A single Toast is created lazily and reused, so showToast changes its text and shows it
     * again rather than making a new Toast per message.
     */
    private Toast toast = null;

    /**
     * primaryTint colours play, pause, prev, next, the time and title texts, and the active
     * shuffle or repeat modes; accentTint colours the inactive mode indicators. applyThemeColor
     * replaces both defaults.
     */
    private int primaryTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    /**
     * These flags decide which entries onRowContextMenu adds and whether onCreateOptionsMenu shows
     * the share item as an action or removes it. onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Phase of the current-time blink. The blink runnable applies it and then flips it, so
     * successive ticks alternate between visible and invisible.
     */
    private boolean timeBlinkVisible = false;

    /**
     * The Handler is created while the activity is constructed on the main thread. Runnables
     * posted from fetch-task callbacks therefore run on the main thread, where dialogs may be
     * shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * displayRotation is recorded from the default display in onCreate. autoPlayTrack comes from
     * the launching intent's "AutoPlayTrack" extra; -1 means none, and it is cleared once
     * refreshAdapter or the service connection has acted on it.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. This stops onStart and playTrack from binding a second time while
     * a connection is pending. onStop resets both.
     */
    private boolean serviceBound     = false;
    private boolean bindRequested    = false;
    private boolean cacheBound;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    /**
     * Set true when a configuration change retains a non-configuration instance, and reset to
     * false in onPause.
     */
    private boolean configChanging;
    
    /**
     * The playlist shown in the list. When the service already holds a playlist with the same
     * identity, the connection callback replaces this reference with the service's instance, so
     * both share one object and one current index.
     */
    private Playlist mPlaylist;
    
    private AudioCacheApi cacheApi;
    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Both references come from the binder's serviceReference when a connection is made. Code
     * across the activity checks them for null, since either may be missing before binding and
     * mAudioService is nulled in onDestroy.
     */
    private AudioService mAudioService;
    private AudioCacheService mAudioCacheService;
    
    /**
     * cacheTask is cancelled and dropped in onStop. trackInfoTask is the metadata fetch started in
     * onPrepareDialog; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result is shown.
     */
    private CacheSyncTask cacheTask;
    TrackInfoTask trackInfoTask;

    /**
     * View of the info dialog, inflated in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * These fields hold the info dialog's content and scroll offset so it can be shown again after
     * recreation. onSaveInstanceState writes them and onCreate reads them back under the same
     * keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog is up. It is
     * saved as "GettingTrackInfo", and its presence after recreation makes onCreate load the
     * playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * Uri compared in isHtmlChanged. When a live item's uri equals it, the stream fetch is skipped
     * and the dialog opens without metadata. It is volatile, so a write on any thread is seen by
     * reads on the others.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until OK or cancel closes it; saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * startProgressWhenReady remembers a spinner request made before the options menu existed, and
     * refreshNeeded decides whether the refresh item stays in the menu. Both are saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean refreshNeeded;

    /**
     * Refresh menu item whose action view becomes the spinner. It is null until the menu is built
     * and whenever the item was removed.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * These views are looked up lazily on first use and then cached. onStop nulls the title view
     * and the seek bar so they are found again after the activity restarts.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView trackTitleView;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService. The
     * body reads the action and compares it with both names without changing any activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results for LOAD and EXPAND requests and its errors. It is
     * registered from onStart until onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED: take the manager's current playlist, give it the saved shuffle and repeat
            // modes, align it with the service, show it and save it.
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before mPlaylist is replaced. If the service has no playlist, or
                // holds one with the same identity as the old mPlaylist, the service is reset onto
                // the new playlist; a different playlist in the service is left playing.
                boolean resetPlayer = false;
                AudioService audioService = mAudioService;
                if (null != audioService) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (null == playerPlaylist ||
                          playerPlaylist.isSameAs(mPlaylist)) {
                        resetPlayer = true;
                    }
                }
                // Read before mPlaylist is reassigned. The saved preference wins whenever
                // preferences are available, so the new playlist carries the user's last modes
                // rather than whatever the loaded file held.
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder playbackOrder = getShuffleMode();
                Playlist playlist = Audio451252_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.playbackOrder = playbackOrder;
                    // Aligns the new playlist's current index with what the service is playing
                    // before the list is redrawn, so the right row is marked.
                    syncServicePlaylist(mPlaylist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    // resetPlayer can only be true when mAudioService was non-null at the top of
                    // this branch. startIndex goes back to 0 each time the service is given a
                    // playlist here.
                    if (resetPlayer) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                    updateTrackUi();

                    // A paused track keeps its time visible instead of blinking.
                    if (null != mAudioService && isCurrentPlaylistPlaying()
                            && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                        stopCurrentTimeBlink();
                    }
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // NOT_LOADED means there is no usable saved playlist, so it is rebuilt from
                // resources through EXPAND. The answer arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED: the same adoption as LOADED but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops even when no playlist came back.
                boolean resetPlayer = false;
                AudioService audioService = mAudioService;
                if (null != audioService) {
                    Playlist playerPlaylist = audioService.getPlaylist();
                    if (null == playerPlaylist ||
                          playerPlaylist.isSameAs(mPlaylist)) {
                        resetPlayer = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder playbackOrder = getShuffleMode();
                Playlist playlist = Audio451252_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.playbackOrder = playbackOrder;
                    syncServicePlaylist(mPlaylist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (resetPlayer) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                }
                stopProgressAnimation();
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum name, and PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING is
                // acted on, to stop the spinner started by expandPlaylist.
                String packedStatus = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.STATUS");
                if (null != packedStatus) {
                    PlaylistStatus status = PlaylistStatus.valueOf(packedStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            stopProgressAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts from the audio service; registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist that is not this screen's are dropped, so another
            // screen's playback does not change these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.STATE");
                // The STATE extra carries the name of an AudioService.PlaybackState constant,
                // parsed with valueOf.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing: show the coming title and the pause button, blink the time, and
                    // reset progress to 0:00 until a position arrives.
                    case Preparing:
                        if (null != mAudioService) {
                            setTrackTitleText(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startCurrentTimeBlink();
                        if (null != mSeekBar) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: progress goes back to 0, the play button shows and the time blinks.
                    // The title is cleared unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startCurrentTimeBlink();
                        if (null != statusText && false == statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing: updateTrackUi sets the seek bar maximum from the duration and
                    // starts the once-a-second position poll.
                    case Playing:
                        updateTrackUi();
                        updatePlayPauseButtons(true);
                        startCurrentTimeBlink();
                        break;
                    // Paused: stopCurrentTimeBlink leaves the time visible and still.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopCurrentTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so their per-row state follows the
                // player.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != mSeekBar) {
                    // The position is in the same units as the seek bar maximum, which comes from
                    // getDuration. The same value is formatted as the current time text.
                    int seekPosition = intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_POSITION", 0);

                    mSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text that arrives while the
                // service is stopped shows as blank unless the title reads no_track. With
                // statusText "Error" the title becomes ""; with statusText equal to no_track the
                // new text is shown.
                if (null == text || 0 == text.length()) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (null != mAudioService
                          && AudioService.PlaybackState.Stopped == mAudioService.getState()) {
                        if (null != statusText
                              && false == statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. statusText then holds it, so updateTrackUi
                // does not overwrite it with the now-playing text.
                String message = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for every row with the files on
     * disk and with what the service is playing. It returns Boolean true when any record changed.
     * The activity field must be set before execute, and onPostExecute redraws the list on the
     * main thread only after a change.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio451252 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            boolean listChanged = false;
            // Without a playlist or a connected cache service nothing is checked and false is
            // returned.
            if (null != playlist && null != activity.mAudioCacheService) {
                // Read once per run, so a connectivity change during the loop takes effect only on
                // the next run.
                boolean cacheAllowed = ConnectivityChecker.isCacheAllowed();
                boolean autoDownload = ConnectivityChecker.isAutoDownloadEnabled();

                if (null != activity.mAudioService) {

                    // Rows are matched against the service's current item only when the service
                    // holds this playlist; otherwise AudioItem.empty() is the item they are
                    // compared with.
                    boolean isSamePlaylist = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());

                    AudioItem playingItem = (isSamePlaylist) ?
                            activity.mAudioService.getCurrentItem() :
                              AudioItem.empty();

                    int listCount = activity.mPlaylist.size();

                    // The loop ends early on cancel and returns whatever listChanged holds;
                    // onPostExecute then skips the redraw.
                    for (int i = 0; i < listCount && false == isCancelled(); ++i) {
                        AudioItem item = activity.mPlaylist.getItem(i);

                        if (null != item) {

                            String playerUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if (activity.mAudioCacheService.isInCache(playerUri)) {

                                CacheItem cacheItem = activity.mAudioCacheService.getCacheItem(playerUri);
                                // A completed record loses its completed flag when its file is
                                // gone or caching is not allowed.
                                if (cacheItem.completed) {
                                    if (!(cacheAllowed && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.mAudioCacheService.setCompleted(playerUri, false);
                                        listChanged = true;
                                    }
                                }
                                else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
                                    // A DOWNLOADED record becomes completed when its file exists
                                    // and caching is allowed; otherwise it falls back to NONE.
                                    // Either way the row counts as changed.
                                    if (cacheAllowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.mAudioCacheService.setCompleted(playerUri, true);
                                    }
                                    else {
                                        activity.mAudioCacheService.setStatus(playerUri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // Taken from the CacheItem fetched before the updates above.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued remote tracks that are not live
                                // streams are downloaded, with false passed as the second
                                // argument.
                                if (autoDownload && CacheItem.CacheState.QUEUED == state) {
                                    if (item.isRemote() &&
                                          false == item.type.isLive()) {
                                        activity.mAudioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((CacheItem.CacheState.PLAYING == state
                                        || CacheItem.CacheState.STREAMING == state)
                                        && (false == isSamePlaylist
                                        || false == isPlayingItem)) {
                                    // A PLAYING or STREAMING mark becomes STOPPED when its row is
                                    // not the service's current item. It also becomes STOPPED on
                                    // any row when another playlist is playing.
                                    activity.mAudioCacheService.setStatus(playerUri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // The playing row takes its status from the service: playing and
                            // streaming gives STREAMING, other playing gives PLAYING, and paused
                            // gives PAUSED. In any other service state the row is skipped by
                            // continue without setting listChanged.
                            if (isSamePlaylist && isPlayingItem) {
                                CacheItem.CacheState status;
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.mAudioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.mAudioCacheService.setStatus(playerUri, status);
                                listChanged = true;
                            }
                        }
                    }
                }
                else {

                    // With no audio service only the completed and DOWNLOADED reconciliation runs.
                    // Rows that need no change are skipped by continue before listChanged is set.
                    int listCount = activity.mPlaylist.size();

                    for (int i = 0; i < listCount && false == isCancelled(); ++i) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.mAudioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if (cacheAllowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.mAudioCacheService.setCompleted(uri, false);
                                }
                                else {
                                    if (CacheItem.CacheState.DOWNLOADED != cacheItem.state) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.mAudioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.mAudioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here.
            boolean listChanged = (Boolean)result;
            if (false == isCancelled() && listChanged && null != activity.mRecyclerView) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection the activity fetches the service and refreshes the controls. It then makes the
     * two playlists agree and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                      IBinder binder) {
            mAudioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateTrackUi();
            
            if (mAudioService != null && isCurrentPlaylistPlaying()
                    && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                stopCurrentTimeBlink();
            }
           
            if (null != mPlaylist && null != mAudioService) {
                Playlist playlist = mAudioService.getPlaylist();

                // A non-empty service playlist with the same identity is adopted and shown, while
                // a different non-empty one in the service is left alone. An empty or missing
                // service playlist is replaced by this activity's.
                if (null != playlist && 0 != playlist.size()) {
                    if (mPlaylist.isSameAs(playlist)) {
                        // Sharing the service's object keeps the current index and state the
                        // service has already moved on to.
                        mPlaylist = playlist;
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoStart(false);
                }
                // A requested track wins over autoPlayFirst. Both are consumed here, so a later
                // reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Modes are shown only now because getShuffleMode and getRepeatMode may fall back to
            // the playlist's or the service's values.
            updateModeIndicators();
        }
        
        // Only the flag is cleared; mAudioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                      IBinder binder) {
            // On connection the cache service is pointed at the current cache file and then told
            // to merge the log file into it.
            mAudioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            mAudioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            mAudioCacheService.loadAndMerge(AUDIO_CACHE_LOG_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears cacheApi along with the bound flag.
            cacheApi = null;
        }
    };

    /**
     * Each tick applies the current phase to the time view and flips it. Nothing happens while the
     * view has not been looked up.
     */
    private BlinkTimer mTimeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (null != mCurrentTimeView) {
                mCurrentTimeView.setVisibility(
                        (timeBlinkVisible ?
                                View.VISIBLE :
                                View.INVISIBLE));
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Runs once a second through the seek bar's message queue while the service is playing, and
     * stops rescheduling itself as soon as it is not. A position of -1 is passed to the seek bar
     * unchanged and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != mAudioService) {
                if (null != mSeekBar) {
                    int position = mAudioService.getPosition();
                    if (-1 != position) {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        mSeekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then artist, album and date in parentheses
     * joined by ", " with empty parts left out, then the uri when the item has one. The result is
     * wrapped in the listening_to string. Title "T", artist "A", album "B" and uri "u" give "T (A,
     * B) u". An empty title falls back to the bare uri, and an item with neither gives an empty
     * argument.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (null != item) {
            String title = item.title;
            if (null != title && 0 < title.length()) {
                boolean hasArtist = (null != item.artist && 0 < item.artist.length());
                boolean hasAlbum = (null != item.album && 0 < item.album.length());
                boolean hasYear = (null != item.date && 0 < item.date.length());
                if (hasArtist || hasAlbum || hasYear) {
                    String label = title + " (";
                    // With an artist the parts read "A", "A, B", "A, D" or "A, B, D". Without an
                    // artist the date alone gives "D", handled below.
                    if (hasArtist) {
                        label += item.artist;
                        if (hasAlbum) {
                            label += ", " + item.album;
                        }
                        if (hasYear) {
                            label += ", " + item.date;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            label += item.date;
                        }
                    }
                    else {
                        // Album without artist: "B", or "B, D" with a date, so title "T" becomes
                        // "T (B, D)".
                        label += item.album;
                        if (hasYear) {
                            label += ", " + item.date;
                        }
                    }
                    title = label + ")";
                }
                result = item.hasUri()
                        ? ((0 < title.length()) ? title + " " : title) + item.uri
                        : title;
            }
            else if (null != item.uri && 0 < item.uri.length()) {
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request first so the permission callbacks know which track and type to use.
     * Without the storage permission it either explains and asks through a confirm dialog, or asks
     * directly, and then returns; the answer arrives in onRequestPermissionsResult. With the
     * permission it sets the sound at once and clears the pending values.
     */
    private void handleSavePermission(int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (PackageManager.PERMISSION_GRANTED !=
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request uses the stored pendingRequestCode, so
                                        // onRequestPermissionsResult receives the same code that
                                        // picks the ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Audio451252.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        Audio451252.this.pendingRequestCode = -1;
                                        Audio451252.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio451252.this.pendingRequestCode = -1;
                                Audio451252.this.pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file, passing maxAge as
        // MAX_AGE_MILLISECS. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.action.LOAD",
                null, this, Audio451252_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // with back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the info dialog fields. Metadata is used unless it is null or the very instance
     * returned by StreamMetadata.empty(), compared by reference. The now-playing text is appended
     * to the title after two line separators, and the status lists online state, listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are always cleared, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String status;
        if (null != metadata && StreamMetadata.empty() != metadata) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getNowPlaying().length() > 0
                    ? item.title + separator + separator + metadata.getNowPlaying()
                    : item.title;

            status = getString(metadata.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + separator +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from fetch-task callbacks and from error paths. The task and pending item are cleared
     * at once, so a later cancel or recreation no longer refers to them. The dialog work is posted
     * to the main-thread handler, which removes the progress dialog before opening the info dialog
     * scrolled to the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(PlaybackOrder playbackOrder) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            // Shuffle on puts the primary tint over the current image. Sequential and any other
            // order reset the image and take the accent tint.
            switch (playbackOrder) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle choice to both playlists, updates the indicator, saves the choice as
     * PLAYLIST_MODE and shows the message if it is non-empty. Menu items pass null so they stay
     * silent.
     */
    private void setShuffleMode(PlaybackOrder playbackOrder, String message) {
        if (null != mPlaylist) {
            mPlaylist.playbackOrder = playbackOrder;
            // Turning shuffle on reshuffles this playlist every time, even when it was already
            // shuffled.
            if (PlaybackOrder.SHUFFLE == playbackOrder) {
                mPlaylist.shuffle();
            }
        }

        Playlist playerPlaylist = (null != mAudioService)
                ? mAudioService.getPlaylist()
                  : null;

        if (null != playerPlaylist) {
            playerPlaylist.playbackOrder = playbackOrder;
            if (PlaybackOrder.SHUFFLE == playbackOrder) {
                boolean reusedOrder = false;
                // reuse this activity's shuffle order so both playlists play in the same order
                if (null != mPlaylist &&
                        null != mPlaylist.shuffleOrder) {
                    // The order is copied only when the sizes agree or the service list is empty.
                    // With 10 entries in this order and 10 service items the service gets a copy;
                    // with 12 service items it shuffles on its own.
                    if (null == playerPlaylist.items ||
                            0 == playerPlaylist.items.size() ||
                            mPlaylist.shuffleOrder.size() == playerPlaylist.items.size()) {
                        playerPlaylist.shuffleOrder = new ArrayList<>(mPlaylist.shuffleOrder);
                        reusedOrder = true;
                    }
                }
                if (false == reusedOrder) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playbackOrder);

        SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                // commit writes synchronously, so the value is stored before the method returns;
                // getSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if (null != message && 0 < message.length()) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            // Off and any unlisted mode show the plain repeat image in the accent tint. One-track
            // uses the repeat-one image and all-tracks the plain image, both in the primary tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service through setRepeatMode, to the activity's playlist through its
     * field, and to preferences under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (null != mAudioService) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (null != mPlaylist) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != message && 0 < message.length()) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when the caller says playing
        // and this screen's playlist is the service's; play shows otherwise.
        playing = playing && isCurrentPlaylistPlaying();

        if (null == mPlayButton) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != mPlayButton) {
            mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (null == mPauseButton) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != mPauseButton) {
            mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. For a live item a false result skips
     * the stream fetch and opens the dialog without metadata.
     */
    private boolean isHtmlChanged(String html) {
        return (null != html
                && !html.equals(lastBadHtml));
    }

    /**
     * False when the cache service is not connected or the name is null or empty. Otherwise the
     * cache service maps the name to a path, which is checked with File.exists.
     */
    private boolean isCachedFileOnDisk(String path) {
        return null != mAudioCacheService && null != path && 0 < path.length()
                && new File(mAudioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Sends the user to the system screen that lets this package modify system settings. The
     * answer returns in onActivityResult under request code 50, which then moves on to the storage
     * permission step. A negative button or cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:quran.tilawatequran.azkarsabahsaadelghamidi"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio451252.this.pendingRequestCode = -1;
                                Audio451252.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio451252.this.pendingRequestCode = -1;
                        Audio451252.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (null != message && 0 < message.length()) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Brings the service playlist in line with a freshly loaded playlist, keeping the service's current track.
    private void syncServicePlaylist(Playlist playlist) {
        // With the service connected, hands it the playlist after aligning the playlist's current
        // index and state with the service. If the service's playlist has a different identity,
        // the method returns without touching the service. The service's own index is reused while
        // it still points at its current item; otherwise that item is looked up in the new
        // playlist, first as an item and then by uri.
        if (null != mAudioService && null != playlist) {
            Playlist playerPlaylist = mAudioService.getPlaylist();
            if (null != playerPlaylist) {
                Playlist.normalize();
                // Callers assign the new playlist to mPlaylist before calling, so this compares
                // the service's playlist with the new one; when they are equal no index alignment
                // is done.
                if (!playerPlaylist.isEqualTo(mPlaylist)) {
                    if (!playerPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int playerIndex = playerPlaylist.getCurrentIndex();
                    // If the service's playlist is at index 3 and its item 3 matches the current
                    // item, the new playlist is set to index 3. If item 3 differs, the current
                    // item's position in the new list is used, and -1 leaves the index unchanged.
                    if (-1 == playerIndex
                            || !AudioItem.areSame(playerPlaylist.getItem(playerIndex), mAudioService.getCurrentItem())) {
                        AudioItem item = mAudioService.getCurrentItem();
                        if (null != item) {
                            playerIndex = playlist.indexOf(item);
                            if (-1 == playerIndex) {
                                playerIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            playerIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(playerIndex)) {
                        playlist.setCurrentIndex(playerIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist, even when no
                // index changed.
                playlist.state = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.startIndex = 0;
        }
    }

    /**
     * A colour of -1 means the primary tint is derived from the toolbar theme's text colour; if
     * that theme attribute is missing, the previous primaryTint stays. The accent tint is read
     * from the same themed context with the primary tint passed in, and otherwise equals the
     * primary tint. onCreate calls this with -1 and onToolbarSwatchReady with the dark swatch.
     */
    private void applyThemeColor(int color) {
        if (-1 == color) {
            int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (0 != attrId) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
                primaryTint = color;
            }
        }
        else {
            primaryTint = color;
        }

        accentTint = primaryTint;
        int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (0 != attrId) {
            accentTint = ThemeUtils.readAccentColor(ThemeUtils.getThemedContext(this, attrId), primaryTint);
        }

        ImageView imageView = null;

        imageView = (ImageView)findViewById(R.id.play);
        if (null != imageView) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (null != imageView) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(primaryTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (null != imageView) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (null != imageView) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != imageView) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, a non-live
     * track, and a phone when the type is ringtone. Each failing check shows its own long toast.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (hasExternalStorage()) {
            if (null != mPlaylist) {
                AudioItem item = mPlaylist.isValidIndex(trackIndex) ?
                        mPlaylist.getItem(trackIndex) :
                          null;
                if (null != item) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.folder);
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (null == mTotalTimeView) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != mTotalTimeView) {
            mTotalTimeView.setText(text);
        }
    }

    /**
     * Sets the current index first so the playlist handed to the service already points at the
     * chosen track, then starts the play action with TRACK_INDEX. Nothing starts when the adapter
     * has no item at that index or the service is not connected.
     */
    private void playTrack(final int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = ((null == adapter) ? null : (AudioItem) adapter.getItem(index));
        if (null != item && null != mAudioService) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;
            mAudioService.setAutoStart(false);

            Intent intent = new Intent(
                    mAudioService.getPlayAction(),
                    null, this, mAudioService.getClass());
            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateTrackUi treat the title as unknown and
            // take the now-playing text from the service.
            trackTitleView = null;
            // When not bound, the method binds with the same intent; onServiceConnected then
            // refreshes the controls.
            if (false == serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateTrackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (null == mCurrentTimeView) {
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != mCurrentTimeView) {
            mCurrentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws
     * IllegalArgumentException, so callers may pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view cannot be found, so the text still reaches
        // onSaveInstanceState and later comparisons.
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the manager's current playlist to a new one with this screen's id, source, modes and
     * owner, built without withTracks. It then asks the manager to fill it from the four resource
     * arrays and save the result to the playlist file. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio451252_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This id is the same one onCreate uses when it builds the playlist directly.
        builder.id = "Audio451252/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        Audio451252_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio451252_track_files);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio451252_track_titles);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio451252_track_descriptions);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio451252_track_types);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressAnimation();
    }

    /**
     * Installs or updates the adapter and restores the saved scroll position. It then performs any
     * pending auto-play, but only once the service is connected.
     */
    private void refreshAdapter() {
        if (null == mRecyclerView) {
            return;
        }
        if (null == mRecyclerView.getAdapter()) {
            // The activity fills all three constructor arguments.
            mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        restoreListPosition();
        if (null != mPlaylist && null != mAudioService) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist. A service that is playing anything, or paused on this playlist, is not
                // interrupted, yet autoPlayTrack is still cleared.
                if (mAudioService.isStopped() || mAudioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoPlayFirst there is nothing to do, and the flag is already false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in this named file, while the list position uses getPreferences,
        // the activity's own file.
        return getSharedPreferences("quran.tilawatequran.azkarsabahsaadelghamidi.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns OFF by default whenever preferences exist, so the playlist,
     * service and OFF fallbacks are used only if getSharedPreferences gives null. A stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode value = getSavedRepeatMode();
        if (null == value) {
            if (null != mPlaylist) {
                value = mPlaylist.repeatMode;
            }
            else if (null != mAudioService) {
                value = mAudioService.getRepeatMode();
            }
            else {
                value = RepeatMode.OFF;
            }
        }

        return value;
    }

    /**
     * Follows the same pattern as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as
     * the default.
     */
    private PlaybackOrder getShuffleMode() {
        PlaybackOrder value = getSavedShuffleMode();
        if (null == value) {
            if (null != mPlaylist) {
                value = mPlaylist.playbackOrder;
            }
            else if (null != mAudioService) {
                value = mAudioService.getPlaybackOrder();
            }
            else {
                value = PlaybackOrder.SEQUENTIAL;
            }
        }

        return value;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode value = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String valueString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            value = RepeatMode.valueOf(valueString);
        }
        return value;
    }

    private PlaybackOrder getSavedShuffleMode() {
        PlaybackOrder value = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String valueString = prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
            value = PlaybackOrder.valueOf(valueString);
        }
        return value;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (null != preferences) {
            int position = preferences.getInt("listIndex", 0);
            if (null != mLayoutManager) {
                mLayoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (null != mLayoutManager) {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, such as with an empty list, and row 0 is
            // saved in that case.
            index = (-1 == index) ? 0 : index;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != mPlaylist) {
                        // The playlist's state and current index are stored next to the scroll
                        // position.
                        editor.putString("playerState", mPlaylist.state.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (null == mSeekBar) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != mSeekBar) {
            mSeekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist with this screen's identity, in any playback
     * state, not only while playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (null != mAudioService && null != mPlaylist && mPlaylist.isSameAs(mAudioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Below API level M apps may write system settings without asking, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void stopCurrentTimeBlink() {
        if (null != mTimeBlinker) {
            mTimeBlinker.stop();
        }
        // The time stays shown, whichever phase the blink stopped in.
        if (null != mCurrentTimeView) {
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with the spinner layout when the menu exists. Otherwise the
     * request is remembered and onCreateOptionsMenu repeats it.
     */
    private void startProgressAnimation() {
        boolean pending;
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
            pending = false;
        } else {
            // the menu item is not there yet; start once the options menu is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also drops a request that was still waiting for the menu.
     */
    private void stopProgressAnimation() {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up each time because onStop drops it, and without one the method does nothing. When
     * this screen's playlist is not the service's, the controls are disabled and reset to 0:00,
     * with no_track and a blinking time.
     */
    private void updateTrackUi() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != mSeekBar) {
            if (null != mAudioService && isCurrentPlaylistPlaying()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasCurrentTrack()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The title is taken from the service only when none is known or it reads
                    // no_track, so an error or other message already shown is kept.
                    if (null == trackTitleView || null == statusText ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(mAudioService.getNowPlayingText());
                    }
                    int position = mAudioService.getPosition();
                    String string = null;
                    if (-1 != position) {
                        mSeekBar.setProgress(position);
                        string = TimeFormatter.formatMillis(position);
                    } else {
                        mSeekBar.setProgress(0);
                        string = "0:00";
                    }
                    setCurrentTimeText(string);

                    int duration = mAudioService.getDuration();
                    if (-1 != duration) {
                        string = TimeFormatter.formatMillis(duration);
                    } else {
                        string = "0:00";
                    }
                    setTotalTimeText(string);

                    // Starts the once-a-second progress poll while playing.
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                
                // A new listener is attached on every call. User drags seek the service only when
                // it plays this playlist, but the time text follows the drag either way.
                mSeekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                if (fromUser && null != mAudioService) {
                                    if (isCurrentPlaylistPlaying()) {
                                        mAudioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // The play and pause buttons follow the service's playing state, further limited
                // to this playlist inside updatePlayPauseButtons.
                updatePlayPauseButtons(mAudioService.isPlaying());
                return;
            }
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            startCurrentTimeBlink();
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist becomes the manager's current one before the SAVE action starts, so the manager
     * writes this playlist to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.action.SAVE",
                null, this, Audio451252_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.PlaylistManager.extra.FILENAME",
                AUDIO_PLAYLIST_FILENAME);
        Audio451252_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startCurrentTimeBlink() {
        // Nothing starts while the time view is unknown, and the time is made visible as the blink
        // begins.
        if (null != mTimeBlinker && null != mCurrentTimeView) {
            mTimeBlinker.start();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onRowClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index and its group id names the action, which is how
     * onContextItemSelected recovers both. Group 6 is track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share. An invalid index adds nothing, while a null item gets the
     * generic header and no info entry but still the other entries.
     */
    @Override
    public final void onRowContextMenu(ContextMenu menu, int index) {
        if (null != mPlaylist && mPlaylist.isValidIndex(index)) {
            AudioItem item = mPlaylist.getItem(index);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio451252_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        String groupName = "material";
        return parentChecker.isReachable(this, groupName);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code used by requestWriteSettingsPermission. If the permission is now
     * granted and a request is pending, the flow continues with the storage permission step; if
     * not, the pending request is dropped. super runs in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleSavePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and plays its current index, or 0
                    // without a playlist, with PLAYER_TYPE 0. Nothing happens while the service is
                    // not connected.
                    if (null != mAudioService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                        Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX",
                                ((null != mPlaylist) ?
                                        mPlaylist.getCurrentIndex() :
                                          0));
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (null != mAudioService) {
                        Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (null != mAudioService) {
                        Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When this playlist is the service's, prev goes to the service. Otherwise
                    // only the list's current row moves back and nothing plays.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (null != mPlaylist) {
                            mPlaylist.moveToPrevious();
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    // Next splits the same way, advancing the list manually when the service holds
                    // some other playlist.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (null != mPlaylist) {
                            mPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, with a toast naming the new state.
                    if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(
                                PlaybackOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        setShuffleMode(
                                PlaybackOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
                    // new mode.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(
                                    RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(
                                    RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(
                                    RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the track context menu. onRowContextMenu adds groups 1 to 4 and 6; the other
     * groups are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem actionItem) {
        // Item ids carry the row index, and -1 goes straight to the superclass.
        boolean handled = true;

        int index = actionItem.getItemId();

        if (-1 != index) {
            // Track info: the item is remembered and the progress dialog shown, and
            // onPrepareDialog then starts the fetch for pendingInfoItem.
            if (6 == actionItem.getGroupId()) {
                if (null != mPlaylist) {
                    AudioItem item = mPlaylist.getItem(index);
                    if (null != item) {
                        pendingInfoItem = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            }
            else if (1 == actionItem.getGroupId()) {
                // The ringtone, notification and alarm groups first make sure system settings may
                // be written, then go through the storage permission step in handleSavePermission.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        handleSavePermission(RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                    }
                }
            }
            else if (2 == actionItem.getGroupId()) {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        handleSavePermission(NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                    }
                }
            }
            else if (3 == actionItem.getGroupId()) {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        handleSavePermission(ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                    }
                }
            }
            else if (4 == actionItem.getGroupId()) {
                // Share sends the track label as plain text; an empty label falls back to
                // listening_to with the app name.
                if (showShareOption) {
                    Intent intent = null;
                    if (null != mPlaylist) {
                        AudioItem item = mPlaylist.getItem(index);
                        if (null != item) {
                            String message = buildTrackLabel(item);
                            if (0 == message.length()) {
                                message = getString(R.string.listening_to, AppInfo.getName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
            }
            else if (11 == actionItem.getGroupId()) {
                // Download then play, for remote tracks that are not live: a PendingIntent that
                // plays this index of this playlist goes along with the download request. It goes
                // to the connected cache service, or as the AUTOPLAY_INTENT extra of a DOWNLOAD
                // intent when the service is not connected.
                if (null != mPlaylist) {
                    AudioItem item = mPlaylist.getItem(index);
                    if (null != item
                            && item.isRemote()
                            && false == item.type.isLive()) {
                        // PendingIntent.getService treats Intents that differ only in extras as
                        // equal and tells them apart by request code, so these request codes are
                        // what keep one track's play intent from being matched to another's.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = mPlaylist;
                        String title = item.title;
                        Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", index);
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 0);
                        if (null != playlist) {
                            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio451252_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TITLE", title);
                        }
                        // A second PendingIntent wraps the manager's load intent for the playlist
                        // file and travels as PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio451252_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent result = PendingIntent.getService(this, requestCode, intent, 0);
                        if (null != result) {
                            if (null != mAudioCacheService) {
                                mAudioCacheService.downloadWithOptions(item.uri, false, true, result);
                            }
                            else {
                                Intent downloadIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY_INTENT",
                                        result);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if (12 == actionItem.getGroupId()) {
                // Download only, again limited to remote tracks that are not live; AUTOPLAY is
                // false on the intent path.
                if (null != mPlaylist) {
                    AudioItem item = mPlaylist.getItem(index);
                    if (null != item && item.isRemote() && !item.type.isLive()) {
                        if (null != mAudioCacheService) {
                            mAudioCacheService.download(item.uri, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            else if (13 == actionItem.getGroupId()) {
                // Cancel runs only while the cache service is connected.
                if (null != mPlaylist && null != mAudioCacheService) {
                    AudioItem item = mPlaylist.getItem(index);
                    if (null != item) {
                        mAudioCacheService.cancelDownload(item.uri);
                    }
                }
            }
            else if (14 == actionItem.getGroupId() || 15 == actionItem.getGroupId()) {
                // Both groups simply play the row.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            else if (16 == actionItem.getGroupId())
            {
                // Pause, and stop below, act only when the row is the current track of the
                // playlist the service holds.
                if (null != mAudioService && null != mPlaylist
                          && mPlaylist.isSameAs(mAudioService.getPlaylist())
                          && mPlaylist.isCurrentIndex(index)) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoStart(false);
                    Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
            }
            else if (17 == actionItem.getGroupId())
            {
                if (null != mAudioService && null != mPlaylist
                          && mPlaylist.isSameAs(mAudioService.getPlaylist())
                          && mPlaylist.isCurrentIndex(index)) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoStart(false);
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
            }
            else if (18 == actionItem.getGroupId())
            {
                // Restart from the beginning. For the current track the service seeks to 0 and its
                // cached progress resets; for any other row only the cached progress resets, which
                // needs the cache service. Rows redraw only when something was reset.
                if (null != mAudioService && null != mPlaylist) {
                    boolean updateList = false;
                    if (mPlaylist.isSameAs(mAudioService.getPlaylist())
                              && mPlaylist.isCurrentIndex(index)) {
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoStart(false);
                        mAudioService.seekTo(0);
                        if (null != mAudioCacheService) {
                            mAudioCacheService.setProgress(mPlaylist.getUri(index), 0);
                        }
                        updateList = true;
                    }
                    else if (null != mAudioCacheService) {
                        mAudioCacheService.setProgress(mPlaylist.getUri(index), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if (19 == actionItem.getGroupId())
            {
                // Deletes the cached file, directly through the connected cache service or with a
                // DELETE intent otherwise.
                if (null != mPlaylist) {
                    AudioItem item = mPlaylist.getItem(index);
                    if (null != item) {
                        if (null == mAudioCacheService) {
                            Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        else {
                            mAudioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
            }
            else {
                handled = super.onContextItemSelected(actionItem);
            }
        } else {
            handled = super.onContextItemSelected(actionItem);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list and restores saved state. It then gets the playlist in one
     * of three ways: wait for a load or expand already under way, load the saved file, or build it
     * from resource arrays when the tracks need no expanding. Ads, display rotation and theme
     * colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio451252_activity_title);

        // The control bar is inflated from a stub. View.NO_ID keeps the inflated layout's own id,
        // and an inflate that returns null hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (null == contentView) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == mPlayButton) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != mPlayButton) {
            mPlayButton.setOnClickListener(this);
        }

        if (null == mPauseButton) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != mPauseButton) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Not null-checked, so the layout must provide R.id.recycler. Fixed size tells the
        // RecyclerView that adapter changes do not alter its own size.
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (-1 == themeId) {
            themeId = AppInfo.getNameId(this);
        }

        boolean pendingTrackInfoReset = false;
        // The keys here mirror those written in onSaveInstanceState. A saved pending info item
        // means a fetch was interrupted, which pendingTrackInfoReset records.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfoReset = null != pendingInfoItem;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Every assignment in this class sets autoPlayFirst to false, so only autoPlayTrack can
        // start playback by itself.
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast will deliver the playlist. On a fresh start the refresh item is enabled for
        // expandable playlists, and the spinner runs if an expand is under way.
        if (Audio451252_PlaylistManager.isLoadingOrExpanding(this)) {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio451252_track_types,
                        R.array.Audio451252_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio451252_PlaylistManager.isExpanding(this)) {
                startProgressAnimation();
            }
        } else {
            // Expandable playlists come from the manager; all others are built here and shown at
            // once.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio451252_track_types,
                            R.array.Audio451252_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a file up to a day old is accepted. While a track info dialog is being
                // restored or fetched, the max age is 0 instead.
                long maxAge = (false == showingTrackInfo
                        && false == pendingTrackInfoReset)
                        ? MAX_AGE_DAY
                        : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio451252/playlist_0";
                builder = builder.withTracks(
                        this,
                        R.array.Audio451252_track_files,
                        R.array.Audio451252_track_titles,
                        R.array.Audio451252_track_descriptions,
                        R.array.Audio451252_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = getClass().getName();
                mPlaylist = builder.build();

                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, linearLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * The info dialog's view is inflated here and kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel mark the dialog closed. Cancelling the progress dialog
     * while a fetch is running cancels the fetch and removes the dialog, so it is built afresh
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogInstance;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialogInstance = new AlertDialog.Builder(this)
                          .setTitle(R.string.track_info_dialog_title)
                          .setView(trackInfoView)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int whichButton) {
                                          showingTrackInfo = false;
                                      }
                                  })
                          .setOnCancelListener(
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          showingTrackInfo = false;
                                      }
                                  }
                          )
                          .create();
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialogInstance = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialogInstance = super.onCreateDialog(id);
                break;
            }
        }
        return dialogInstance;
    }

    /**
     * The share item is either placed in the action bar with its icon or removed. The refresh item
     * is kept only when refreshNeeded, and a spinner requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (null != menuItem) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != menuItem) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Kept so later spinner starts and stops can reach the item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave processed false, including both shuffle items after applying their mode,
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (null != mPlaylist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != mPlaylist) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != mPlaylist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            // With a current track in the service, the message is listening_to with the
            // now-playing text, then a space and the track uri. Without one, the playlist's
            // current item is labelled by buildTrackLabel, and an empty message falls back to the
            // app name.
            case R.id.share: {
                String message = "";
                if (null != mAudioService && mAudioService.hasCurrentTrack()) {
                    String titleText = mAudioService.getNowPlayingText();
                    if (null != titleText && 0 < titleText.length() &&
                            !titleText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (null != currentItem && currentItem.hasUri()) {
                        if (0 < message.length()) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (null != mPlaylist && -1 != mPlaylist.getCurrentIndex()) {
                    message = buildTrackLabel(mPlaylist.getCurrentItem());
                }
                if (0 == message.length()) {
                    message = getString(R.string.listening_to, AppInfo.getName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.stop:
                if (null != mAudioService) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                break;
            default:
                processed = false;
                break;
        }
        if (!processed)
        {
            processed = super.onOptionsItemSelected(item) ;
        }
        return processed;
    }

    /**
     * The scroll position and playlist state are saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * TRACK_INFO_DIALOG shows each section, with its heading and line, only when its text is
     * non-empty. TRACK_INFO_PROGRESS_DIALOG starts the fetch: live items read stream metadata
     * unless their uri equals lastBadHtml, asset items read metadata from the asset file, and all
     * others go to HtmlFetchTask. Each result ends in showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != titleView) {
                        // A missing or empty title shows track_has_no_title.
                        String title = (null != trackInfoTitle && 0 < trackInfoTitle.length()) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    boolean artistFilled = false;
                    View streamArtistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View streamArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && 0 < trackInfoArtist.length()) {
                        artistFilled = true;
                    }
                    if (null != streamArtistHeader) {
                        streamArtistHeader.setVisibility(artistFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != streamArtistLine) {
                        streamArtistLine.setVisibility(artistFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != artistView) {
                        if (artistFilled) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                        else {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    boolean albumFilled = false;
                    View streamAlbumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View streamAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && 0 < trackInfoAlbum.length()) {
                        albumFilled = true;
                    }
                    if (null != streamAlbumHeader) {
                        streamAlbumHeader.setVisibility(albumFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != streamAlbumLine) {
                        streamAlbumLine.setVisibility(albumFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != albumView) {
                        if (albumFilled) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                        else {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    boolean yearFilled = false;
                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && 0 < trackInfoYear.length()) {
                        yearFilled = true;
                    }
                    if (null != yearHeader) {
                        yearHeader.setVisibility(yearFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(yearFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != yearView) {
                        if (yearFilled) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                        else {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    boolean shoutcastFilled = false;
                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && 0 < trackInfoShoutcast.length()) {
                        shoutcastFilled = true;
                    }
                    if (null != shoutcastHeader) {
                        shoutcastHeader.setVisibility(shoutcastFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(shoutcastFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != shoutcastView) {
                        if (shoutcastFilled) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                        else {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    boolean descriptionFilled = false;
                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && 0 < trackInfoDescription.length()) {
                        descriptionFilled = true;
                    }
                    if (null != descriptionHeader) {
                        descriptionHeader.setVisibility(descriptionFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(descriptionFilled ? View.VISIBLE : View.GONE);
                    }
                    if (null != descriptionView) {
                        if (descriptionFilled) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view, and only when a description is shown.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollview) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, Audio451252.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                        else {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = pendingInfoItem;
                if (null != item) {
                    // Live streams fetch stream metadata for the uri, or open the dialog with
                    // empty metadata when the uri matches lastBadHtml.
                    if (item.type.isLive()) {
                        if (isHtmlChanged(item.uri)) {
                            pendingInfoItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onComplete(StreamMetadata metadata) {
                                    showTrackInfoDialog(item, metadata);
                                }
                            };
                            StreamFetchTask task = new StreamFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfoDialog(item, StreamMetadata.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onComplete(StreamMetadata metadata) {
                            showTrackInfoDialog(item, metadata);
                        }
                    };
                    // Assets are opened at folder/uri when the playlist has a non-empty folder,
                    // and at the bare uri otherwise, also while a restored screen still waits for
                    // its playlist. A failure to open opens the dialog without metadata.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folderUri = (null != mPlaylist) ? mPlaylist.folder : null;
                            String path = (null != folderUri && false == "".equals(folderUri))
                                    ? folderUri + "/" + uri
                                    : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (null != handler) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                                showTrackInfoDialog(item, StreamMetadata.empty());
                                            }
                                        }
                                );
                            }
                            return;
                        }
                    }
                    HtmlFetchTask task = new HtmlFetchTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no item, the progress dialog is removed on a later turn of the main loop
                // rather than inside this prepare call.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes. Repeat
        // starts from off, and any mode other than one-track or all-tracks stays on off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = (null != menuItem) ? menuItem.getSubMenu() : null;
        if (null != subMenu) {
            int submenuResId = (getShuffleMode() == PlaybackOrder.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                      R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(submenuResId);
            if (null != menuItem) {
                menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        subMenu = (null != menuItem) ? menuItem.getSubMenu() : null;
        if (null != subMenu) {
            RepeatMode mode = getRepeatMode();
            int submenuResId = R.id.repeat_mode_off;
            switch (mode) {
                case ONE_TRACK: {
                    submenuResId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    submenuResId = R.id.repeat_mode_all;
                    break;
                }
                default:
                    break;
            }
            menuItem = subMenu.findItem(submenuResId);
            if (null != menuItem) {
                menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track comes from pendingTrackIndex, saved before asking, and a denial or an empty result
     * sets nothing. The pending values are cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the activity catches up with the manager after a restart. An
     * EXPANDED status triggers a new expand, a SAVED status a load with the one-day limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Audio451252_PlaylistManager.readStatus(this);
            if (PlaylistStatus.EXPANDED == status) {
                expandPlaylist();
                return;
            }
            if (PlaylistStatus.SAVED == status) {
                loadPlaylist(MAX_AGE_DAY);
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
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. The info dialog's scroll offset is read from its
     * live view and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (null != pendingInfoItem) {
            bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once per start with a START intent and PLAYER_TYPE 0, and
     * registers the three receivers with the local broadcast manager. It then refreshes the
     * controls. TRACK_CHANGED and PLAYLIST_SAVED are in the filters, though the receivers have no
     * branch for them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);
        if (false == serviceBound && false == bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.STATE_CHANGED");
            intentFilter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.Audio451252.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateTrackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache task, unbinds, unregisters the three receivers, drops the cached title
     * view and seek bar, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && false == Audio451252_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is still waiting for onServiceConnected is undone too. Both flags are reset
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        mSeekBar = null;
        stopProgressAnimation();
    }

    /**
     * The light swatch, unless it is -1, colours the control bar. The dark swatch goes to
     * applyThemeColor, where -1 means the tint is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int light, int dark)
    {
        if (-1 != light) {
            trackInfoColor = light;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(trackInfoColor);
            }
        }
        applyThemeColor(dark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout must contain the recycler, the music_controls stub and the control views that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
