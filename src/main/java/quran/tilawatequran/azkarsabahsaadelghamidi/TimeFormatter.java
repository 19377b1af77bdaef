package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 90000 gives "1:30".
     */
    static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    static String formatSeconds(int seconds) {
        seconds = Math.max(seconds, 0);
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * The format (e.g. "Downloading %1$s of %2$s") with both byte counts as sizes.
     */
    static String formatBytesProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Bytes as whole kilobytes, small enough for an int ProgressBar.
     */
    static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
