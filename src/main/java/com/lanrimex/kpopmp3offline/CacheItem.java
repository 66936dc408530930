/*
 * Plain data holder for one cached track; the cache code reads and writes its public fields
 * directly, and the CacheState names are the values written to the cache files.
 */
package com.lanrimex.kpopmp3offline;

/**
 * What the audio cache knows of one track: whether its file is downloaded, the file's name in
 * the cache directory, its state, its size in bytes and the position playback resumes from.
 */
public class CacheItem {

    /**
     * States of a cached track, for its download and for its playback. They are saved by name
     * in the cache files, so a renamed constant no longer reads back.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Public and mutable with no checks: downloaded starts false and size and position start at 0
     * until the cache code sets them.
     */
    public boolean downloaded;
    public String fileName;
    public CacheState state;
    public int size;
    public int position;

    public CacheItem() {
        // fileName starts as "" rather than null and state as NONE, so a fresh item holds no null.
        this.fileName = "";
        this.state = CacheState.NONE;
    }

    /**
     * A new item, not downloaded, with no file and state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
