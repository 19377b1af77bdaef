package quran.tilawatequran.azkarsabahsaadelghamidi;

/**
 * A live stream's server status, as in a SHOUTcast /7.html line: current listeners, stream
 * status, peak, max and unique listeners, bitrate and the song now playing.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    // 1 while the stream is up
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    // in kbps
    final int bitrate;
    private final String nowPlaying;

    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String nowPlaying) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    /**
     * The one "no metadata" instance; the screens compare with it by identity.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when there is none.
     */
    String getNowPlaying() {
        return nowPlaying != null ? nowPlaying : "";
    }
}
