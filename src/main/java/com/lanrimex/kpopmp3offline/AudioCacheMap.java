/*
 * Keeps per-key download records for the audio cache in an insertion-ordered LinkedHashMap capped
 * at capacity, and turns keys into file names and paths in the shared cache folder. Every setter
 * goes through obtain, so writing any field of an unknown key creates its item, and that insertion
 * can evict the eldest entry and delete its file. writeFile and readFile round-trip the map as
 * tab-separated lines in insertion order, so a map read back keeps its eviction order. Accessors
 * lock the map itself, and merge locks the source and then this map in turn, never both at once.
 */
package com.lanrimex.kpopmp3offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's items by key, oldest first. It holds at most capacity items: adding one more
 * evicts the oldest, deletes its downloaded file and reports that to deleteCallback. The methods
 * are synchronized because the saver, loader and updater services use maps on their own threads.
 * The downloaded files of every map live in one directory on external storage.
 */
public class AudioCacheMap {

    /**
     * Told of a file deleted (or not) by an eviction.
     */
    public interface DeleteCallback {
        /**
         * key is the evicted item's key, path the absolute path of its file, and deleted the
         * result of File.delete.
         */
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Holds nothing: its capacity is 0.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every setState call; while it is null nobody is told.
     */
    AudioCacheApi.AudioCacheListener listener;
    DeleteCallback deleteCallback;
    private final int capacity;
    /**
     * Insertion-ordered, so the first entry is the oldest added, and putting an existing key again
     * does not move it.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // removeEldestEntry runs after each put that adds a key, including those from putAll and
        // readFile. With capacity 2 holding a and b, adding c gives size 3 > 2, so a is evicted
        // and its file deleted.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.capacity) {
                    AudioCacheMap.this.evicted(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Runs inside removeEldestEntry, so under the lock of whichever synchronized call added the
     * key. An item with no file name, or whose file is already gone, is dropped without a
     * callback.
     */
    private void evicted(String key, CacheItem item) {
        File file = new File(getDirectory(), item.fileName);
        if (item.fileName.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            if (this.deleteCallback != null) {
                this.deleteCallback.onDeleted(key, file.getAbsolutePath(), deleted);
            }
        }
    }

    /**
     * The item for key, added as a new empty item when there is none.
     */
    private CacheItem obtain(String key) {
        // Not synchronized itself; only the synchronized setters call it, and adding a key here
        // can evict the eldest item.
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * The folder "Android/data/com.lanrimex.kpopmp3offline/files/audio_cache" of the external
     * storage, which is the app's own external files folder.
     */
    String getDirectory() {
        // Recomputed on every call; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanrimex.kpopmp3offline/files/audio_cache").getAbsolutePath();
    }

    /**
     * Makes a file name from key: the hash of the key in hex, then its last path segment with
     * every character but letters, digits, '.', '-' and '_' replaced by '_'. For example,
     * "http://host/k/my song.mp3" gives "xxxxxxxx_my_song.mp3"; the hash keeps two keys that end
     * alike apart.
     */
    String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // %08x pads to 8 hex digits, and a negative hashCode prints as its two's complement, so -1
        // gives ffffffff.
        String hash = String.format(Locale.US, "%08x", key.hashCode());
        // A key with no last path segment, such as a bare host, gets just the hash.
        return (name == null || name.length() == 0) ? hash : hash + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /**
     * The item for key, or a new empty item when the map has none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // The empty item for an unknown key is not stored, so reading never evicts, and changes
        // made to that item never reach the map.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The full path of the item's file, or "" when the item has no file name.
     */
    synchronized String getPath(String key) {
        CacheItem item = this.items.get(key);
        return (item != null && item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getAbsolutePath() : "";
    }

    /**
     * The item's file name, or "" when there is none.
     */
    synchronized String getName(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item.fileName : "";
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * Sets the state and tells the listener.
     */
    synchronized void setState(String key, CacheItem.CacheState state) {
        obtain(key).state = state;
        if (this.listener != null) {
            this.listener.onStatusChanged(key, state);
        }
    }

    /**
     * Sets size and state, and tells the listener.
     */
    synchronized void setItem(String key, int size, CacheItem.CacheState state) {
        obtain(key).size = size;
        // The size is set before setState, so the listener that setState calls already sees it.
        setState(key, state);
    }

    synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    /**
     * Copies every item of other into this map, replacing the items it holds under the same keys.
     */
    void merge(AudioCacheMap other) {
        // Copying other under its own lock and then writing under this lock means no thread holds
        // both locks, so two maps merging into each other cannot deadlock. The copy shares the
        // CacheItem objects, so both maps then hold the same items. New keys go in oldest first
        // and can evict this map's eldest items, deleting their files.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            this.items.putAll(copy);
        }
    }

    /**
     * Reads a map saved by writeFile from the app's private files. A missing file throws
     * FileNotFoundException; a line that is not six tab-separated fields throws IOException.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // The capacity is defaultCacheSize, so a file with more lines keeps only its last ones.
        // Because deleteCallback is null, the files of items evicted while reading are deleted
        // without a report.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so the count check sees every tab.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6) {
                    throw new IOException("Bad line in " + filename + ": " + line);
                }
                CacheItem item = CacheItem.empty();
                item.fileName = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                // valueOf throws IllegalArgumentException for an unknown state name, and parseInt
                // throws NumberFormatException, also an IllegalArgumentException, for a bad
                // number; neither is caught here.
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.size = Integer.parseInt(fields[4]);
                item.position = Integer.parseInt(fields[5]);
                cache.items.put(fields[0], item);
            }
        }
        finally {
            // Closed even when a bad line throws.
            reader.close();
        }
        return cache;
    }

    /**
     * Writes the map to the app's private files as plain text, oldest item first, one line per
     * item: key, file name, downloaded, state, size and position, separated by tabs.
     */
    synchronized void writeFile(Context context, String filename) throws IOException {
        // MODE_PRIVATE overwrites any earlier file instead of appending to it.
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                // Nothing escapes tabs or newlines, so readFile reads the line back only while the
                // key and the file name contain neither.
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t" + item.state.name() + "\t" + item.size + "\t" + item.position + "\n");
            }
        }
        finally {
            writer.close();
        }
    }
}
