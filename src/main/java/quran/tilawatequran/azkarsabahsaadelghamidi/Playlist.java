package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quran.tilawatequran.azkarsabahsaadelghamidi.AudioItem.TrackType;

/**
 * The tracks of a list screen with its current track, play order and repeat mode.
 */
public class Playlist {

    enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // Where the list came from, as its screen sets it: bundled tracks or a podcast.
    enum PlaylistSource { AUTOMATIC, MANUAL }

    // MANUAL is the user's next; AUTOMATIC follows a finished track, which ONE_TRACK replays.
    enum AdvanceMode { MANUAL, AUTOMATIC }

    String id;
    String name;
    PlaylistSource source;
    // Class name of the list screen that owns the list. Never null: the episode screens test
    // className.contains(owner).
    String owner = "";
    // Class name of the episode screen that shows the tracks.
    String className;
    // Asset folder of the tracks; null or "" for the assets root.
    String folder;
    int sortOrder;
    int flags;
    List<AudioItem> items = new ArrayList<>();
    // Item indexes in shuffled play order.
    List<Integer> shuffleOrder;
    int currentIndex = -1;
    // Position in the current track, in milliseconds.
    int currentPosition;
    PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    // The service's playback state for this list; never null.
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    Playlist() {
    }

    /**
     * Called before a playlist sync; a Playlist keeps no shared state, so there is nothing to do.
     */
    static void normalize() {
    }

    /**
     * Whether the track arrays hold a feed entry, which the playlist manager expands into
     * episodes; a list without one is built straight from the arrays.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i]) == TrackType.FEED) return true;
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null for an invalid index such as -1.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 when no track is current.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Index of the item that is the same as the given one, or -1.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Past the last one the list wraps in ALL_TRACKS only;
     * an AUTOMATIC advance in ONE_TRACK stays on the track. False when there is no next track.
     */
    boolean advance(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order, wrapping from the first in ALL_TRACKS only.
     */
    boolean moveToPrevious() {
        return step(-1);
    }

    // With no current track both directions start at the first track in play order.
    private boolean step(int delta) {
        if (items.isEmpty()) return false;
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = order.get(0);
            return true;
        }
        position += delta;
        if (position < 0 || position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    private List<Integer> playOrder() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        return order;
    }

    /**
     * A new random play order, one entry per item.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The same playlist: the same id, whatever its items are now.
     */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * An equal copy: the same playlist with the same items in the same order and the same current
     * track, so nothing needs to be looked up again.
     */
    boolean isEqualTo(Playlist other) {
        if (other == this) return true;
        if (!isSameAs(other) || currentIndex != other.currentIndex || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Makes playlists: a shell with the id, modes and owner only, or one with tracks from the four
     * track arrays (files, titles, descriptions, types).
     */
    static class PlaylistBuilder {
        String id;
        String name;
        PlaylistSource source;
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String owner;
        String episodeClassName;
        String folder;
        int sortOrder;
        int flags;
        int currentIndex = -1;
        int currentPosition;

        private final List<AudioItem> items = new ArrayList<>();
        // Set on the worker thread and read by the manager's main thread.
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;

        /**
         * An empty builder; the resource form of withTracks takes the context it reads from.
         */
        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                   int typesResId) {
            Resources resources = context.getResources();
            return withTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one item per entry. A feed entry is fetched and adds one item per episode, with the
         * entry's title as the album; a feed that cannot be fetched or read makes build() return
         * null.
         */
        PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                TrackType type = TrackType.fromName(trackTypes[i]);
                if (type == TrackType.FEED) {
                    try {
                        items.addAll(readFeed(files[i], titles[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], null, 0, null, null, type));
                }
            }
            return this;
        }

        private List<AudioItem> readFeed(String feedUrl, String album) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                List<AudioItem> episodes = new ArrayList<>();
                String uri = null, title = null, description = null, date = null;
                int duration = 0;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    String tag = parser.getName();
                    // Xml's parser resolves namespaces: RSS tags have none, itunes:duration has one.
                    boolean rss = "".equals(parser.getNamespace());
                    if (event == XmlPullParser.START_TAG && rss && "item".equals(tag)) {
                        inItem = true;
                        uri = title = description = date = null;
                        duration = 0;
                    } else if (event == XmlPullParser.START_TAG && inItem) {
                        if (rss && "enclosure".equals(tag)) uri = parser.getAttributeValue(null, "url");
                        else if (rss && "title".equals(tag)) title = parser.nextText();
                        else if (rss && "description".equals(tag)) description = parser.nextText();
                        else if (rss && "pubDate".equals(tag)) date = parser.nextText();
                        else if (ITUNES_NS.equals(parser.getNamespace()) && "duration".equals(tag)) {
                            duration = toSeconds(parser.nextText());
                        }
                    } else if (event == XmlPullParser.END_TAG && rss && "item".equals(tag)) {
                        inItem = false;
                        if (uri != null) {
                            episodes.add(new AudioItem(uri, title, description, date, duration, null, album,
                                    TrackType.REMOTE));
                        }
                    }
                }
                return episodes;
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when a feed could not be expanded. It may be a shell without items.
         */
        Playlist build() {
            started = true;
            Playlist playlist = null;
            if (!failed) {
                playlist = new Playlist();
                // A list named but given no id (Podcast35086) is known by its name.
                playlist.id = id != null ? id : name;
                playlist.name = name;
                playlist.source = source;
                playlist.playbackOrder = playbackOrder;
                playlist.repeatMode = repeatMode;
                if (owner != null) playlist.owner = owner;
                playlist.className = episodeClassName;
                playlist.folder = folder;
                playlist.sortOrder = sortOrder;
                playlist.flags = flags;
                playlist.currentIndex = currentIndex;
                playlist.currentPosition = currentPosition;
                playlist.items.addAll(items);
            }
            finished = true;
            return playlist;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished && !cancelled;
        }

        boolean isDone() {
            return finished;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Stops a running expansion after the feed at hand; also marks a finished builder.
         */
        void cancel() {
            cancelled = true;
        }
    }

    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * itunes:duration as "h:mm:ss", "m:ss" or seconds; 0 when unreadable.
     */
    static int toSeconds(String text) {
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) seconds = seconds * 60 + Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * Saves a playlist as JSON in the app's files with the time of saving, and reads it back.
     */
    static class PlaylistLoader {
        enum LoadState { IDLE, OPENING, READING, SAVING, DONE, FAILED, CANCELLED }

        // The managers set CANCELLED from the main thread.
        volatile LoadState state = LoadState.IDLE;
        // When the loaded playlist was saved, in milliseconds since the epoch.
        long timestamp;
        private Playlist playlist;
        private JSONObject saved;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the saved file: FileNotFoundException when there is none; a file that holds no
         * playlist leaves the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            setState(LoadState.OPENING);
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
            } finally {
                in.close();
            }
            if (isCancelled()) return;
            try {
                saved = new JSONObject(bytes.toString("UTF-8"));
                timestamp = saved.getLong("timestamp");
                setState(LoadState.READING);
            } catch (JSONException e) {
                e.printStackTrace();
                setState(LoadState.FAILED);
            }
        }

        /**
         * The playlist that load read.
         */
        Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist playlist = fromJson(saved.getJSONObject("playlist"));
                setState(LoadState.DONE);
                return playlist;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            setState(LoadState.SAVING);
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } finally {
                out.close();
            }
            setState(LoadState.DONE);
        }

        // A cancel stays.
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) state = newState;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Loading: opening the file or reading the playlist from it.
         */
        boolean isRunning() {
            return state == LoadState.OPENING || state == LoadState.READING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("owner", p.owner);
            json.put("className", p.className);
            json.put("folder", p.folder);
            json.put("sortOrder", p.sortOrder);
            json.put("flags", p.flags);
            json.put("currentIndex", p.currentIndex);
            json.put("currentPosition", p.currentPosition);
            json.put("playbackOrder", p.playbackOrder.name());
            json.put("repeatMode", p.repeatMode.name());
            if (p.shuffleOrder != null) json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("date", item.date);
                entry.put("duration", item.duration);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            String source = json.optString("source", null);
            p.source = source != null ? PlaylistSource.valueOf(source) : null;
            p.owner = json.optString("owner", "");
            p.className = json.optString("className", null);
            p.folder = json.optString("folder", null);
            p.sortOrder = json.getInt("sortOrder");
            p.flags = json.getInt("flags");
            p.currentIndex = json.getInt("currentIndex");
            p.currentPosition = json.getInt("currentPosition");
            p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) p.shuffleOrder.add(order.getInt(i));
            }
            JSONArray items = json.getJSONArray("items");
            for (int n = 0; n < items.length(); n++) {
                JSONObject entry = items.getJSONObject(n);
                p.items.add(new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), entry.optString("date", null), entry.getInt("duration"),
                        entry.optString("artist", null), entry.optString("album", null),
                        TrackType.valueOf(entry.getString("type"))));
            }
            return p;
        }
    }
}
