package quran.tilawatequran.azkarsabahsaadelghamidi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of tracks: RSS pubDates (RFC 822), ISO 8601 dates and times, and bare years.
 */
public class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
            "yyyy",
    };

    /**
     * The date, or null for text in none of the patterns.
     */
    static Date parse(String text) {
        if (text == null) return null;
        text = text.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) return date;
        }
        return null;
    }
}
