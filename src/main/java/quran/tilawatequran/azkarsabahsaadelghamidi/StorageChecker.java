package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.os.Environment;

public final class StorageChecker {
    private StorageChecker() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
