package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by uri: file name (the path is the cache directory
 * plus that name), state, saved playback position and downloaded flag. Synchronized, because
 * workers and other services read it too. Beyond capacity the oldest entries are dropped and their
 * downloaded files deleted.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set by AudioCacheService.onCreate, before any map is used.
     */
    static String directory = "";

    CacheDeleteListener deleteListener;
    CacheStatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private int fileCounter;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null ? item.copy() : CacheItem.empty());
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).completed;
    }

    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * For a uri in the map, the path of its file; any other argument is taken as a file name in
     * the cache directory (the screens pass CacheItem.fileName).
     */
    public synchronized String getPath(String uriOrName) {
        CacheItem item = items.get(uriOrName);
        return directory + "/" + (item != null ? item.fileName : uriOrName);
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        change(uri, item -> item.state = status);
    }

    public void setProgress(String uri, int progress) {
        change(uri, item -> item.progress = progress);
    }

    public void setProgress(String uri, int progress, CacheItem.CacheState status) {
        change(uri, item -> {
            item.progress = progress;
            item.state = status;
        });
    }

    public void setDownloaded(String uri, boolean downloaded) {
        change(uri, item -> item.completed = downloaded);
    }

    public void setFileName(String uri, String name) {
        change(uri, item -> item.fileName = name);
    }

    /**
     * A new name for each call, keeping the extension of the uri's last segment.
     */
    public synchronized String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null ? segment.lastIndexOf('.') : -1);
        String extension = (dot >= 0 && segment.length() - dot <= 5 ? segment.substring(dot) : "");
        return Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis() + "_" + (++fileCounter) + extension;
    }

    /**
     * The other map's entries take the place of this map's, except that an entry of the other
     * map without a file keeps this map's downloaded file.
     */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem source = entry.getValue();
            change(entry.getKey(), item -> {
                if (source.completed || !source.fileName.isEmpty()) {
                    item.completed = source.completed;
                    item.fileName = source.fileName;
                }
                item.state = source.state;
                item.progress = source.progress;
            });
        }
    }

    private interface Change {
        void apply(CacheItem item);
    }

    /**
     * Applies the change to the entry (made if missing); when it changed anything, tells the
     * status listener and deletes the files of entries dropped beyond capacity.
     */
    private void change(String uri, Change change) {
        CacheItem item;
        ArrayList<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (this) {
            CacheItem old = items.get(uri);
            item = (old != null ? old.copy() : new CacheItem());
            change.apply(item);
            if (old != null && old.state == item.state && old.progress == item.progress
                    && old.completed == item.completed && old.fileName.equals(item.fileName)) {
                return;
            }
            items.put(uri, item);
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                if (!eldest.getKey().equals(uri)) {
                    iterator.remove();
                    evicted.add(eldest);
                }
            }
        }
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, item.state);
        }
        for (Map.Entry<String, CacheItem> entry : evicted) {
            if (entry.getValue().completed) {
                deleteEvicted(entry.getKey(), directory + "/" + entry.getValue().fileName);
            }
        }
    }

    private void deleteEvicted(final String uri, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * Writes the entries in order: count, then uri, file name, state, position and flag of each.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
            data.writeBoolean(item.completed);
        }
        data.flush();
    }

    public static AudioCacheMap readFrom(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.progress = data.readInt();
            item.completed = data.readBoolean();
            map.items.put(uri, item);
        }
        return map;
    }
}
