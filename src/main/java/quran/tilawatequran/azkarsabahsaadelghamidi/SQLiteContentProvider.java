package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.ContentProvider;

/**
 * Base class for content providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * Per-thread flag
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
