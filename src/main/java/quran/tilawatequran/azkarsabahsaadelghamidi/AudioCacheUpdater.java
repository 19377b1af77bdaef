package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY = uri, PATH = file) into the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: into its registered map if there is one, else into the map read
 * from the file (or a new one), and writes the file. Broadcasts SAVED (with PATH, AUTOPLAY and
 * AUTOPLAY_INTENT as given) or ERROR, with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.KEY");
        String path = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            result = "SAVED";
        }
        catch (IOException ignore) {
        }
        Intent broadcastIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
