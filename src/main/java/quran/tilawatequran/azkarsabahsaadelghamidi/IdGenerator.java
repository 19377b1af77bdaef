package quran.tilawatequran.azkarsabahsaadelghamidi;

/**
 * Fresh request codes for PendingIntents made with flags 0, so an earlier PendingIntent with old
 * extras is never handed back. Main thread only.
 */
public class IdGenerator {

    // Seeded from the clock so codes of an earlier run of the app are not repeated.
    private static int lastId = (int) System.currentTimeMillis();

    static int nextId() {
        return ++lastId;
    }
}
