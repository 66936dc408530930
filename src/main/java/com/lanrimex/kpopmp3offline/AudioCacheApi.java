/*
 * Declares what a bound client may do with the audio cache, with every item keyed by its track
 * URI. It covers path and state queries, download requests and cancels, and setters for an item's
 * size, downloaded flag, status and resume position. It also covers deleting an item and merging
 * another cache file in with mergeAndDelete. AudioCacheListener hears each state set on an item,
 * with its key.
 */
package com.lanrimex.kpopmp3offline;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache may ask of it. Keys are the tracks' URIs. AudioCacheService
 * implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every state set on an item of the cache in use.
     */
    interface AudioCacheListener {
        /**
         * Receives the item's key and the state just set on it.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    String getCacheDirectory();

    /**
     * Sets which cache file later calls work on.
     */
    void setCurrentFile(String filename);

    CacheItem getItem(String key);

    boolean isSaved(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getItemName(String key);

    boolean requestDownload(String key);

    boolean download(String key, boolean overwrite, boolean postSave, PendingIntent postSaveAction);

    void setItemInfo(String key, int size, CacheItem.CacheState status);

    void setItemSize(String key, int size);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemStatus(String key, CacheItem.CacheState status);

    /**
     * Sets the playback position, in milliseconds, that the track resumes from.
     */
    void setItemPosition(String key, int position);

    boolean deleteItem(String key);

    void cancelDownload(String key);

    void mergeAndDelete(String filename);
}
