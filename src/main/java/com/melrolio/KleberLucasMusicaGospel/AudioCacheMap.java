package com.melrolio.KleberLucasMusicaGospel;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by URL, oldest first. Past its capacity the oldest
 * record goes, and its downloaded file with it. The files live in the app's cache directory under
 * "audio", each named after its URL, so getPath gives the same file for a URL and for its stored
 * filename.
 */
public class AudioCacheMap {

    /** Hears that a record's file was deleted, or could not be. */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * With capacity 0, any record made here is dropped at once. In the code shown it serves only
     * for getPath.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, and read once into a local in setState, so a listener cleared meanwhile is never
     * called through null.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order: the first key is the first one added, and reads never reorder it. So
     * "oldest" means added first, not least used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) { return key != null && items.containsKey(key); }

    public synchronized CacheItem getItem(String key) {
        // Never returns null. A missing key gives CacheItem.empty() without creating a record.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The record of a key, made when missing; the oldest record is dropped past the capacity. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filename = filenameFor(key);
            items.put(key, item);
            // For example, with capacity 3, adding a fourth key drops the first one added. With
            // capacity 0 the new record itself is dropped, and the record returned belongs to no
            // map.
            if (items.size() > capacity) evict(items.keySet().iterator().next());
        }
        return item;
    }

    /**
     * Runs under the map's lock, so the delete listener runs with it held. The file is deleted
     * only when the record is flagged in cache, the file exists and a listener is set.
     */
    private void evict(String key) {
        CacheItem old = items.remove(key);
        File file = new File(getPath(old.filename));
        if (old.inCache && file.exists() && deleteListener != null) {
            deleteListener.onDelete(key, file.getPath(), file.delete());
        }
    }

    /**
     * The state is set under the lock, but the listener is called after it is released, so a
     * listener can call back into the map.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) { return getItem(key).state; }

    public synchronized void setFlag(String key, boolean inCache) { item(key).inCache = inCache; }

    public synchronized boolean isInCache(String key) { return getItem(key).inCache; }

    public synchronized void setIndex(String key, int index) { item(key).index = index; }

    /**
     * Two separate steps, so a reader can see the new index alongside the old state.
     */
    public void setIndexAndState(String key, int index, CacheItem.CacheState state) {
        setIndex(key, index);
        setState(key, state);
    }

    public synchronized void setTempPath(String key, String path) { item(key).tempPath = path; }

    public synchronized String getTempPath(String key) { return getItem(key).tempPath; }

    /**
     * The partial download sits next to the final file, under the same name plus ".part".
     */
    public String createTempPath(String key) { return getPath(key) + ".part"; }

    /** A name made from the URL: its hash, then its last segment without unsafe characters. */
    static String filenameFor(String key) {
        // The hash is the key's String.hashCode in hex, which is eight digits when the hash is
        // negative. A key ending in "/" leaves an empty segment, so the name ends in "_".
        String last = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + last;
    }

    /** The file of a URL key, or of a filename as stored in a record. */
    public String getPath(String keyOrFilename) {
        // Anything with a "/" is taken for a URL. Stored filenames never contain one, because
        // filenameFor replaces it.
        String name = keyOrFilename.contains("/") ? filenameFor(keyOrFilename) : keyOrFilename;
        return getDirectory() + File.separator + name;
    }

    public String getDirectory() {
        Context context = Playlist.appContext(null);
        return new File(context.getCacheDir(), "audio").getPath();
    }

    /** Takes in the records this map lacks; a record it has keeps its own values. */
    public void mergeFrom(AudioCacheMap other) {
        // Copies under the other map's lock, then inserts under this one. Neither lock is held
        // while taking the other, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    // The same CacheItem object is shared with the other map, not copied, so
                    // changes through either map show in both.
                    items.put(e.getKey(), e.getValue());
                    // Merged records count toward capacity and can push out this map's oldest
                    // records.
                    if (items.size() > capacity) evict(items.keySet().iterator().next());
                }
            }
        }
    }

    /** Reads a cache file of the app's files dir; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        // openFileInput reads from the app's files directory and throws FileNotFoundException when
        // the file is absent.
        try (FileInputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
            return fromJson(data.toString(StandardCharsets.UTF_8.name()));
        }
    }

    void save(Context context, String filename) throws IOException, JSONException {
        String json = toJson();
        // MODE_PRIVATE replaces the whole file with the current records.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * tempPath is not written, so a reloaded record has none.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("key", e.getKey()).put("state", item.state.name())
                    .put("inCache", item.inCache).put("filename", item.filename).put("index", item.index));
        }
        return array.toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        // Uses the default capacity and no delete listener. Records past capacity are dropped as
        // they are read, and their files are kept.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // The array order becomes the age order. A repeated key keeps its first place and
            // takes the later values. An unknown state name throws IllegalArgumentException.
            CacheItem item = map.item(o.getString("key"));
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.inCache = o.getBoolean("inCache");
            item.filename = o.getString("filename");
            item.index = o.getInt("index");
        }
        return map;
    }
}
