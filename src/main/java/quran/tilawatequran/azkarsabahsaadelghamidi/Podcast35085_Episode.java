/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. onStart picks the playlist and track, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * and unregisters. Until the service connections call back, both service references are null, so
 * almost every method checks them and degrades to doing nothing or sending an intent instead. The
 * playlist, currentTrackIndex and the two service references are the shared state that the click
 * handlers, menus and receivers all read to decide whether the shown track is the one the service
 * is playing.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast35085_Episode extends AndromoActivity {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity together with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * When false, onPrepareOptionsMenu hides the download, cancel and delete option items, and
     * onCreateContextMenu adds no download or download-and-play entries.
     */
    private static boolean cacheEnabled = false;


    /**
     * Looks the seek bar up once and caches it in the field; onStop clears the field so the next
     * call after a restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Lazy lookup like getSeekBar; the cached view is dropped in onStop along with the seek bar.
     */
    private TextView getStatusText() {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        return statusText;
    }

    /**
     * Playlist shown by this screen; when it matches the service's playlist, onServiceConnected
     * swaps in the service's own instance so both sides read the same current index.
     */
    private Playlist playlist;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    /**
     * Container around the play and pause buttons; updatePlayPauseButtons moves either the play or
     * the pause listener onto it so a tap anywhere in it does the action that is visible.
     */
    private View buttonsView;
    /**
     * Set in onCreateOptionsMenu, so these stay null until the menu is inflated and every user
     * checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoCurrentTrackItem;


    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Prefers the cache service's view of the track and falls back when it has none. For example,
     * while playing, a track with no cache entry (NONE) shows the fallback PLAYING, but a track
     * the cache marks STREAMING keeps STREAMING. With no bound cache service the fallback is
     * always used.
     */
    private CacheItem.CacheState resolveCacheState(String trackUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState state = audioCacheService != null
                ? audioCacheService.getItemStatus(trackUri)
                : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.NONE) {
            state = fallback;
        }
        return state;
    }

    /**
     * Flipped by the blink timer's runnable on each tick, so the current-time text alternates
     * between visible and invisible while paused.
     */
    private boolean blinkOn;

    private AudioService audioService;
    /**
     * serviceConnected is set only by the connection callback; serviceBindRequested is set before
     * bindService so onStart and startPlaybackService do not bind a second time while the first
     * bind is still pending.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache service; onStop unbinds if either is set, because a
     * requested bind must be undone even if the connection never arrived.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks are what stop a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A color of -1 means no swatch color, in which case the control and header backgrounds keep
     * what they had and only the text color step runs.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Resolves the accent color and tints the controls and time labels with it. With -1 it looks
     * for a toolbar_theme attribute and uses that theme's text color; if there is none,
     * accentColor keeps its previous value and the views are still repainted with it.
     */
    private void applyToolbarColor(int color) {
        // If no color is given, use the overriding toolbar theme if present
        if (color == -1) {
            int overridingToolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (overridingToolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, overridingToolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // update control and text colors
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape but replaces its pixels with the accent color.
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(accentColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(accentColor);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(accentColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(accentColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(accentColor);
        }
    }

    /**
     * Stays -1 until onCreate resolves it through AppInfo.getActivityId; loadTrack passes it to
     * AppInfo.getName.
     */
    int collectionId = -1;
    /**
     * Index into playlist of the track on screen, -1 when none is loaded; saved under "Track" in
     * onSaveInstanceState and read back in onCreate.
     */
    private int currentTrackIndex = -1;
    private int toolbarColor;
    private int accentColor = -536870913;
    private boolean shareEnabled = false;
    /**
     * Default mode for the play button and the context menu's Play; onStart replaces it with the
     * user's preference each time the activity becomes visible.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * startService keeps the audio service running on its own after this activity unbinds. If the
     * bind is still missing it is requested now and the seek bar is refreshed later by
     * onServiceConnected; if already bound the seek bar is refreshed immediately.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);

        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    /**
     * Handles the long-press menu built in onCreateContextMenu; ids 11 to 19 must stay in step
     * with the constants declared there. Most cases return directly, while stream, play and the
     * download-and-play path with an existing item break out to the shared tail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: // download_and_play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {

                        // PendingIntent used to start playback once the download has finished
                        int intentRequestId = IdGenerator.nextId();
                        PendingIntent resultIntent = Podcast35085.createPlayPendingIntent(this, playlist, currentTrackIndex,
                                currentItem.title, intentRequestId);

                        // With the cache service bound the call is made directly; otherwise the
                        // same request is sent as a DOWNLOAD intent carrying the uri, AUTOPLAY
                        // true and the PendingIntent, which also starts the service if it is not
                        // running.
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(getCurrentItemUri(), false, true, resultIntent);
                        } else {
                            intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", getCurrentItemUri());
                            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", true);
                            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY_INTENT", resultIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download
                // Same split as download-and-play, but with AUTOPLAY false and no PendingIntent,
                // so the file is only stored.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUri(), false);
                } else {
                    intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", getCurrentItemUri());
                    intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel_download
                // Cancelling has no intent fallback, so nothing happens while the cache service is
                // not bound.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUri());
                }
                return true;
            case 14: // stream
                // Stream ignores the preferred mode and always plays without downloading first.
                startPlayback(PlaybackMode.STREAM);
                break;
            case 15: // play
                startPlayback(this.playbackMode);
                break;
            case 16: // pause
                // Pauses only when the service is on this playlist at the shown index, so a long
                // press on a different episode cannot pause another one.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop goes to the service as an intent rather than a direct call; it is sent only
                // when the service's playlist is this one.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // rewind
                if (isPlayingThisPlaylist()) {
                    // The service rewinds its own current track, and the stored position is reset
                    // for the playlist's current item, which may differ from the shown track; the
                    // seek bar is zeroed only when the shown track is the one playing.
                    audioService.seekTo(0);

                    // Also reset the stored position in the audio cache
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    // Also update the display immediately
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19: // delete
                // Deletion follows the same bound-call or DELETE-intent split as download.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUri());
                } else {
                    intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", getCurrentItemUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Skips ids the menu already has, so the several branches in onCreateContextMenu can ask for
     * the same entry without duplicating it. Every entry uses group 0 and order 0, so they show in
     * the order they are added.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int titleResId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line; any other state shows that state's display text,
     * for example PAUSED or DOWNLOADED.
     */
    private void updateStatusState(CacheItem.CacheState cacheState) {
        TextView statusTextView = getStatusText();
        if (statusTextView != null) {
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(cacheState.getDisplayText(this));
            }
        }
    }

    /**
     * Decides how to play the shown track. Nothing happens without a playlist or with an invalid
     * index. Local files and assets play at once; restricted tracks do nothing; remote tracks need
     * the cache service and either play from cache, stream, or start a download depending on
     * whether they are cached and on the requested mode.
     */
    private void startPlayback(PlaybackMode streamOrDownload) {
        if (playlist != null) {
            if (playlist.isValidIndex(currentTrackIndex)) {
                if (audioService != null) {
                    // The playlist, player type 2 and active flag are pushed to the service before
                    // the PLAY intent, so the TRACK_INDEX in that intent refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                if (currentTrack != null) {
                    if (!currentTrack.isLocalFile() && !currentTrack.isAsset()) {
                        if (!currentTrack.isRestricted()) {
                            if (currentTrack.isRemote()) {
                                if (audioCacheService != null) {
                                    // A cached remote track plays like a local one; the cache
                                    // service decides what counts as cached.
                                    boolean isCached = audioCacheService.isCached(currentTrack.uri);
                                    if (isCached) {
                                        Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", currentTrackIndex);
                                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
                                        // The seek bar works in milliseconds, so the bar position
                                        // becomes the start offset; a bar at 90000 sends SEEK_TO
                                        // 90000, one and a half minutes in. The same value is
                                        // stored in the cache so the position survives a restart.
                                        int seekTo = getSeekProgress();
                                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_TO", seekTo);
                                        audioCacheService.setProgress(currentTrack.uri, seekTo);
                                        // Shows STREAMING only if the service is already streaming
                                        // this same item, otherwise PLAYING, because the file is
                                        // cached.
                                        updateStatusState(this.audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        startPlaybackService(intent);
                                    } else {
                                        if (streamOrDownload == PlaybackMode.STREAM) {
                                            Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", currentTrackIndex);
                                            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
                                            int seekTo = getSeekProgress();
                                            intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_TO", seekTo);
                                            audioCacheService.setProgress(currentTrack.uri, seekTo);
                                            // Mirror of the cached case: an uncached track is
                                            // labelled STREAMING unless the service reports it is
                                            // already playing this item from cache.
                                            updateStatusState(this.audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
                                                    CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                            startPlaybackService(intent);
                                        } else {
                                            // A track that is already queued, downloading,
                                            // downloaded or playing is not downloaded again, so a
                                            // repeated tap does not start a second transfer.
                                            if (isDownloadable(currentTrack.uri)) {
                                                String url = currentTrack.uri;
                                                if (url != null && url.length() > 0) {

                                                    if (StorageChecker.isExternalStorageAvailable()) {
                                                        // The current seek position is stored before the
                                                        // download starts, so the cache entry already holds
                                                        // where the user left off.
                                                        audioCacheService.setProgress(currentTrack.uri, this.getSeekProgress());
                                                        // download returns false when the transfer could not
                                                        // be started; the user gets a toast and the status
                                                        // is left unchanged.
                                                        if (!audioCacheService.download(url, true)) {
                                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                        }
                                                    } else {
                                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // A remote track cannot be checked or fetched without the
                                    // cache service, so only an error toast is shown.
                                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Local files and assets skip every cache check and play directly; their
                        // position is still recorded if the cache service is bound.
                        Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_TO", seekTo);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentTrack.uri, seekTo);
                        }
                        updateStatusState(CacheItem.CacheState.PLAYING);
                        startPlaybackService(intent);
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time. With isPlaying true, play is hidden,
     * pause is shown, and a tap on the container pauses; with false the reverse.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service; otherwise any state outside QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING, such as NONE, CANCELLED or ERROR, allows a download.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getItemStatus(uri);
        return !(cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING ||
                cacheState == CacheItem.CacheState.DOWNLOADED ||
                cacheState == CacheItem.CacheState.PLAYING);
    }

    /**
     * Shows the item at index and makes it the current track; if getItem returns null, nothing
     * changes and currentTrackIndex keeps its old value. After the text fields it refreshes
     * status, the download bar, the saved position, duration, menu items and finally the live
     * service state.
     */
    private void loadTrack(final int index) {
        if (playlist != null) {
            AudioItem queueItem = playlist.getItem(index);
            if (queueItem != null) {
                currentTrackIndex = index;
                String title = queueItem.title;
                String description = queueItem.description;
                String dateText = "";
                String rawDateText = queueItem.date;
                if (rawDateText == null) {
                    rawDateText = "";
                }
                // A parsable date becomes a relative phrase at minute resolution with abbreviated
                // units and month, such as a short form of three hours ago; an unparsable date is
                // shown as its raw text.
                if (rawDateText.length() > 0) {
                    Date date = DateParser.parse(queueItem.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = queueItem.date;
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The index is zero-based, so index 0 in a playlist of 12 fills the x_of_y
                    // string with 1 and 12.
                    String trackMessage = getString(R.string.x_of_y,
                            currentTrackIndex + 1, playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackMessage);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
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

                updateStatusFor(queueItem.uri);

                // The download bar is left visible only while this track is still downloading,
                // which clears a bar left over from a previously shown track.
                if (getCacheStatus(queueItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Puts the bar at the position stored for this track, so reopening an episode
                // shows where it stopped.
                restoreCacheProgress(queueItem.uri);

                // Durations are in seconds; the seek bar max is scaled to milliseconds to match
                // the positions the service reports, so 95 seconds gives a max of 95000. With no
                // known duration the previous total and max are left as they were.
                if (queueItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(queueItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(queueItem.duration * 1000);
                    }
                }

                updateGotoMenuItem();

                updateCacheMenuItems();

                // Runs last so the service's live state overrides the cached status set a few
                // steps earlier.
                syncWithService();

                getActivityTitleForAnalytics();
                String myTitle = "Podcast" + " (" + AppInfo.getName(this, collectionId) + ")";
            }
        }
    }

    /**
     * True only while the service is bound and holds a playlist that isSameAs this one, whatever
     * track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Counts only DOWNLOADING, so a queued item does not count here, unlike isQueuedOrDownloading;
     * updateCacheMenuItems uses this for the cancel item.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getItemStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown index; it does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCacheService.getItemStatus(uri);
        return cacheState == CacheItem.CacheState.QUEUED ||
                cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The parent screen is reachable only if the shared checker accepts this activity for the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast35085_Episode.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than being written
        // here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState the state saved by onSaveInstanceState(Bundle), or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The same manager instance is used to register the receivers in onStart and unregister
        // them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast35085_activity_title);

        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // The controls layout is inflated into the stub; NO_ID leaves the inflated root's own
            // id in place. If inflation yields no view the stub is hidden.
            musicControlsView.setLayoutResource(R.layout.episode_controls);
            musicControlsView.setInflatedId(View.NO_ID);

            View v = musicControlsView.inflate();
            if (v == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Play, pause and their container are all registered for the context menu, so a long press
        // on any of them opens the episode actions.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The collection id is resolved only once, keyed by the podcast list activity's class
        // name.
        if (collectionId == -1) {
            collectionId = AppInfo.getActivityId(Podcast35085_Episode.this, "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35085");
        }

        if (savedInstanceState != null) {
            // Restores the track shown before the activity was recreated, written by
            // onSaveInstanceState.
            currentTrackIndex = savedInstanceState.getInt("Track");

            // If we have a track and a playlist, load it
            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {

                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast35085_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are requested here and again from onDelayedAdLoad.
        AdLoader.load(this, contentAdLayout);

        // While this screen is in front, the hardware volume keys change the music stream instead
        // of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // No swatch color exists yet, so the toolbar theme's text color, if any, is used to tint
        // the controls.
        applyToolbarColor(-1);
    }

    /**
     * Fills the context menu of the playback controls with the actions available for the current track.
     *
     * @param menu the context menu for which items are to be added
     * @param v    the view for which this context menu is opening
     * @param info extra information about the item for which the context menu should be shown
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, v, info);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Ids must match the cases in onContextItemSelected.
        final int MENU_DOWNLOAD_AND_PLAY = 11;
        final int MENU_DOWNLOAD = 12;
        final int MENU_CANCEL_DOWNLOAD = 13;
        final int MENU_STREAM = 14;
        final int MENU_PLAY = 15;
        final int MENU_PAUSE = 16;
        final int MENU_STOP = 17;
        final int MENU_REWIND = 18;
        final int MENU_DELETE = 19;

        // Without the cache service or a playlist no entries are added, so the menu has only its
        // header.
        if (audioCacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            // Remote tracks not in the cache get the download, cancel, stream, pause and stop
            // choices here; there is no Play entry in this branch.
            if (currentTrack != null && currentTrack.isRemote() && !audioCacheService.isCached(getCurrentItemUri())) {

                if (cacheEnabled && isDownloadable(getCurrentItemUri())) {
                    addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentItemUri())) {
                    addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String trackUri = getCurrentItemUri();
                CacheItem.CacheState cacheState = this.audioCacheService != null ? this.audioCacheService.getItemStatus(trackUri) : null;
                // Stream is offered only when the track is not already streaming, downloading,
                // downloaded, playing or paused; a track whose status is NONE gets it, one with
                // status DOWNLOADING does not.
                boolean enableStreaming = this.audioCacheService != null &&
                        cacheState != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING &&
                        cacheState != CacheItem.CacheState.PAUSED;

                if (enableStreaming) {
                    addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause needs the shown track to be the service's current one and actually
                // playing; stop also accepts paused.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // For local, asset or cached tracks: with no audio service, isCurrentTrackPlaying
                // is false, so only Play is added.
                if (audioService == null) {
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // With the service bound, Play appears unless this track is actively playing,
                    // and Pause and Stop follow the same rules as in the remote branch.
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the bar is past the start; the field may be null if no
            // lookup has happened since onStop.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
            }
            // Delete is offered whenever the file is cached, in either branch.
            if (audioCacheService.isCached(getCurrentItemUri())) {
                addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the episode options menu and keeps references to the items whose visibility changes.
     *
     * @param menu The options menu in which the items are placed.
     * @return the result of the base implementation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so updateGotoMenuItem and updateCacheMenuItems can change visibility
        // later without rebuilding the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is on, the share item is pinned to the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {

                // Enable the Share toolbar button
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share menu item if sharing is disabled
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the activity is re-launched with a new Intent; switches to the requested track.
     *
     * @param intent The new Intent that started this activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent(intent);

            Playlist newPlaylist = Podcast35085_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one; an intent without
            // TRACK_INDEX keeps the track on screen.
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
                // Builds the share text as the title, optional details in parentheses, then the
                // uri. For example, title T, artist A and album B give T (A, B, formatted date)
                // followed by the uri; a date is added only when it parses.
                String trackName = "";
                String itemDescription = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null) {
                        trackName = currentItem.title;

                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String rawDateString = currentItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasRawDateText = rawDateString != null && rawDateString.length() > 0;

                        if (hasArtist || hasAlbum || hasRawDateText) {
                            trackName += " (";

                            if (hasArtist) {
                                trackName += artist;
                                if (hasAlbum) {
                                    trackName += ", " + album;
                                }
                                if (hasRawDateText) {
                                    Date date = DateParser.parse(rawDateString);
                                    if (date != null) {
                                        trackName += ", "
                                                + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    trackName += album;
                                    if (hasRawDateText) {
                                        Date date = DateParser.parse(rawDateString);
                                        if (date != null) {
                                            trackName += ", "
                                                    + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasRawDateText) {
                                    Date date = DateParser.parse(rawDateString);
                                    if (date != null) {
                                        trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            trackName += ")";
                        }
                        trackName += " ";
                        trackName += currentItem.uri;
                    }
                    itemDescription = trackName;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The listening_to string receives the built description as its argument.
                intent.putExtra(Intent.EXTRA_TEXT,
                        this.getString(R.string.listening_to, itemDescription));

                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    // Same steps as the context menu's rewind: seek the service to zero, reset the
                    // stored position, and zero the display only for the shown track.
                    audioService.seekTo(0);

                    // Also reset the stored position in the audio cache
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    // Also update the display immediately
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.download:
                // Same bound-call or DOWNLOAD-intent split as the context menu's download.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUri(), false);
                } else {
                    intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", getCurrentItemUri());
                    intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentItemUri());
                } else {
                    intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", getCurrentItemUri());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track; a toast explains why when there is no
                // playlist or no current index.
                int stringId = 0;
                if (playlist != null) {
                    int currentTrackId = playlist.getCurrentIndex();
                    if (currentTrackId != -1) {
                        loadTrack(currentTrackId);
                        return true;
                    }
                    stringId = R.string.no_current_track;
                } else {
                    stringId = R.string.error_no_playlist;
                }
                Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Updates the visibility of the goto, download, cancel and delete items before the menu is shown.
     *
     * @param menu Menu
     * @return the result of the base implementation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The goto item shows only when the service is on this playlist, that playlist has a
        // current index, and it differs from the shown one. For example, with the service on index
        // 4 and index 2 shown, the item is visible.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                int playlistCurrentIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(
                        playlistIsActive &&
                                playlistCurrentIndex != -1 &&
                                (playlistCurrentIndex != currentTrackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // When downloads are enabled and both the cache service and playlist exist, cancel uses
        // isQueuedOrDownloading, so a merely queued download can be cancelled from here.
        if (cacheEnabled && audioCacheService != null && playlist != null) {
            String currentTrackUri = getCurrentItemUri();
            AudioItem queueItem = playlist.getItem(currentTrackIndex);
            boolean isCurrentTrackDownloadable = queueItem != null && queueItem.isRemote() && !audioCacheService.isCached(currentTrackUri);

            if (downloadItem != null) {
                downloadItem.setVisible(isCurrentTrackDownloadable && isDownloadable(currentTrackUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCurrentTrackDownloadable && isQueuedOrDownloading(currentTrackUri));
            }

            if (deleteItem != null) {
                // Delete depends only on the remote file being cached, not on whether it is
                // downloadable.
                deleteItem.setVisible(queueItem != null && queueItem.isRemote() && audioCacheService.isCached(getCurrentItemUri()));
            }

        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the index of the displayed track.
     *
     * @param outState Bundle in which to place the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "Track" key that onCreate reads back.
        outState.putInt("Track", currentTrackIndex);
    }

    /**
     * Loads the current track, binds the audio and cache services and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        // Loads the track, reads the play mode, binds both services, registers the receivers and
        // refreshes the seek bar, in that order.
        super.onStart();

        int newTrackIndex = -1;

        if (playlist == null) {
            // A playlist already held, for example one set by onNewIntent, is kept; the manager is
            // asked only when there is none.
            playlist = Podcast35085_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track already shown is reloaded; otherwise the intent's TRACK_INDEX is used, and
            // -1 leaves the screen empty.
            if (currentTrackIndex != -1) {
                newTrackIndex = currentTrackIndex;
                loadTrack(newTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {

                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences takes effect on return.
        playbackMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed;
        // startService is called only when playback is requested, through startPlaybackService.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // connected, the two cache files are reloaded the same way the connection callback does.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheServiceIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceConnected && audioCacheService != null) {
                // audio_cache.dat becomes the current file and Podcast35085_cache.dat is merged
                // into it; the LOADED handler reacts to these same two names.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast35085_cache.dat");
            }
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts from the audio service; receivers go through the local manager,
            // so they only see broadcasts sent inside this app.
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

        if (fileDownloaderReceiver == null) {
            // Raw byte-progress broadcasts from the downloader.
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            // Cache-level events, including status changes and the completion of cache file
            // loading.
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DELETED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // On a first start the audio service is not bound yet, so this does nothing and the
        // connection callback repeats it.
        updateSeekBarState();
    }

    /**
     * Saves the cache state, unbinds the services and unregisters the broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is requested while the cache reference is still held; it is cleared just below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding happens if a bind was merely requested, and the reference is cleared by hand
        // because no disconnect callback follows an unbind.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Only these two cached views are cleared, so getSeekBar and getStatusText look them up
        // again on the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * Reacts to playback broadcasts only when they concern the shown track; anything else resets
     * the controls so this screen does not look like it is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.STATE");
                int playerType = intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.CURRENT_ITEM");

                boolean mine = false;
                // A broadcast counts as this screen's only for player type 2, when the playlist's
                // current index is the shown one and the broadcast item isSameAs the playlist's
                // current item.
                if (playerType == 2) {
                    if (playlist != null && audioItem != null) {
                        if (playlist.getCurrentIndex() == currentTrackIndex &&
                                audioItem.isSameAs(playlist.getCurrentItem())) {
                            mine = true;
                        }
                    }
                }
                if (mine) {

                    // Update the play/pause button so we know exactly what we can do
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    // The same state handling as syncWithService: playing refreshes the bar and
                    // stops blinking, paused blinks, stopped resets, and preparing may show
                    // buffering.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBarState();
                        stopBlink();
                        String trackUri = getCurrentItemUri();
                        CacheItem.CacheState cacheState = resolveCacheState(trackUri, CacheItem.CacheState.PLAYING);
                        updateStatusState(cacheState);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        updateStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        String trackUri = getCurrentItemUri();
                        CacheItem.CacheState cacheState = resolveCacheState(trackUri, CacheItem.CacheState.STOPPED);
                        updateStatusState(cacheState);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem queueItem = playlist.getItem(currentTrackIndex);
                            if (queueItem != null) {
                                // Buffering is shown only for remote tracks that are not cached,
                                // since cached or local files need no network.
                                if (queueItem.isRemote() &&
                                        (audioCacheService == null || !audioCacheService.isCached(queueItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Show the goto-current-track item if needed
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    if (newState == AudioService.PlaybackState.Playing) {
                        // Playing may mean the service has moved to another track, so the goto
                        // item is rechecked.
                        updateGotoMenuItem();
                    }

                } else {
                    // Not this player's track: reset the controls
                    resetProgress();

                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILE");

                // Only positions for the shown uri are applied; the value is in milliseconds and
                // is also stored in the cache so a later visit restores it.
                if (isCurrentItem(uri)) {

                    int seekPos = intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatMillis(seekPos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekPos);
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", -1);

                // Follows the service when it moves to another track, unless that track is already
                // shown.
                if (trackIndex != currentTrackIndex) {
                    loadTrack(trackIndex);
                }

            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Errors are shown only while the audio service is bound.
                    updateStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows raw download progress for the shown track from the downloader's broadcasts; uris for
     * other tracks are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUri())) {
                        long progress = intent.getLongExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TOTAL_BYTES", 0);

                        // With a known total, the status shows x of y and the bar works in
                        // kilobytes from TimeFormatter.toKilobytes, hiding itself once current
                        // reaches total. With a total of 0 the size is unknown and only the bytes
                        // so far are shown.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatBytesProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int currentKilobytes = TimeFormatter.toKilobytes(progress);
                            int totalKilobytes = TimeFormatter.toKilobytes(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKilobytes);
                                downloadProgress.setProgress(currentKilobytes);
                                downloadProgress.setVisibility(currentKilobytes < totalKilobytes ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUri())) {
                        updateStatusState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUri())) {
                        String error = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");
                        // A non-empty error message from the downloader is shown as is; otherwise
                        // the generic ERROR status text is used.
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Keeps status text and cache menu items in step with cache events for the shown track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen loads in onStart or on connection
                    // trigger a menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast35085_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUri())) {
                        updateCacheMenuItems();

                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUri())) {

                        hideDownloadProgress();

                        updateCacheMenuItems();

                        updateStatusState(CacheItem.CacheState.DOWNLOADED);

                        if (uri != null) {
                            if (audioCacheService != null) {

                                if (playlist != null) {
                                    // The stored position becomes the service's current position
                                    // along with the DOWNLOADED status; without an audio service
                                    // it stays -1 and only the status is written.
                                    int currentTrackProgress = -1;
                                    if (audioService != null) {
                                        currentTrackProgress = audioService.getPosition();
                                    }
                                    if (currentTrackProgress != -1) {
                                        audioCacheService.setProgress(uri, currentTrackProgress, CacheItem.CacheState.DOWNLOADED);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUri())) {

                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The deleted message stays for 4.5 seconds, then the status is rebuilt
                        // from the live playback or cache state. If the activity has stopped by
                        // then, both references are null and only the menu items are refreshed.
                        long deletedDelay = 4500;
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusState(audioCacheService.getItemStatus(getCurrentItemUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusState(audioCacheService.getItemStatus(getCurrentItemUri()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, deletedDelay);
                        }
                        // The toast appears at once, while the status line reverts only after the
                        // delay.
                        Toast.makeText(Podcast35085_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUri())) {
                        updateStatusState(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentItemUri())) {
                        String error = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusState(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentItemUri())) {
                        String statusString = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.STATUS");
                        if (statusString != null) {

                            // The STATUS extra must hold the exact name of a CacheState constant
                            // for valueOf.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            updateStatusState(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string when no track is shown; isCurrentItem rejects empty uris before
     * comparing.
     */
    private String getCurrentItemUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * True only for a non-empty uri equal to the shown track's uri.
     */
    private boolean isCurrentItem(String uri) {
        if (uri != null && uri.length() > 0) {
            if (uri.equals(getCurrentItemUri())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports NONE when the cache service is not bound, so callers treat the track as uncached.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getItemStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Leaves the status line untouched when the cache service is not bound.
     */
    private void updateStatusFor(String uri) {

        if (audioCacheService != null) {

            CacheItem.CacheState status = audioCacheService.getItemStatus(uri);

            updateStatusState(status);
        }
    }

    /**
     * Zeroes both the bar and the current-time label; the bar is looked up first if onStop had
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Only positive stored positions are applied; a stored 0 leaves the bar as it was.
     */
    private void restoreCacheProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Brings the buttons and status line in line with the service's current state; does nothing
     * while the service is not bound.
     */
    private void syncWithService() {
        if (audioService != null) {
            // Update the play/pause button for this track so we know exactly what we can do
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            String trackUri;
            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBarState();
                stopBlink();
                trackUri = getCurrentItemUri();
                CacheItem.CacheState cacheState = resolveCacheState(trackUri, CacheItem.CacheState.PLAYING);
                updateStatusState(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                updateStatusState(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                trackUri = getCurrentItemUri();
                CacheItem.CacheState cacheState = resolveCacheState(trackUri, CacheItem.CacheState.STOPPED);
                updateStatusState(cacheState);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(currentTrackIndex);
                    if (queueItem != null) {
                        if (queueItem.isRemote() &&
                                (audioCacheService == null || !audioCacheService.isCached(queueItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Both time setters cache their label on first use; these views are not cleared in onStop.
     */
    private void setTotalTime(String time) {

        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    private void setCurrentTime(String time) {

        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    /**
     * Writes free text into the status line, bypassing CacheState, for buffering, byte progress,
     * deletion and error messages.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Hides the download bar, looking it up on first use.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the service's playlist is this one and its track index equals the shown one,
     * whatever the playback state; callers that need actual playback check isPlaying or isPaused
     * as well.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.trackIndex == currentTrackIndex;
    }

    /**
     * Shows the goto item only while the service plays this playlist from a track other than the
     * shown one. The menu is invalidated only when visibility actually changes, so repeated calls
     * cost nothing.
     */
    private void updateGotoMenuItem() {
        boolean enable = false;
        if (gotoCurrentTrackItem != null) {
            boolean currentState = gotoCurrentTrackItem.isVisible();
            if (audioService != null) {
                if (currentTrackIndex != -1) {
                    if (isPlayingThisPlaylist()) {

                        if (!isCurrentTrack()) {
                            enable = true;
                        }
                    }
                }
            }
            if (currentState != enable) {
                gotoCurrentTrackItem.setVisible(enable);
                supportInvalidateOptionsMenu(); // react to change
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state and invalidates the
     * menu only if one of them changed. Without the cache service or playlist, all three are
     * hidden.
     */
    private void updateCacheMenuItems() {
        boolean refreshActionBar = false;

        if (audioCacheService != null && playlist != null) {
            String currentTrackUri = getCurrentItemUri();
            AudioItem queueItem = playlist.getItem(currentTrackIndex);
            boolean isCurrentTrackDownloadable = queueItem != null && queueItem.isRemote() && !audioCacheService.isCached(currentTrackUri);

            if (downloadItem != null) {
                boolean currentState = downloadItem.isVisible();
                boolean downloadable = isCurrentTrackDownloadable && isDownloadable(currentTrackUri);
                if (currentState != downloadable) {
                    downloadItem.setVisible(downloadable);
                    refreshActionBar = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentState = cancelDownloadItem.isVisible();
                boolean canCancel = isCurrentTrackDownloadable && isDownloading(currentTrackUri);
                if (currentState != canCancel) {
                    cancelDownloadItem.setVisible(canCancel);
                    refreshActionBar = true;
                }
            }

            if (deleteItem != null) {
                boolean currentState = deleteItem.isVisible();
                boolean canDelete = queueItem != null && queueItem.isRemote() && audioCacheService.isCached(getCurrentItemUri());
                if (currentState != canDelete) {
                    deleteItem.setVisible(canDelete);
                    refreshActionBar = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshActionBar = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshActionBar = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshActionBar = true;
            }
        }

        if (refreshActionBar) {
            supportInvalidateOptionsMenu(); // react to change
        }
    }

    /**
     * Looks the bar up again on every call, then fills it from the service when the shown track is
     * prepared in the service, or from the stored cache position otherwise. For example, with a
     * duration of 240000 and a position of 61000, the max becomes 240000 and both labels are
     * formatted from those milliseconds.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean isCurrentTrackPlaying =
                    (playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
                            audioService.trackIndex == currentTrackIndex;

            if (audioService.isPrepared() && isCurrentTrackPlaying) {
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getPosition();
                String timeStr = "0:00";
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    timeStr = TimeFormatter.formatMillis(pos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeStr);

                int duration = audioService.getDuration();

                timeStr = "0:00";
                if (duration > 0) {
                    timeStr = TimeFormatter.formatMillis(duration);
                }
                setTotalTime(timeStr);

                if (audioService.isPlaying()) {
                    // Starts the once-per-second refresh; progressUpdater keeps re-posting itself
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                AudioCacheService audioCacheService = this.audioCacheService;
                AudioItem queueItem = null;

                if (playlist != null) {
                    queueItem = playlist.getItem(currentTrackIndex);
                }
                // Off the live track, the bar shows the stored position, so a paused or stopped
                // episode reopens where it was.
                if (audioCacheService != null && queueItem != null) {
                    int progress = audioCacheService.getProgress(queueItem.uri);
                    String timeStr = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        timeStr = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeStr);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is installed on every call; earlier ones are replaced by the seek
            // bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {

                            boolean isCurrentTrackPlaying =
                                    (playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
                                            audioService.trackIndex == currentTrackIndex;
                            // A drag seeks the service only when the shown track is the live one;
                            // otherwise only the label and stored position change, and
                            // startPlayback later reads that position as the start offset.
                            if (isCurrentTrackPlaying) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentItemUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Buttons show pause only when the service is playing and it is the shown track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    /**
     * Updates the bar from the service position while playing or paused, but re-posts itself only
     * while playing, so the loop ends after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() ||
                        audioService.isPaused()) {

                    boolean isCurrentTrackPlaying =
                            (playlist != null && playlist.isSameAs(audioService.getPlaylist())) &&
                                    audioService.trackIndex == currentTrackIndex;
                    if (isCurrentTrackPlaying) {
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts toggling the current-time label's visibility while paused.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blinking and forces the label back to visible; if the label was never looked up,
     * the timer is left running.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentText != null) {
                blinkTimer.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    // Toggles the visibility of the current time text each time it runs
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the label has been looked up, so early ticks are ignored.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity on its thread; used to delay restoring the status after a
     * deletion.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out its service through serviceReference; if get returns null, the
            // connection is not marked as made.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceConnected = true;

            updateSeekBarState();

            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // Reconciles playlists: an empty service receives this one; a matching one
                // replaces this screen's instance so both share indexes; a different playlist is
                // replaced only if it is not preparing, playing or paused, so other playback is
                // not interrupted.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(activePlaylist)) {
                    playlist = activePlaylist;
                } else if (activePlaylist.state != AudioService.PlaybackState.Preparing &&
                        activePlaylist.state != AudioService.PlaybackState.Playing &&
                        activePlaylist.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so the goto item reflects the new connection.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // If the service is paused on the shown track, blinking resumes as if a Paused
                    // broadcast had arrived.
                    if (playlist.getCurrentIndex() == currentTrackIndex) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {

                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0) {

                    // Without its own playlist, this screen adopts the service's non-empty one
                    // only if the player type is 2 and the playlist's className equals this class
                    // name or its owner appears in it.
                    if (audioService.playerType == 2) {
                        String activityClassName = Podcast35085_Episode.this.getClass().getName();
                        if (activityClassName.equals(activePlaylist.className) ||
                                activityClassName.contains(activePlaylist.owner)) {

                            playlist = activePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the connection flag is cleared; serviceBindRequested stays set, so onStart does
            // not bind again and onStop still unbinds.
            serviceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unlike the audio connection, the flag is set even if the reference is null; the work
            // below is skipped in that case.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                // Loads the same two cache files as onStart, then shows the stored status for the
                // shown track.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast35085_cache.dat");
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(currentTrackIndex);
                    if (queueItem != null) {
                        updateStatusFor(queueItem.uri);

                        boolean isCurrentTrackPlaying =
                                (audioService != null && playlist.isSameAs(audioService.getPlaylist())) &&
                                        audioService.trackIndex == currentTrackIndex;
                        // The stored position is used only when the shown track is not live in the
                        // service, where updateSeekBarState already supplies positions.
                        if (!isCurrentTrackPlaying) {
                            restoreCacheProgress(queueItem.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Like the audio connection, only the connection state is cleared; the bind-request
            // flag is left for onStop.
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    @Override
    protected void setContentView() {
        // Layout used for this screen, set through the base class's setContentView hook.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type string reported to analytics.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast35085_activity_title);
    }


    /**
     * Kept as fields so updatePlayPauseButtons can move the same listener objects onto the
     * container view.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener {

        private PlayClickListener() {
        }

        @Override
        public final void onClick(View v) {
            // Uses the preferred play mode read in onStart.
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        private PauseClickListener() {
        }

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Seek bar position in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekProgress() {
        int progress = 0;
        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Pauses only if the service is on this playlist at the shown index. PAUSED is written to the
     * cache first, so the status survives even if the PAUSE intent is handled later.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                    audioService.trackIndex == currentTrackIndex;

            if (isCurrentTrackPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentItemUri(), CacheItem.CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }
}
