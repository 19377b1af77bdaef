package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over. The screens bind it for its state and
 * start it with PLAY, PAUSE, STOP, previous and next intents; it answers with local broadcasts.
 * Getters may be called from worker threads, so they read volatile fields.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "quran.tilawatequran.azkarsabahsaadelghamidi.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // The screens keep their caches in this file, and AudioCacheService registers its map under it.
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the playlist managers' static calls.
    private static AudioService instance;

    /**
     * 0 for Audio451252's player, 2 for the podcast screens. Set from PLAY's PLAYER_TYPE and by the
     * screens after setPlaylist, which resets it to 0. It is echoed in STATE_CHANGED.
     */
    public int playerType;
    /**
     * The track a PLAY starts from when it names no valid track and none is current.
     */
    public int startIndex;
    /**
     * Index of the current track in the playlist, -1 for none.
     */
    public volatile int trackIndex = -1;

    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile boolean fromCache;
    private volatile String nowPlayingText = "";
    private MediaPlayer player;
    // Where to start once the player is prepared; -1 for the beginning.
    private int seekOnPrepared = -1;

    // A download-and-play PLAY for a playlist the service does not hold waits for that list.
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeekTo;
    private int pendingPlayerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * START only binds, so it does nothing here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A manager has loaded this list (from a worker thread). It starts a download-and-play that
     * waited for it, or else keeps the service in step with a new copy of its own list.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.takePlaylist(playlist);
                    }
                }
            });
        }
    }

    /**
     * A manager has expanded this list; handled as a loaded one.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    private void takePlaylist(Playlist list) {
        if (list.id != null && list.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            if (autoStart) {
                setPlaylist(list);
                playerType = pendingPlayerType;
                play(pendingIndex, pendingSeekTo);
            }
        } else if (playlist != null && playlist != list && playlist.isSameAs(list)) {
            // The new copy replaces the service's own only if it holds the track in play.
            int index = list.indexOf(currentItem);
            if (index != -1 || state == PlaybackState.Stopped) {
                int type = playerType;
                setPlaylist(list);
                playerType = type;
                if (index != -1) {
                    list.setCurrentIndex(index);
                }
            }
        }
    }

    private void onPlayIntent(Intent intent) {
        int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download-and-play of a list the service does not hold: the list is loaded first,
            // and onPlaylistLoaded plays the track.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingSeekTo = seekTo;
            pendingPlayerType = type;
            autoStart = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
            return;
        }
        playerType = type;
        play(index, seekTo);
    }

    /**
     * Plays track index of the playlist, from seekTo ms when that is 0 or more. An invalid index
     * means the current track, or startIndex. The current track resumes after a pause rather than
     * starting over; after a stop it plays from the beginning.
     */
    private void play(int index, int seekTo) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        if (!list.isValidIndex(index)) {
            index = list.isValidIndex(trackIndex) ? trackIndex : startIndex;
        }
        AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }
        if (index == trackIndex && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack(index, seekTo);
    }

    private void startTrack(int index, int seekTo) {
        Playlist list = playlist;
        AudioItem item = list.getItem(index);
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        trackIndex = index;
        currentItem = item;
        list.setCurrentIndex(index);
        prepared = false;
        streaming = false;
        fromCache = false;
        seekOnPrepared = seekTo;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlayerPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayerError();
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(list.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (item.isRemote()) {
                String cachedPath = getCachedPath(item.uri);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                    fromCache = true;
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            onPlayerError();
        }
    }

    /**
     * The downloaded file of a remote item, or null when the cache does not have it.
     */
    static String getCachedPath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        return (cacheMap != null && cacheMap.isDownloaded(uri)) ? cacheMap.getPath(uri) : null;
    }

    private void onPlayerPrepared() {
        prepared = true;
        if (seekOnPrepared > 0) {
            player.seekTo(seekOnPrepared);
        }
        seekOnPrepared = -1;
        // A pause while preparing keeps the track paused.
        if (state == PlaybackState.Preparing) {
            startPlayer();
        }
    }

    private void startPlayer() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * At the end of a track the playlist moves on by its order and repeat mode; past its end the
     * service stops.
     */
    private void onTrackCompleted() {
        Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(trackIndex);
            if (list.advance(Playlist.AdvanceMode.AUTOMATIC)) {
                startTrack(list.getCurrentIndex(), -1);
                return;
            }
        }
        stop();
    }

    private void onPlayerError() {
        AudioItem item = currentItem;
        releasePlayer();
        prepared = false;
        handler.removeCallbacks(positionUpdater);
        setState(PlaybackState.Stopped);
        stopForeground(true);
        broadcastError(getString(R.string.error_message,
                item.title != null && item.title.length() > 0 ? item.title : item.uri));
    }

    private void resume() {
        if (prepared) {
            startPlayer();
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (state == PlaybackState.Playing) {
                player.pause();
            }
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
            stopForeground(true);
        }
    }

    private void stop() {
        releasePlayer();
        prepared = false;
        handler.removeCallbacks(positionUpdater);
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // A stopped service ends once no screen is bound.
        stopSelf();
    }

    private void next() {
        Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(trackIndex);
            if (list.advance(Playlist.AdvanceMode.MANUAL)) {
                startTrack(list.getCurrentIndex(), -1);
            }
        }
    }

    private void previous() {
        Playlist list = playlist;
        if (list != null) {
            list.setCurrentIndex(trackIndex);
            if (list.moveToPrevious()) {
                startTrack(list.getCurrentIndex(), -1);
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Opens the playlist's episode screen on the current track, or else its list screen.
     */
    private Notification buildNotification() {
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.status_playing))
                .setOngoing(true);
        Playlist list = playlist;
        if (list != null) {
            Intent intent = new Intent();
            if (list.className != null && list.className.length() > 0) {
                intent.setClassName(this, list.className);
                intent.putExtra("TRACK_INDEX", trackIndex);
            } else {
                intent.setClassName(this, list.owner);
                intent.putExtra("fromNotification", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A fresh request code keeps an older PendingIntent's extras from being reused.
            builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.nextId(), intent, 0));
        }
        return builder.build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition(int position) {
        Playlist list = playlist;
        if (list != null) {
            list.currentPosition = position;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : null);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Swaps the list only; playback goes on. A later PLAY's TRACK_INDEX indexes this list.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        playerType = 0;
        trackIndex = (newPlaylist != null) ? newPlaylist.indexOf(currentItem) : -1;
        if (newPlaylist != null) {
            newPlaylist.state = state;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A screen marks the list it handed over or adopted as changed: the service writes its state
     * and current track into it again and renews its notification.
     */
    public void setActive(boolean changed) {
        Playlist list = playlist;
        if (changed && list != null) {
            list.state = state;
            if (list.isValidIndex(trackIndex) && state != PlaybackState.Stopped) {
                list.setCurrentIndex(trackIndex);
            }
            if (state == PlaybackState.Playing) {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        }
    }

    /**
     * False drops a download-and-play that is still waiting for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getPosition() {
        MediaPlayer mp = player;
        return (prepared && mp != null) ? mp.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getDuration() {
        MediaPlayer mp = player;
        return (prepared && mp != null) ? mp.getDuration() : -1;
    }

    /**
     * Before the track is prepared the position is kept for when it is.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (state == PlaybackState.Preparing) {
            seekOnPrepared = position;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * The current track comes from the network, not from the cache or the device.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingFromCache() {
        return fromCache;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * AudioItem.empty() when there is no current track.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = currentItem;
        return (item != null) ? item : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * Applies to the list the service holds, whichever screen it came from.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist list = playlist;
        return (list != null) ? list.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }
}
