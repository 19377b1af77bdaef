/*
 * Runs as an Android service that keeps one active AudioCacheMap of audio items keyed by URI, and
 * hands the slow work to other services. FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files by name, and AudioCacheUpdater is given downloads
 * that belong to a cache file other than the current one. Their results come back as local
 * broadcasts to four inner receivers registered in onCreate. These update the map, the
 * pending-download set, the foreground notification count and the save timestamps, then send
 * AudioCache broadcasts to the app. A static registry maps cache file names to in-memory maps, so
 * a file switched away from can be adopted again without a disk read. savingFile and loadingFile
 * keep the same name from being saved or loaded twice while it is recorded as running.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi. Most public getters and setters pass straight through to cacheMap and
 * fall back to a neutral value (false, empty string, NONE, -1 or CacheItem.empty()) when cacheMap
 * is null, which is its state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Capacity passed to every AudioCacheMap this service creates; getCacheSize exposes it to
     * package code.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so it outlives any single service instance; registerCache creates it lazily and
     * getCacheMap reads it. A ConcurrentHashMap rejects null keys and values, which is why
     * registerCache checks the path and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache file that cacheMap belongs to; empty until setCurrentFile or switchCache
     * sets it. FileDownloaderReceiver compares each broadcast's AUDIO_CACHE_FILENAME against it.
     */
    private String currentFile = "";
    /**
     * Name of the load in flight, so loadCache skips a repeat request for it. It starts null and
     * is set to empty when the loader receiver is registered in onCreate.
     */
    private String loadingFile;
    /**
     * Name of the save in flight; startSaver skips that name, and the saver receiver ignores
     * results for any other name.
     */
    private String savingFile;
    /**
     * A load queued behind a running save: the saver receiver loads it after SAVED, CANCELLED or
     * ERROR, and loadCache and the loader receiver clear it once that name is loaded.
     */
    private String pendingFile = "";

    /**
     * Registered in onCreate and unregistered and nulled in onDestroy, like the other three
     * receivers.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Given to every AudioCacheMap this service creates or adopts, so a delete result reported by
     * a map becomes a DELETED or ERROR broadcast; onDestroy detaches it from the last map.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            }
            else {
                // The error text is a string resource formatted with the file path, and the URI
                // goes in FILE so listeners know which item failed.
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built as a field so the public pass-through methods work even before onCreate. onCreate
     * replaces it only when it is null or AudioCacheMap.EMPTY; switchCache and the loader receiver
     * swap in other maps.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    static int getCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * With a live service, saves directly and only if changes are pending. Otherwise it starts the
     * service with SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand falls back to
     * currentFile and saves only if hasPendingChanges is true.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        }
        else {
            Intent saveIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * Null or empty paths are ignored. A null map removes the entry, so the same call both
     * registers and unregisters a name.
     */
    public static void registerCache(String path, AudioCacheMap cacheMap) {
        if (path != null && path.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(path, cacheMap);
                }
                else {
                    cacheRegistry.remove(path);
                }
            }
        }
    }

    /**
     * Reads a per-name flag from the private AudioCacheService preferences under the key notfound_
     * plus the name; for foo the key is notfound_foo. A null or empty name returns false.
     * loadAndMerge uses this to skip names that were missing or already merged.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets that flag with apply, which writes in the background. Nothing in this class clears the
     * flag, so a marked name is never merged again.
     */
    private static void setNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty path, before anything has been registered, or for a name
     * that was never registered.
     */
    public static AudioCacheMap getCacheMap(String path) {
        return (path != null && path.length() > 0 && cacheRegistry != null ? cacheRegistry.get(path) : null);
    }

    /**
     * Wall-clock millis of the latest change, set by cacheStatusListener and by the loader
     * receiver after a load or merge.
     */
    private long lastChangeTime;
    /**
     * Moved only by the saver receiver on SAVED; both times start at 0, so nothing is pending
     * until the first change.
     */
    private long lastSaveTime;
    // When the running save started; SAVED moves lastSaveTime to it.
    private long saveStartTime;

    /**
     * Example: a change at 1000 followed by a save that started at 1200 and reported SAVED leaves
     * lastSaveTime at 1200, so this is false. A further change at 1300 makes it true again.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves currentFile with cacheMap only when changes are pending. startSaver then skips an
     * empty currentFile, a null cacheMap, or a save already running for that name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Registers even when startSaver then skips because this name is already saving, so a later
     * switch back to the name still finds this map in the registry.
     */
    private void saveCurrent() {
        registerCache(currentFile, cacheMap);
        saveCache(currentFile);
    }

    /**
     * Unlike saveIfChanged, this saves whether or not anything changed; onStartCommand calls it
     * for SAVE_CACHE.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Skips an empty name, a null map, or the name already in savingFile. The intent carries only
     * the file name, and registering first puts the map in the registry under that name. On
     * Android O and later, ContextCompat.startForegroundService uses startForegroundService, and
     * the started service must then call startForeground soon after.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            saveIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Starts AudioCacheLoader as a plain service. Repeats of the name in loadingFile are skipped,
     * so duplicate requests collapse into one. Clearing a matching pendingFile stops the saver
     * receiver from loading the same name again after the save ends.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    // Records a download made for another cache file through AudioCacheUpdater.
    private void startUpdater(String cacheFile, String key, String path, Intent source) {
        // All three strings must be non-empty, otherwise nothing starts; key is the downloaded URI
        // and path is where it was saved.
        if (cacheFile != null && !cacheFile.isEmpty() && key != null && !key.isEmpty() && path != null
                && !path.isEmpty()) {
            Intent updateIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            // Copies every extra from the downloader broadcast first, so extras such as AUTOPLAY
            // and AUTOPLAY_INTENT are passed on. The three puts that follow overwrite any extras
            // with the same names.
            if (source != null) {
                updateIntent.putExtras(source.getExtras());
            }
            updateIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUDIO_CACHE_FILENAME", cacheFile);
            updateIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.KEY", key);
            updateIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes one
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; PROGRESS handling uses it to update the notification in place.
     */
    private NotificationManager notificationManager;
    private int activeDownloads;

    /**
     * The channel id audio_cache matches the channel created in onCreate on Android O and later.
     * setOnlyAlertOnce stops repeated updates from alerting again, and setOngoing stops the user
     * from swiping the notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each started download adds one to activeDownloads. Only the completion, cancel and error
     * handlers take it back down, and reaching zero is what saves and removes the notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        // Each call uses the same notification id, so several downloads share one notification
        // instead of stacking.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles results from AudioCacheUpdater, which startUpdater starts for downloads tied to a
     * non-current cache file. SAVED fires autoplay if asked and always re-broadcasts DOWNLOADED.
     * Each of the three actions changes the pending set and the foreground count only for keys
     * still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PATH");
                    // The PendingIntent comes from the original download request. If it has been
                    // cancelled, the exception is dropped and the download still counts as done.
                    if (intent.getBooleanExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only keys still in the pending set lower activeDownloads. A URI that
                    // FileDownloaderReceiver already removed when it handled DOWNLOADED is
                    // therefore not counted down twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when it empties, so null is the only empty state
                            // that isPending and addPendingDownload need to handle.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Clamping to zero stops a late or repeated result from driving the count
                        // below zero. At zero, the cache is saved if it changed and
                        // stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Not pending: the app is still told the file is downloaded, for example
                        // when the downloader receiver already settled the count for this URI.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns FileDownloader broadcasts into cache state. An item is handled when the broadcast
     * names currentFile, or when cacheMap already holds its URI even though it names another file.
     * PROGRESS, CANCELLED and ERROR for anything else are dropped. DOWNLOADED for another file is
     * also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUDIO_CACHE_FILENAME");
            // A missing filename makes current false, so only a URI already in cacheMap is
            // handled.
            boolean current = (filename != null && filename.equals(currentFile));
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                // Adds the URI to the pending set again after downloadWithOptions did, and the set
                // ignores the duplicate. This step leaves activeDownloads alone, since only
                // showForegroundNotification raises it.
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TO_PATH");
                        // This changes only the in-memory map; the change reaches disk on a later
                        // save, such as the one made when the last active download settles below.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // A current-file download always counts as pending here, so it releases
                        // one foreground slot even if its URI was never added to the set. An item
                        // from another file releases one only if it is in the set. This is
                        // computed before the removal below, which would make isPending false.
                        boolean wasPending = (current || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for every DOWNLOADED that names another cache file, including one also
                    // applied to cacheMap above. That file's name, the URI and the path go to
                    // AudioCacheUpdater; a null filename makes startUpdater do nothing.
                    if (!current) {
                        String toPath = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TO_PATH");
                    // Keeps the part after the last slash, and tries a backslash only when there
                    // is no slash. For example, /a/b/c.mp3 gives c.mp3, and a path with neither
                    // separator is shown whole.
                    String displayTitle = "";
                    if (toPath != null) {
                        int p = toPath.lastIndexOf('/');
                        if (p < 0) {
                            p = toPath.lastIndexOf('\\');
                        }
                        displayTitle = (p >= 0 ? toPath.substring(p + 1) : toPath);
                    }
                    // When the byte counts are missing, both default to 0, and setProgress(0, 0,
                    // false) shows no progress bar.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder
                            .setContentText(displayTitle)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Notifying with the id passed to startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean wasPending = (current || isPending(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE");
                        // With a message, sends an AudioCache ERROR carrying it, with the URI in
                        // both FILE and FROM_URI. Without one, broadcastError sends an ERROR whose
                        // FILE is empty, so listeners cannot tell which item failed.
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILE", fromUri);
                            errorIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean wasPending = (current || isPending(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Asks cacheMap.contains. isCached below asks cacheMap.isDownloaded instead, the flag set on
     * DOWNLOADED broadcasts and cleared after a delete.
     */
    public final boolean isInCache(String uri) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.contains(uri);
        }
        return cached;
    }

    public final boolean isCached(String uri) {
        boolean cached = false;
        if (cacheMap != null) {
            cached = cacheMap.isDownloaded(uri);
        }
        return cached;
    }

    /**
     * Empty when cacheMap is null; otherwise whatever the map returns for the URI.
     */
    public final String getCachedPath(String uri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(uri);
        }
        return path;
    }

    @Override
    public final CacheItem.CacheState getItemStatus(String uri) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (cacheMap != null) {
            status = cacheMap.getStatus(uri);
        }
        return status;
    }

    @Override
    public final int getProgress(String uri) {
        // -1 is the value returned when there is no map to ask.
        int progress = -1;
        if (cacheMap != null) {
            progress = cacheMap.getProgress(uri);
        }
        return progress;
    }

    public final String getFileName(String uri) {
        String filename = "";
        if (cacheMap != null) {
            filename = cacheMap.getFileName(uri);
        }
        return filename;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    /**
     * These setters write straight to cacheMap and do nothing once onDestroy has nulled it.
     */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setProgress(String uri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress, status);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Sets the same downloaded flag that isCached reads and that downloadWithOptions checks before
     * fetching.
     */
    public final void setCompleted(String uri, boolean completed) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, completed);
        }
    }

    /**
     * URIs with a download started here or reported as downloading, and not yet settled by a
     * result broadcast; null stands for empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Safe with a null set or a null uri; both give false.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Uses no overwrite and no PendingIntent.
     */
    public final boolean download(String uri, boolean autoplay) {
        return downloadWithOptions(uri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started. It
     * returns false for an empty URI, a null cacheMap, or no connection. For example, a URI marked
     * downloaded whose file still exists is set to READY and ALREADY_IN_CACHE is sent without
     * using the network; if that file is gone from disk, it is fetched again.
     */
    public final boolean downloadWithOptions(String uri, boolean overwrite, boolean autoplay,
                                             PendingIntent autoplayIntent) {
        // Checked first, so a second request while a download is pending returns true without
        // raising the notification count again.
        if (isPending(uri)) {
            return true;
        }
        boolean result = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // With overwrite set, or without the downloaded flag, this falls through to a new
            // download.
            if (overwrite || !cacheMap.isDownloaded(uri)) {
            }
            else {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false both when it fails and when the directory already exists,
                // so its result is not checked.
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();
                // The new file name is stored on the item before getPath is read for TO_PATH.
                String filename = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", uri);
                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME on each broadcast with
                // currentFile, so this tags the request with the file that was current when it
                // started.
                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                // The count is raised before the download service starts, so it already includes
                // this request when the first result broadcast arrives.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                addPendingDownload(uri);
                result = true;
            }
        }
        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items send CANCEL. The status changes later, when the
     * downloader's CANCELLED broadcast reaches FileDownloaderReceiver, not here.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
                return;
            }
            Intent cancelIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", uri);
            cancelIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true once a downloaded item is handled, even though the file itself is deleted later
     * by FileDeleteTask. It returns false when offline, when the item is not downloaded, or for
     * empty input. A file already gone from disk is just marked not downloaded, with no DELETED
     * broadcast, and an empty path returns true with nothing changed.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cacheMap.isDownloaded(uri)) {
                    final String path = cacheMap.getPath(uri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The map is held here, so a result that arrives after onDestroy
                            // still reaches it.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // On success the item goes back to READY with the
                                            // downloaded flag cleared, which lets
                                            // downloadWithOptions fetch it again; on failure the
                                            // error names the path.
                                            if (success) {
                                                map.setDownloaded(uri, false);
                                                map.setStatus(uri, CacheItem.CacheState.READY);
                                                broadcastDeleted(uri, path);
                                            }
                                            else {
                                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            deleteTask.execute(path);
                        }
                        else {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager, so only receivers in this
     * app's process get it. Each one carries CATEGORY_DEFAULT so that filters adding that category
     * still match.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, with the file name as the only extra.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent from the delete callback in deleteCachedFile and from deleteListener for deletes a map
     * reports.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Can be sent by FileDownloaderReceiver and again by AudioCacheUpdaterReceiver for the same
     * URI, so listeners may see it twice.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when FileDownloader reports DOWNLOADING, not when downloadWithOptions queues the
     * request.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FILE is empty, so this reports that something failed without naming the item.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * file is the item's URI, which listeners can match against the FILE of their own requests.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only by downloadWithOptions when the downloaded file still exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Ignores results for any name other than savingFile, so a result from an older save whose
     * name a newer startSaver replaced does nothing. Every accepted outcome clears savingFile,
     * then starts any queued pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime moves only on SAVED, and only to when the save started, so a
                    // change made while it ran stays pending. After a cancel or an error the
                    // changes stay pending too, so the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared before loading pendingFile, so a new save of the same name can start
                    // again.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The app gets AudioCache CANCELLED with the file name, the same action a
                    // cancelled load sends.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save reaches the app as a generic ERROR with an empty FILE.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles two kinds of load: a merge-and-delete started by loadAndMerge, and a plain load
     * started by loadCache. The MERGE_AND_DELETE extra tells them apart on every action.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The loaded map is looked up in the registry by filename; with no entry,
                    // nothing is merged and no LOADED is sent. A merge of currentFile itself is
                    // skipped.
                    if (intent.getBooleanExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    // The loaded map takes over: it gets this service's listeners,
                                    // takes in the old cacheMap's entries through mergeFrom,
                                    // replaces cacheMap and is registered under currentFile. Both
                                    // names point at it until the old name is removed below.
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheStatusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCache(currentFile, cacheMap);
                                }
                                // The merged file sits in app-private storage, found through
                                // getFileStreamPath. It is deleted in the background with the
                                // result ignored, and setNotFound stops loadAndMerge from trying
                                // the name again even if that delete fails.
                                File f = AudioCacheService.this.getFileStreamPath(filename);
                                final String absoluteFilename = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onDeleted(boolean success) {
                                                }
                                            });
                                    deleteTask.execute(absoluteFilename);
                                }
                                setNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marking a change makes the merged entries get written to currentFile
                            // on the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // With a registered map for the name, switchCache adopts it and merges the
                        // previous in-memory map into it, so items added during the load are kept.
                        // The map != cacheMap check skips a merge when the registry still holds
                        // the placeholder switchCache created.
                        switchCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Only the load recorded in loadingFile reports a cancel; stale results are
                    // dropped.
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
                // A merge whose file is missing only marks the name so loadAndMerge skips it from
                // then on. A plain load for loadingFile reports a generic ERROR instead.
                if (intent.getBooleanExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.MERGE_AND_DELETE", false)) {
                    setNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
                // Merge errors are dropped and the name is not marked, so a later loadAndMerge can
                // try it again.
                if (!intent.getBooleanExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, which
     * makes hasPendingChanges true, then broadcasts STATUS_CHANGE with the state name and the URI,
     * and then forwards to externalListener if one is set.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.STATUS", state.name());
            statusIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILE", uri);
            broadcastManager.sendBroadcast(statusIntent);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * A name never seen gets a fresh empty map, registered at once, and a load is started. Items
     * added meanwhile live in that map until LOADED merges them into the loaded one. A name
     * already in the registry is adopted at once with no disk read. The merge flag applies only to
     * that adopted map.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Skips empty names, names marked not found, and currentFile itself; filename must not be
     * null. Unlike loadCache it does not touch loadingFile, so it neither blocks nor is blocked by
     * a plain load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME", filename);
            loadIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * There are three cases. The same name returns at once. With no current name yet, the map
     * already in use is merged into the new file's map so earlier items are kept. Otherwise the
     * current map is registered and saved under the old name first, and the new file starts
     * without a merge. saveCurrent must run before switchCache, which replaces both currentFile
     * and cacheMap.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Package-visible and set in onCreate; every broadcast helper uses it, so none of them may run
     * before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Receives each status change after the broadcast is sent; null means no forwarding.
     */
    private CacheStatusListener externalListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up, in order, the broadcast manager, the connectivity checker, the shared map directory
     * and the notification channel. It then makes sure cacheMap exists with the status listener
     * attached and registers the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        // AudioCacheMap.directory is static, so every map shares the directory set by the latest
        // onCreate: the app's external podcasts folder.
        AudioCacheMap.directory = String.valueOf(getExternalFilesDir(android.os.Environment.DIRECTORY_PODCASTS));
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. This one has low importance, is hidden on the lock
        // screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // cacheMap is normally already set by its field initializer; it is replaced only when null
        // or the EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;
        // Each receiver is created and registered only if not already present; onDestroy
        // unregisters and nulls each one.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late result changes state during teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was reset above, so a save of currentFile is not skipped as already running.
        // The save starts while cacheMap still exists.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are detached to stop it calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // A null cacheMap makes the public getters return their defaults and the setters do
        // nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.START")) {
        }
        else if (action.equals("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.SAVE_CACHE")) {
            // Without FILENAME, the current file is used. With ONLY_IF_CHANGED, as requestSave
            // sends, it saves only if hasPendingChanges is true.
            String path = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
            if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0) {
                path = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(path);
            }
        }
        else if (action.equals("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to currentFile as SAVE_CACHE; loadCache then skips an empty name or
            // the load already running.
            String path = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
            if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0) {
                path = currentFile;
            }
            loadCache(path);
        }
        else if (action.equals("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUTOPLAY_INTENT");
            // The return value is dropped; the outcome reaches the app through broadcasts, and an
            // offline request sends nothing.
            downloadWithOptions(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FROM_URI");
            // Offline or not-downloaded items are left alone and nothing is broadcast.
            deleteCachedFile(url);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later; onRebind
        // is not overridden here.
        return true;
    }
}
