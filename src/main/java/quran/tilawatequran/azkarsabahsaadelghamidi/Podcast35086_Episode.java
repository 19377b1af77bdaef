/*
 * Shows one episode of a podcast playlist and controls its playback, download and cache state
 * through two bound services. onStart binds an audio playback service and an audio cache service
 * and registers three local broadcast receivers for their events, and onStop releases all of them.
 * The shown episode is the trackIndex entry of a shared playlist, and most handlers compare an
 * event's URI or index with that track before changing any view. Play, pause, stop and download go
 * through direct service calls when a service is bound, or through service intents when it is not.
 * The results come back as broadcasts that update the status text, seek bar, buttons and menus.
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

/**
 * Detail screen for a single episode. The service references, bind flags and receivers below are
 * only valid between onStart and onStop, because onStop unbinds both services and nulls them.
 */
public class Podcast35086_Episode extends AndromoActivity
{
	/**
	 * -1 means the id has not been looked up yet; onCreate fills it from AppInfo while it is still
	 * -1.
	 */
	int podcastId = -1;
	/**
	 * audioBindRequested stops onStart from issuing a second bindService while one is pending.
	 * serviceBound is set only once the binder yields a live service. onStop clears both after
	 * unbinding.
	 */
	private boolean audioBindRequested, serviceBound;
	/**
	 * Same pair for the cache service, except that cacheBound becomes true on connection even when
	 * the binder's service reference is already empty.
	 */
	private boolean cacheBindRequested, cacheBound;
	/**
	 * Index of the shown episode in playlist; -1 means nothing is shown yet. It is saved under
	 * "Track" and compared with the service's index to tell whether playback belongs to this
	 * screen.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;
	/**
	 * Static, so every instance shares it. onPrepareOptionsMenu and the context menu offer
	 * download entries only when it is true.
	 */
	private static boolean downloadsEnabled;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Decides in playTrack whether an uncached remote item is streamed or downloaded first. It is
	 * reloaded from preferences on each onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Visibility that the blink runnable applies to the current-time text on its next tick; it
	 * flips after every tick.
	 */
	private boolean blinkVisible;
	private final Handler handler = new Handler();
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * toolbarColor holds the last swatch colour applied to the controls and header. tintColor
	 * starts at a fixed colour int and is replaced by applyToolbarTint.
	 */
	private int toolbarColor, tintColor = -536870913;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private TextView timeCurrent, timeTotal, statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * References to options menu items, filled in onCreateOptionsMenu. They stay null until the
	 * menu exists, so every updater checks them first.
	 */
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private ImageButton playButton, pauseButton;
	private View buttonsView;

	/**
	 * Ids for the items added to the long-press context menu; onContextItemSelected matches them.
	 */
	private static final int
			MENU_DOWNLOAD_AND_PLAY = 11,
			MENU_DOWNLOAD = 12,
			MENU_CANCEL_DOWNLOAD=13,
			MENU_STREAM=14,
			MENU_PLAY=15,
			MENU_PAUSE=16,
			MENU_STOP=17,
			MENU_REWIND = 18,
			MENU_DELETE = 19;

	/**
	 * Shared listener instances, so updatePlayPauseButtons can swap the container's click handler
	 * between play and pause without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// Uses the mode chosen in preferences, so a tap streams or downloads depending on
			// PodcastPreferences.
			playTrack(playerMode);
			
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Reconciles the activity's playlist with the one the audio service already holds, then syncs
	 * the seek bar, menus and paused indicator.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder holds the service through a reference that may already be cleared
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			
			// If the referenced service is gone, serviceBound stays false and nothing else runs.
			if (audioService == null)
			{
				return;
			}

			serviceBound = true;

			// Runs before the playlist reconciliation, so it only shows live progress when the
			// service already holds the same playlist.
			updateSeekBar();

			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// The service has nothing loaded, so it is handed this playlist and stamped with
				// player type 2. The state receiver and the adoption check below look for that
				// value.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Service has no playlist

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					// Service has playlist
					
					if (playlist.isSameAs(servicePlaylist))
					{
						// It's the same playlist, continue operation
						
						playlist = servicePlaylist;
					}
					else
					{
						// Replace if not currently playing
						
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
								servicePlaylist.state != AudioService.PlaybackState.Playing &&
								servicePlaylist.state != AudioService.PlaybackState.Paused)
						{
							// Override playlist
						
							audioService.setPlaylist(playlist);
							// A different playlist replaces the service's only when the service is
							// not Preparing, Playing or Paused. Otherwise the service keeps its
							// own list and the activity keeps a separate one, so
							// isServicePlayingPlaylist() is false for this screen.
							audioService.playerType = 2;
						}
					}
				}

				// When the playlists match, playlist now points at the service's own instance, so
				// the current index read here follows the service. The menu is rebuilt in every
				// case because goto-track visibility depends on this.
				supportInvalidateOptionsMenu();
				
				if (audioService != null)
				{
					int currentTrack = playlist.getCurrentIndex();

					// Returning to a paused episode: the playlist's current index must be the
					// shown track and its item must match the service's current item. The time
					// then starts blinking as the paused indicator.
					if (currentTrack == trackIndex &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
						{
							// Same track paused
							
							startBlinking();
						}
					}
				}
			}
			else
			{
				// With no playlist of its own, the activity adopts the service's list only under
				// three conditions. The list must be non-empty and stamped with type 2, and its
				// className must equal this class or this class name must contain its owner
				// string. The activity then shows that list's current track.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.playerType == 2)
				{
					String thisClassName = getClass().getName();

					if (thisClassName.equals(servicePlaylist.className) ||
						thisClassName.contains(servicePlaylist.owner))
					{
						playlist = servicePlaylist;

						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// The platform calls this when the connection is lost unexpectedly. A normal unbind in
			// onStop clears the same fields itself.
			serviceBound = false;

			audioService = null;
		}
	};

	/**
	 * True when the service holds a playlist equal to this one by isSameAs, whatever track it is
	 * on.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's current index, which after adoption is the service's position, with
	 * the shown track.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	/**
	 * Null or empty names never match, so broadcasts that lack the FILE extra are ignored.
	 */
	private boolean isCurrentFile(String file)
	{
		return file != null && file.length() > 0 && file.equals(getCurrentUrl());
	}

	/**
	 * Stricter than isServicePlayingPlaylist(): the service's own trackIndex must also equal the
	 * shown index, so the service is on this very episode.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * Points the cache service at its shared data file and merges this podcast's cache file into
	 * it. It then shows the shown episode's cache status and saved position.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			
			// Set before the null check, so onStop still unbinds when the service reference is
			// empty.
			cacheBound = true;

			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				
				audioCacheService.loadAndMerge("Podcast35086_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					
					if (item != null)
					{
						refreshCacheStatus(item.uri);

						// When the service already plays this episode, the live position from
						// updateSeekBar wins. Otherwise the position saved in the cache is
						// restored.
						if (!isPlayingCurrentTrack())
						{
							restoreSeekProgress(item.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			
			audioCacheService = null;
		}
	};


	/**
	 * Returns the cache service's status for url unless that status is NONE or the service is
	 * unbound; then it returns fallback. Example: a DOWNLOADED episode that starts playing keeps
	 * showing DOWNLOADED, while an uncached one shows the fallback PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState fallback)
	{
		CacheItem.CacheState state = audioCacheService != null ?
				audioCacheService.getItemStatus(url) : CacheItem.CacheState.NONE;
		if (state != CacheItem.CacheState.NONE) return state;
		return fallback;
	}

	/**
	 * An unbound cache service reads as NONE, the same answer as an unknown URL.
	 */
	private CacheItem.CacheState getCacheStatus(String url)
	{
		return audioCacheService != null ?
				audioCacheService.getItemStatus(url) : CacheItem.CacheState.NONE;
	}

	/**
	 * Returns 0 when the seek bar view is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. The URL
	 * comparisons in the receivers rely on this never being null.
	 */
	private String getCurrentUrl()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		return "";
	}

	/**
	 * False when the cache service is unbound. Otherwise true for any state other than QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING, for example CANCELLED or ERROR, so a failed or cancelled
	 * download can be requested again.
	 */
	private boolean canDownload(String url)
	{
		if (audioCacheService == null) return false;

		CacheItem.CacheState status = audioCacheService.getItemStatus(url);

		return status != CacheItem.CacheState.QUEUED &&
			   status != CacheItem.CacheState.DOWNLOADING &&
			   status != CacheItem.CacheState.DOWNLOADED &&
			   status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Used for the cancel entries, so a queued download can be cancelled as well as a running one.
	 */
	private boolean isQueuedOrDownloading(String url)
	{
		if (audioCacheService == null) return false;

		CacheItem.CacheState status = audioCacheService.getItemStatus(url);

		return status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String url)
	{
		if (audioCacheService == null) return false;

		return audioCacheService.getItemStatus(url) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Lazy lookup. onStop nulls the field so the bar is found again after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Handles cache service events. LOADED refreshes the menus whenever one of the two cache files
	 * finishes loading. Every other branch acts only when the event's URI is the shown episode's
	 * URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
				
				// These are the only two file names this activity loads, in the cache connection
				// and in onStart.
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast35086_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					updateMenuItems();
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String from = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					// A finished download and an already-cached file end the same way: the
					// progress bar is hidden and the status shows DOWNLOADED. The status is also
					// stored in the cache, together with the live position if this episode is
					// playing.
					hideDownloadProgress();

					updateMenuItems();

					showCacheStatus(CacheItem.CacheState.DOWNLOADED);

					setCacheProgress(from, CacheItem.CacheState.DOWNLOADED);
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DELETED".equals(action))
			{
				String deleted = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
				
				if (deleted != null && deleted.length() > 0 && deleted.equals(getCurrentUrl()))
				{
					// The deleted message stays for 4500 ms. The runnable then replaces it with
					// Playing or Paused if the service is in that state, and otherwise with the
					// status the cache service now reports for the shown URL.
					showStatusText(context.getString(R.string.status_deleted));

					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showCacheStatus(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										showCacheStatus(CacheItem.CacheState.PAUSED);
									}
									else
									{
										if (audioCacheService != null)
										{
											showCacheStatus(audioCacheService.getItemStatus(getCurrentUrl()));
										}
									}
								}
								else
								{
									if (audioCacheService != null)
									{
										showCacheStatus(audioCacheService.getItemStatus(getCurrentUrl()));
									}
								}

								updateMenuItems();
							}
						}, 4500);
					}
					
					// The toast appears at once, alongside the status text, with the activity as
					// its context.
					Toast.makeText(Podcast35086_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String cancelled = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");

				if (cancelled != null && cancelled.length() > 0 && cancelled.equals(getCurrentUrl()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);

					updateMenuItems();
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra(
							"quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");

					// A message supplied by the service wins; without one the generic ERROR label
					// is shown.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						showStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILE");
				
				if (file != null && file.length() > 0 && file.equals(getCurrentUrl()))
				{
					// The STATUS extra must be the exact name of a CacheState constant, because
					// valueOf throws IllegalArgumentException for any other string.
					String status = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.STATUS");
					
					if (status != null)
					{
						CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(status);
						
						showCacheStatus(newStatus);
						
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows the raw file download of the shown episode and turns byte counts into status text
	 * and the progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					long progress = intent.getLongExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown, so only the byte count is shown and
					// the bar is left as it was. With a known total, the bar's max and progress
					// are set from toKilobytes of each value, because the bar takes ints.
					if (total > 0)
					{
						showStatusText(TimeFormatter.formatBytesProgress(context, progress, total,
														context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(TimeFormatter.toKilobytes(progress),
												TimeFormatter.toKilobytes(total));
					}
					else
					{
						showStatusText(TimeFormatter.formatBytes(context, progress,
														context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					// Unlike the cache service's CANCELLED event, this one also hides the progress
					// bar.
					hideDownloadProgress();

					updateMenuItems();
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");

				if (from != null && from.length() > 0 && from.equals(getCurrentUrl()))
				{
					String errorMessage = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0)
					{
						showStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						showCacheStatus(CacheItem.CacheState.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Mirrors the audio service into the view and filters out events that belong to another player
	 * or another episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.STATE_CHANGED".equals(action))
			{
				String sState = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.STATE");
				int playerType = intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.CURRENT_ITEM");

				// The state is applied only when three things hold. It came from player type 2,
				// the playlist's current index is the shown track, and the broadcast item matches
				// the playlist's current item. Any other state change means this episode is not
				// the one playing, so the view is reset to idle.
				if (playerType == 2 &&
						playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must name a PlaybackState constant; valueOf throws for any
					// other string.
					applyPlaybackState(AudioService.PlaybackState.valueOf(sState));

					if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Playing)
					{
						// Once this episode plays, the goto-current-track item is checked again;
						// it hides because the current track is now the shown one.
						updateGotoTrackItem();
					}
				}
				else
				{
					resetSeekBar();

					updatePlayPauseButtons(false);

					stopBlinking();
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILE");

				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null)
					{
						// The position is also stored per file in the cache, so
						// restoreSeekProgress can put it back when the episode is shown later.
						audioCacheService.setProgress(file, position);
					}
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to show at this time
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", -1);

				// Follows the service to its new track unless that index is already the shown one,
				// which avoids a redundant redraw.
				if (trackIndex != Podcast35086_Episode.this.trackIndex)
				{
					showTrack(trackIndex);
				}
			}
			else if ("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.ERROR".equals(action))
			{
				// Applied only while a service is bound. The ERROR label is shown for whichever
				// episode is on screen, with no URL check.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Maps a broadcast playback state to the buttons, seek bar, blinking and status. Paused blinks
	 * the time. Playing and Stopped show the cache status when it is known, and otherwise the
	 * PLAYING or STOPPED fallback. Example: Stopped on an uncached episode gives STOPPED, and
	 * showCacheStatus blanks the text.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state)
	{
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

		switch (state)
		{
			case Playing:
			{
				updateSeekBar();
				stopBlinking();
				CacheItem.CacheState status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
				showCacheStatus(status);
				break;
			}
			case Paused:
			{
				startBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
				break;
			}
			case Stopped:
			{
				resetSeekBar();
				stopBlinking();
				CacheItem.CacheState status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
				showCacheStatus(status);
				break;
			}
			// Preparing shows the buffering text only for a remote item not yet in the cache;
			// other items keep their current status text.
			case Preparing:
			{
				stopBlinking();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() &&
							(audioCacheService == null || !audioCacheService.isCached(item.uri)))
					{
						showStatusText(getString(R.string.buffering));
					}
				}
				break;
			}
		}
	}

	/**
	 * Same mapping as applyPlaybackState, but it reads the state from the bound service instead of
	 * a broadcast and does nothing without one. It does not check that the service is on the shown
	 * track.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getState();

			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlinking();
				CacheItem.CacheState status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
				showCacheStatus(status);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				showCacheStatus(CacheItem.CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlinking();
				CacheItem.CacheState status = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
				showCacheStatus(status);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() &&
							(audioCacheService == null || !audioCacheService.isCached(item.uri)))
					{
						showStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * startService keeps the service running beyond this binding. Binding is requested only when
	 * not yet bound; otherwise the seek bar is refreshed directly, because onServiceConnected will
	 * not fire again.
	 */
	private void startAndBindAudio(Intent intent)
	{
		startService(intent);

		if (!serviceBound)
		{
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * Routes a play request. Local files and assets always play, and restricted items do nothing.
	 * A remote item plays from the cache when cached, streams in STREAM mode, and otherwise starts
	 * a download with the flag true (the menu download passes false) when canDownload allows. The
	 * seek bar position is stored in the cache before any start.
	 */
	private void playTrack(PlaybackMode playerMode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		// Handing the playlist to the service first makes the PLAY intent's TRACK_INDEX refer into
		// this playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		if (item.isLocalFile() || item.isAsset())
		{
			Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);

			// Playback resumes from where the seek bar stands, for example 90000 ms after a drag
			// or after a restored saved position.
			int seekPosition = getSeekPosition();
			intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null)
			{
				audioCacheService.setProgress(item.uri, seekPosition);
			}

			showCacheStatus(CacheItem.CacheState.PLAYING);

			startAndBindAudio(intent);
		}
		else if (!item.isRestricted())
		{
			if (item.isRemote())
			{
				if (audioCacheService != null)
				{
					if (audioCacheService.isCached(item.uri))
					{
						Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);

						int seekPosition = getSeekPosition();
						intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);

						// A cached item shows STREAMING only if the service is already streaming
						// this same file; otherwise it shows PLAYING.
						CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
						showCacheStatus(status);

						startAndBindAudio(intent);
					}
					else if (playerMode == PlaybackMode.STREAM)
					{
						Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);

						int seekPosition = getSeekPosition();
						intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.uri, seekPosition);

						// The opposite for a stream: STREAMING, unless the service already plays
						// this file from the cache.
						CacheItem.CacheState status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING :
										CacheItem.CacheState.STREAMING;
						showCacheStatus(status);

						startAndBindAudio(intent);
					}
					else if (canDownload(item.uri))
					{
						String from = item.uri;

						if (from != null && from.length() > 0)
						{
							// Downloads need external storage; without it only a toast is shown
							// and nothing starts.
							if (StorageChecker.isExternalStorageAvailable())
							{
								audioCacheService.setProgress(item.uri, getSeekPosition());
								boolean success = audioCacheService.download(from, true);

								if (!success)
								{
									Toast.makeText(this,
											R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				else
				{
					// Remote items need the cache service to choose between cache, stream and
					// download, so nothing plays while it is unbound.
					Toast.makeText(this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Finds the buttons lazily. Exactly one of play and pause is visible, and the container's
	 * click handler is pause while playing and play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * STOPPED and READY blank the status text; every other state shows its own display text.
	 */
	private void showCacheStatus(CacheItem.CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	private void showStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	/**
	 * Max is the total, and the bar hides once progress reaches it: 512 of 1024 shows the bar,
	 * 1024 of 1024 hides it.
	 */
	private void updateDownloadProgress(int progress, int total)
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setMax(total);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void showCurrentTime(String time)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrent != null)
		{
			timeCurrent.setText(time);
		}
	}

	private void showTotalTime(String time)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotal != null)
		{
			timeTotal.setText(time);
		}
	}

	private void setCacheProgress(String file, CacheItem.CacheState status)
	{
		// Nothing is recorded without a file, a bound cache service and a playlist.
		if (file == null || audioCacheService == null || playlist == null) return;

		// Unless the service is playing this track, only the status is stored; the saved position
		// is left as it was.
		int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;

		if (seekPosition != -1)
		{
			audioCacheService.setProgress(file, seekPosition, status);
		}
		else
		{
			audioCacheService.setStatus(file, status);
		}
	}

	private void refreshCacheStatus(String file)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheState status = audioCacheService.getItemStatus(file);

			showCacheStatus(status);
		}
	}

	/**
	 * Only a positive saved position moves the bar; 0 or less leaves it as it was.
	 */
	private void restoreSeekProgress(String file)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(file);

			if (progress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(progress);
				showCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * Acts only when the service is on this playlist and on this very episode. The PAUSED status
	 * is written to the cache first, then the PAUSE intent goes to the service.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null &&
			   (playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex))
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentUrl(),
						CacheItem.CacheState.PAUSED);
			}

			Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Renders the item at index and makes it the shown track; an index with no item in the
	 * playlist changes nothing. After the text views, it refreshes cache status, download bar,
	 * saved position, duration, menus and playback state in that order.
	 */
	private void showTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				// Set first, so the helpers called below, such as getCurrentUrl and
				// isCurrentTrack, already see the new episode.
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String dateString = "";

				if (item.date != null && item.date.length() > 0)
				{
					// A date that parses becomes relative text at minute resolution with
					// abbreviated units. A date that does not parse is shown as the raw string.
					Date date = DateParser.parse(item.date);
					Date now = new Date();

					if (date != null)
					{
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						dateString = item.date;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);

				if (titleText != null)
				{
					titleText.setText(title);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);

				if (trackIndex != -1 && playlist != null)
				{
					// Shown 1-based: index 0 in a playlist of 12 reads as 1 of 12.
					String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (trackText != null)
					{
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);

				if (dateString != null && dateString.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else if (dateText != null)
				{
					dateText.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView)findViewById(R.id.description_text);

				if (descriptionText != null)
				{
					// A null description shows the no_description string instead.
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);

				// No artist is set for this podcast, so the artist views stay hidden
				String artist = "";

				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				refreshCacheStatus(item.uri);

				// The bar stays only while this episode is actively downloading; QUEUED and every
				// other state hide it.
				if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				restoreSeekProgress(item.uri);

				// duration is in seconds while the seek bar works in milliseconds, so 90 s gives a
				// max of 90000. That matches the millisecond positions from the service and the
				// cache.
				if (item.duration > 0)
				{
					showTotalTime(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoTrackItem();
				updateMenuItems();
				refreshPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppInfo.getName(this, podcastId)).append(")");
			}
		}
	}

	/**
	 * Shown when the service plays this playlist on a different track than the shown one, so the
	 * user can jump to it. The menu is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean currentVisible = gotoTrackItem.isVisible(),
					newVisible = audioService != null && trackIndex != -1 &&
								 isServicePlayingPlaylist() && !isCurrentTrack();

			if (currentVisible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Incremental form of onPrepareOptionsMenu's rules. It flips an item's visibility only where
	 * it differs and invalidates the menu once if anything changed. Without a cache service or
	 * playlist, all three download items are hidden.
	 */
	private void updateMenuItems()
	{
		boolean needsRefresh = false;

		if (audioCacheService != null && playlist != null)
		{
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable here means a remote item that is not yet in the cache.
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(url);

			if (downloadItem != null)
			{
				boolean current = downloadItem.isVisible();
				boolean expected = isDownloadable && canDownload(url);

				if (current != expected)
				{
					downloadItem.setVisible(expected);
					needsRefresh = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean current = cancelDownloadItem.isVisible();
				// Cancel is offered here only while the state is DOWNLOADING; onPrepareOptionsMenu
				// also counts QUEUED.
				boolean expected = isDownloadable && isDownloading(url);

				if (current != expected)
				{
					cancelDownloadItem.setVisible(expected);
					needsRefresh = true;
				}
			}

			if (deleteItem != null)
			{
				boolean current = deleteItem.isVisible();
				// Delete is offered for any cached URL, remote or not.
				boolean expected = audioCacheService.isCached(getCurrentUrl());

				if (current != expected)
				{
					deleteItem.setVisible(expected);
					needsRefresh = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needsRefresh = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needsRefresh = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needsRefresh = true;
			}
		}

		if (needsRefresh)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Recomputes goto, download, cancel and delete visibility each time the menu is prepared.
	 * Download items are shown only when downloadsEnabled is true, the cache service is bound and
	 * a playlist is present.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

				int currentTrackIndex = playlist.getCurrentIndex();

				// Visible when the service holds this playlist and its current index is valid and
				// not the shown one.
				gotoTrackItem.setVisible(isServicePlaylist &&
						currentTrackIndex != -1 &&
						currentTrackIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String url = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(url);

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(url));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	/**
	 * Stores the four items that later code toggles. When sharing is on, the share item is kept,
	 * shown as an action if there is room and given an icon; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
   			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    			if (shareItem != null)
    			{
   				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    				shareItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
				
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.share:
			{
				// The share text is the title, then album, artist and parsed date in parentheses
				// in that order, then the URI. Example: artist "A" with no album and a date that
				// does not parse gives "Title (A) uri".
				String desc = "",
						subject = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						desc = audioItem.title;

						String album = ((audioItem.album != null) && (audioItem.album.length() > 0)) ?
								audioItem.album : null,
							   artist = ((audioItem.artist != null) && (audioItem.artist.length() > 0)) ?
								audioItem.artist : null,
							   date = ((audioItem.date != null) && (audioItem.date.length() > 0)) ?
								audioItem.date : null;
						
						if (album != null || artist != null || date != null)
						{
							desc += " (";
							
							if (album != null)
							{
								desc += album;
								
								if (artist != null)
								{
									desc += ", " + artist;
								}

								if (date != null)
								{
									Date dateT = DateParser.parse(date);
									
									if (dateT != null)
									{
										desc += ", " + DateUtils.formatDateTime(this, dateT.getTime(),
												DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (artist != null)
							{
								desc += artist;
								
								if (date != null)
								{
									Date dateT = DateParser.parse(date);
									
									if (dateT != null)
									{
										desc += ", " + DateUtils.formatDateTime(this, dateT.getTime(),
												DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (date != null)
							{
								Date dateT = DateParser.parse(date);
								
								if (dateT != null)
								{
									desc += DateUtils.formatDateTime(this, dateT.getTime(),
											DateUtils.FORMAT_SHOW_DATE);
								}
							}

							desc += ")";
						}

						desc += " " + audioItem.uri;
					}

					// Without a playlist, the window title is shared instead.
					subject = desc;
				}
				
			    intent = new Intent(Intent.ACTION_SEND);
			    
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
			    startActivity(intent);

				return true;
			}

			// Rewind applies only when the service plays this playlist. It seeks to 0 and clears
			// the saved position of the service's current item. The visible bar is reset only if
			// that item is the shown episode.
			case R.id.rewind:
			{
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}

				return true;
			}

			// Stop acts on the service whenever it holds this playlist, even when it is on another
			// track of it.
			case R.id.stop:
			{
				if (isServicePlayingPlaylist())
				{
					intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			// When the cache service is unbound, the download is requested through an intent that
			// starts it, with AUTOPLAY false.
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUrl(), false);
				}
				else
				{
					intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI",
							getCurrentUrl());
					intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY",
							false);
					startService(intent);
				}

				return true;
			}

			// Cancel needs a bound cache service; there is no intent route.
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;
			}

			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
					intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI",
							getCurrentUrl());
					startService(intent);
				}

				return true;
			}

			// Jumps to the service's current track. A toast explains when there is no current
			// track or no playlist.
			case R.id.goto_current_track:
			{
				int messageId;
				
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					else
					{
						messageId = R.string.no_current_track;
					}
				}
				else
				{
					messageId = R.string.error_no_playlist;
				}

				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				
				return true;
			}
			
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast35086_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Adds the item only if its id is not already present, so several conditions below can add the
	 * same entry without duplicating it.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(
					Menu.NONE,
					id,
					Menu.NONE,
					titleId
			);
		}
	}
	
	/**
	 * Builds the long-press menu for the play and pause controls from the cache status and player
	 * state. Without a cache service and a playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUrl());

			if (isDownloadable)
			{
				if (downloadsEnabled && canDownload(getCurrentUrl()))
				{
					addContextMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);

					addContextMenuItem(menu, MENU_DOWNLOAD,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUrl()))
				{
					addContextMenuItem(menu, MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheState status = getCacheStatus(getCurrentUrl());
				// Stream is offered unless the episode is already streaming, downloading,
				// downloaded, playing or paused. NONE, QUEUED, CANCELLED and ERROR all allow it.
				boolean canStream = status != CacheItem.CacheState.STREAMING &&
							status != CacheItem.CacheState.DOWNLOADING &&
							status != CacheItem.CacheState.DOWNLOADED &&
							status != CacheItem.CacheState.PLAYING &&
							status != CacheItem.CacheState.PAUSED;

				if (canStream)
				{
					addContextMenuItem(menu, MENU_STREAM,
							R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addContextMenuItem(menu, MENU_PAUSE,
							R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() &&
						(audioService.isPlaying() || audioService.isPaused()))
				{
					addContextMenuItem(menu, MENU_STOP,
							R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// With no service, isPlayingCurrentTrack() is false, so Play is always added and
				// audioService is never dereferenced here.
				if (audioService == null)
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addContextMenuItem(menu, MENU_PLAY,
								R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isPlayingCurrentTrack() || !audioService.isPlaying())
					{
						addContextMenuItem(menu, MENU_PLAY,
								R.string.audio_context_menu_play);
					}

					if (isPlayingCurrentTrack() && audioService.isPlaying())
					{
						addContextMenuItem(menu, MENU_PAUSE,
								R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addContextMenuItem(menu, MENU_STOP,
								R.string.audio_context_menu_stop);
					}
				}
			}


			// Rewind appears once the seek bar is past 0, whether that position is live or
			// restored from the cache.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addContextMenuItem(menu, MENU_REWIND,
						R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentUrl()))
			{
				addContextMenuItem(menu, MENU_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Context actions mirror the options menu. Stream, Play, and Download-and-play when it finds
	 * an item, break out to the shared tail and return true. The other actions return directly,
	 * and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);

					if (playlistItem != null)
					{
						// A fresh request code keeps this pending intent separate from earlier
						// ones, because the platform reuses a PendingIntent whose request code and
						// intent are equal.
						int requestCode = IdGenerator.nextId();

						PendingIntent onDownloadPlayIntent = Podcast35086.createPlayPendingIntent(
								this,
								playlist,
								trackIndex,
								playlistItem.title,
								requestCode);

						if (audioCacheService != null)
						{
							audioCacheService.downloadWithOptions(getCurrentUrl(), false, true, onDownloadPlayIntent);
						}
						else
						{
							Intent downloadPlayIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadPlayIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI",
									getCurrentUrl());
							downloadPlayIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY",
									true);
							downloadPlayIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY_INTENT",
									onDownloadPlayIntent);
							startService(downloadPlayIntent);
						}

						break;
					}
				}

				return true;
			}

			case MENU_DOWNLOAD:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUrl(), false);
				}
				else
				{
					intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI",
							getCurrentUrl());
					intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY",
							false);
					startService(intent);
				}

				return true;
			}

			case MENU_CANCEL_DOWNLOAD:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;
			}

			case MENU_STREAM:
			{
				// Forces streaming whatever the preference says.
				playTrack(PlaybackMode.STREAM);
				break;
			}

			case MENU_PLAY:
			{
				playTrack(playerMode);
				break;
			}

			case MENU_PAUSE:
			{
				if (isPlayingCurrentTrack())
				{
					pausePlayback();
				}

				return true;
			}

			case MENU_STOP:
			{
				if (isServicePlayingPlaylist())
				{
					intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			}

			case MENU_REWIND:
			{
				if (isServicePlayingPlaylist())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();

						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}

				return true;
			}

			case MENU_DELETE:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUrl());
				}
				else
				{
					intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI",
							getCurrentUrl());
					startService(intent);
				}

				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * -1 means no swatch colour: the backgrounds keep their colours, but the tint is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);

			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(textColor);
	}

	/**
	 * A textColor of -1 falls back to the toolbar theme's text colour; if that theme attribute
	 * resolves to 0, the previous tintColor stays. The tint goes to views looked up fresh here,
	 * not to the cached fields.
	 */
	private void applyToolbarTint(int textColor)
	{
		if (textColor == -1)
		{
			int tintTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (tintTheme != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tintTheme));
			}
		}
		else
		{
			tintColor = textColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);

		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(tintColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			statusText.setTextColor(tintColor);
		}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);

		if (timeTotal != null)
		{
			timeTotal.setTextColor(tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);

		if (trackText != null)
		{
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);

		if (dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Inflates the controls stub, wires clicks and context menus, resolves the podcast id and
	 * restores the track. Services and receivers are set up later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast35086_activity_title);
		
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id declared in the inflated layout instead of replacing it.
			musicControls.setInflatedId(View.NO_ID);

			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing either button or their container opens onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1)
		{
			podcastId = AppInfo.getActivityId(this, "quran.tilawatequran.azkarsabahsaadelghamidi.Podcast35086");
		}

		if (savedInstanceState != null)
		{
			// The saved index is read here; onStart then shows it because trackIndex is no longer
			// -1.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				int messageTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				// The playlist comes from the playlist manager; only the index comes from the
				// intent's TRACK_INDEX extra.
				playlist = Podcast35086_PlaylistManager.getCurrentPlaylist();

				showTrack(messageTrackIndex);
			}
		}

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start with the theme's tint; onToolbarSwatchReady() may replace it later
		applyToolbarTint(-1);
	}
	
	/**
	 * A new intent for a running instance replaces the playlist only when the manager has one, and
	 * switches the track only for an explicit TRACK_INDEX.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist messagePlaylist = Podcast35086_PlaylistManager.getCurrentPlaylist();

			if (messagePlaylist != null) playlist = messagePlaylist;

			int messageTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			if (messageTrackIndex != -1)
			{
				showTrack(messageTrackIndex);
			}
		}
	}

	/**
	 * Loads the playlist and shows a track, then binds both services, registers the three
	 * receivers and syncs the seek bar. onStop undoes each of these steps.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
		{
			playlist = Podcast35086_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int track = -1;

			// A track already shown or restored wins over the intent's TRACK_INDEX, so returning
			// to the screen keeps the episode the user moved to.
			if (trackIndex != -1)
			{
				track = trackIndex;
			}
			else
			{
				Intent intent = getIntent();
				
				if (intent != null)
				{
					track = intent.getIntExtra("TRACK_INDEX", -1);
				}
			}

			if (track != -1)
			{
				showTrack(track);
			}
		}

		playerMode = PodcastPreferences.getPlayMode(this);

		// Audio is only bound here, not started; startAndBindAudio starts the service when
		// playback begins.
		if (!serviceBound && !audioBindRequested)
		{
			audioBindRequested = true;

			Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;

			Intent intent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);

			// The cache service is started as well as bound, and BIND_IMPORTANT raises its
			// priority while bound.
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Already bound: reload this podcast's cache data
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast35086_cache.dat");
		}

		if (audioReceiver == null)
		{
			// Each receiver is created and registered with the local broadcast manager only while
			// its field is null. onStop nulls the fields after unregistering, so each start
			// registers one fresh set.
			IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.STATE_CHANGED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.POSITION_CHANGED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.TRACK_CHANGED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.LOADED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DELETED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.CANCELLED");
			filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		updateSeekBar();
	}

	/**
	 * Polls the service once per second while it plays. It stops scheduling itself once the
	 * service is paused or stopped, and it applies positions only when the service is on the shown
	 * track.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isServicePlaylist = (playlist != null) &&
						playlist.isSameAs(audioService.getPlaylist());

				boolean isThisTrack = isServicePlaylist &&
						audioService.trackIndex == trackIndex;

				if (isThisTrack)
				{
					int position = audioService.getPosition();

					// A position of 0 or less shows as 0:00.
					if (position > 0)
					{
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Finds the seek bar again and fills it from the live service if the service is prepared on
	 * this track; otherwise it uses the position saved in the cache. It installs a listener that
	 * seeks the service for user drags on this track and always saves the dragged position, then
	 * sets the buttons. Nothing happens without a bound service.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean isServicePlaylist = (playlist != null) &&
					playlist.isSameAs(audioService.getPlaylist());
			boolean isThisTrack = isServicePlaylist && audioService.trackIndex == trackIndex;

			if (audioService.isPrepared() && isThisTrack)
			{
				// Max and positions are in milliseconds here, the same unit as the duration * 1000
				// set in showTrack.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				
				if (position > 0)
				{
					seekBar.setProgress(position);
					showCurrentTime(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					showCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				showTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

				if (audioService.isPlaying())
				{
					// Starts the once-per-second poller only while the service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

				if (audioCacheService != null && item != null)
				{
					int progress = audioCacheService.getProgress(item.uri);

					if (progress > 0)
					{
						seekBar.setProgress(progress);
						showCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(0);
						showCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onStopTrackingTouch(SeekBar arg0)
				{
				}

				@Override
				public final void onStartTrackingTouch(SeekBar arg0)
				{
				}

				@Override
				public final void onProgressChanged(SeekBar arg0, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						boolean isServicePlaylist = (playlist != null) &&
								playlist.isSameAs(audioService.getPlaylist());

						boolean isThisTrack = isServicePlaylist &&
								audioService.trackIndex == trackIndex;

						if (isThisTrack)
						{
							// Dragging while another track plays only moves this episode's saved
							// position, not the service's.
							audioService.seekTo(progress);
						}

						showCurrentTime(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentUrl(), progress);
						}
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying() && isThisTrack);
		}
	}

	/**
	 * Resets the time text even when the bar view is missing.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		showCurrentTime("0:00");
	}
	
	// Toggles the current time's visibility on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until showCurrentTime has cached the time view.
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}
	
	/**
	 * Stopping needs the time view, which is then forced visible so that stopping mid-blink never
	 * leaves it hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && timeCurrent != null)
		{
			blinkTimer.stop();
			
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Saves the cache state while the service reference is still held, then unbinds both services.
	 * It resets the bind flags so onStart binds again, unregisters the receivers and drops two
	 * cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Must run before the unbind below nulls audioCacheService.
		AudioCacheService.requestSave(this, audioCacheService);

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound)
		{
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These two views are found again after a restart; the other cached views keep their
		// references.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// Ends this activity before the default back handling runs.
		finish();
		
		super.onBackPressed();
	}
}
