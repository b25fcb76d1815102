/*
 * Keeps download records in a LinkedHashMap in access order, and evicting the eldest record also
 * deletes its file on disk. Writers go through the private item() helper, which creates a READY
 * entry the first time a key is used. Readers that must not create an entry use getItem, which
 * returns an empty item that is not stored. The item methods synchronize on the map object, and
 * save and load turn the map into a JSON array of key, file, flag, progress and status.
 */
package com.tormerex.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per key (the URL it is downloaded from), in least-recently-used
 * order up to a capacity. Past it the eldest entry is dropped, its file deleted and the deletion
 * reported through deleteCallback. Each status change is reported to statusListener.
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater store it with save and load.
 */
public class AudioCacheMap {

    /**
     * deleted is true when the file is gone afterwards, even if it had already been removed before
     * the eviction.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Marks a service that has no cache of its own yet.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder that downloads go to; AudioApplication sets it when the app starts.
     */
    static String directory = "";

    /**
     * Null by default; when it is set, setStatus calls it on the caller's thread while the map's
     * lock is held.
     */
    AudioCacheStatusListener statusListener;

    DeleteCallback deleteCallback;

    /**
     * Entries are ordered from least to most recently accessed; get and put, including those in
     * item() and getItem, move an entry to the end, while containsKey and iteration do not.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put. With capacity 2, adding a third key
                // evicts the least recently used one. With capacity 0, as in EMPTY, every entry is
                // dropped as soon as it is added.
                if (size() <= capacity) {
                    return false;
                }
                String path = getPath(eldest.getValue());
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already missing counts as deleted, and the map entry is
                    // removed whether or not the deletion succeeds.
                    boolean deleted = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The put counts as an access and may evict another entry before it returns.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean has(String key) {
        return items.containsKey(key);
    }

    /**
     * @return Whether the key has an entry whose file is cached.
     */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    /**
     * Unlike item(), this does not add a missing key, so changing the empty item it returns has no
     * effect on the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Both steps run under one lock, because synchronized methods re-enter, so no other thread
     * sees the new progress together with the old status.
     */
    public synchronized void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * @param filename Name of the key's file in the cache directory.
     */
    public synchronized void setPath(String key, String filename) {
        item(key).file = filename;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * @return The name of a file for the key that does not exist yet in the cache directory.
     */
    public String createFileName(String key) {
        // Uses String.hashCode in hex. For example, a hash of 255 gives ff, then ff_1, ff_2 and so
        // on until a name is free; a negative hash gives eight hex digits.
        String name = Integer.toHexString(key.hashCode());
        File file = new File(directory, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, name + "_" + i);
        }
        return file.getName();
    }

    private String getPath(CacheItem item) {
        return (item.file.length() > 0) ? new File(directory, item.file).getPath() : "";
    }

    /**
     * @return The full path of the key's file, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        return getPath(getItem(key));
    }

    public synchronized String getFileName(String key) {
        return getItem(key).file;
    }

    /**
     * Takes in a copy of each of other's entries, replacing any of the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = item(entry.getKey());
                item.file = from.file;
                item.flag = from.flag;
                item.progress = from.progress;
                item.status = from.status;
            }
        }
    }

    /**
     * Writes every entry, eldest first, to the app's private file filename.
     */
    synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating the entry set does not change the access order, so entries are written eldest
        // first and load restores the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("file", item.file)
                    .put("flag", item.flag)
                    .put("progress", item.progress)
                    .put("status", item.status.name()));
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by save from the app's private file filename.
     *
     * @throws java.io.FileNotFoundException When there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        // The array is sized from the file's length, and readFully then throws EOFException if the
        // file turns out to be shorter.
        byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        // The new map has no delete callback and no status listener. If the file holds more
        // entries than the capacity, the first entries read are evicted, and their files deleted,
        // as later ones are added.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = map.item(entry.getString("key"));
            item.file = entry.getString("file");
            item.flag = entry.getBoolean("flag");
            item.progress = entry.getInt("progress");
            // valueOf throws IllegalArgumentException for a name that is not a Status constant,
            // and the JSON getters throw JSONException when a field is missing; both reach the
            // caller.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
        }
        return map;
    }
}
