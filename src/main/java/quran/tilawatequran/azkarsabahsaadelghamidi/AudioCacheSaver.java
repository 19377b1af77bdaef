/*
 * Persists a cache map in the background: each intent's FILENAME picks the map registered with
 * AudioCacheService, writeTo serializes it into the private app file of that name, and a local
 * broadcast reports the outcome, echoing the name so listeners can match it to their request.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app file of that name, then broadcasts SAVED or
 * ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground status is entered once, when the service is created, before any intent is
        // handled.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name or when opening or writing the file
        // throws.
        String result = "ERROR";
        if (map != null) {
            // MODE_PRIVATE replaces the file's earlier content, and try-with-resources closes the
            // stream even when writeTo throws.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            }
            catch (IOException ignore) {
            }
        }
        // The action ends in SAVED or ERROR, so receivers register for each full action string
        // they care about.
        Intent broadcastIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
