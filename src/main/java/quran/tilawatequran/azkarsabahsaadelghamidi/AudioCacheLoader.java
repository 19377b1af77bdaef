package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new map, registers it under that name and broadcasts LOADED
 * (or FILE_NOT_FOUND, ERROR) with FILENAME and MERGE_AND_DELETE as given. AudioCacheService does
 * the merge and the delete. Requests run one at a time in arrival order.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.MERGE_AND_DELETE", false);
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(in));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("quran.tilawatequran.azkarsabahsaadelghamidi.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.FILENAME", filename);
        broadcastIntent.putExtra("quran.tilawatequran.azkarsabahsaadelghamidi.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
