package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage conditions for the download cache. AudioCacheService gives it the
 * application context in onCreate; the screens call it only while that service is bound.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Cached files can be used while external storage can be read.
     */
    public static boolean isCacheAllowed() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Queued downloads start by themselves only on a connection that is not metered.
     */
    public static boolean isAutoDownloadEnabled() {
        return isConnected()
                && !((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
    }
}
