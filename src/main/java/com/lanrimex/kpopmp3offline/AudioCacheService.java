/*
 * Keeps one in-memory audio cache map for the file named by currentFilename, and runs its
 * downloads, loads and saves by starting other services with intents and following their results
 * through local broadcasts. Clients call the AudioCacheApi methods through the binder or send
 * action intents to onStartCommand. download() hands each job to FileDownloader, and
 * FileDownloaderReceiver moves the item's state on as that job's broadcasts arrive. Maps are
 * published by filename in the static caches map before a save starts, and after a LOADED
 * broadcast the loaded map is looked up there by name. Unsaved work is tracked by comparing
 * lastChangeTime with lastSaveTime, and the foreground notification stays up while foregroundCount
 * is above zero.
 */
package com.lanrimex.kpopmp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi itself, so onBind can wrap this instance in a ServiceBinder; every API
 * method works on whatever map this.cache holds at the moment of the call.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it is shared across service instances in the process and outlives any one of
     * them. registerCache creates it lazily and fills it only under non-empty filenames. Because a
     * ConcurrentHashMap takes no null values, a null map is turned into a removal instead.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Number of downloads keeping the service in the foreground. Each download() call that starts
     * the downloader adds one.
     * Each finished, cancelled or failed download that was pending or belonged to the current file
     * takes one away. The foreground state is dropped only when the count reaches zero, and the
     * count is clamped there so it never goes negative.
     */
    private int foregroundCount;
    /**
     * Name of the cache file the in-memory map belongs to. It starts as the empty string, which
     * setCurrentFile reads as no file chosen yet, so the first switch merges the items already in
     * memory instead of saving them under an old name.
     */
    private String currentFilename;
    /**
     * Name of the save in flight, or empty. While it is set, startSaver refuses a second save of
     * the same name. The saver receiver only accepts results whose filename matches it, and clears
     * it once it has.
     */
    private String savingFilename;
    /**
     * Wall-clock time of the last item status change, merge or load. hasPendingChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms the file held in savingFilename, to the time that save
     * started. A save started in onDestroy is never confirmed here, because the receivers are gone
     * by then.
     */
    private long lastSaveTime;
    /**
     * Recorded by startSaver and copied into lastSaveTime only when that save is confirmed.
     */
    private long saveStartTime;

    /**
     * Name of the load in flight, or empty. startLoader skips a repeat of this name, and the
     * loader's cancel, not-found and error results are only acted on when their filename matches
     * it.
     */
    private String loadingFilename;
    /**
     * A file whose load waits for the running save to end. Each of the saver's SAVED, CANCELLED
     * and ERROR results starts its loader and then clears it.
     */
    private String pendingFilename;
    /**
     * Assigned in onCreate. Every broadcast helper and receiver sends through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * The four receivers are registered in onCreate and unregistered and nulled in onDestroy. The
     * null checks there keep each one registered once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Set in onCreate. It creates the channel on API 26+ and posts the progress updates under the
     * foreground notification's id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so each progress update only changes the text and progress bar
     * of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

   /**
    * The callbacks are built before any map, so the first map already holds deleteCallback. The
    * status listener is not attached to that map here; onCreate attaches it.
    */
   public AudioCacheService() {
        this.currentFilename = "";
        this.pendingFilename = "";
        // Turns a map's delete result into a DELETED broadcast, or into an error broadcast naming
        // the path. It is attached to every map this service adopts.
        this.deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public final void onDeleted(String key, String path, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        // Every state change stamps lastChangeTime, which is what makes hasPendingChanges true. It
        // then broadcasts STATUS_CHANGE with the state's enum name and the filename, and forwards
        // to externalListener when one is set.
        this.statusListener = new AudioCacheApi.AudioCacheListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.CacheState state) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.lanrimex.kpopmp3offline.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.STATUS", state.name());
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.FILE", filename);
                broadcaster.sendBroadcast(intent);
                if (AudioCacheService.this.externalListener != null) {
                    AudioCacheService.this.externalListener.onStatusChanged(filename, state);
                }
            }
        };

    }

    private AudioCacheMap.DeleteCallback deleteCallback;
    /**
     * The map every API call reads and writes. switchCache and the merge path of the loader
     * receiver replace it, and onDestroy sets it to null, after which the API methods fall into
     * their null-cache branches.
     */
    private AudioCacheMap cache;
    private AudioCacheApi.AudioCacheListener statusListener;
    private AudioCacheApi.AudioCacheListener externalListener;
    /**
     * Action names shared by the receiver filters and their handlers; the remaining actions are
     * written out where they are used.
     */
    private static final String CACHE_ERROR = "com.lanrimex.kpopmp3offline.AudioCache.broadcast.ERROR";
    private static final String SAVER_CANCELLED = "com.lanrimex.kpopmp3offline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String LOADER_CANCELLED = "com.lanrimex.kpopmp3offline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_FILE_NOT_FOUND = "com.lanrimex.kpopmp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_LOADED = "com.lanrimex.kpopmp3offline.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_ERROR = "com.lanrimex.kpopmp3offline.AudioCacheLoader.broadcast.ERROR";
    /**
     * Keys whose download was handed to the downloader or seen starting, and whose end has not yet
     * been handled. The field is null rather than empty: addPending creates it, and each receiver
     * sets it back to null after removing the last key, so every reader checks for null first.
     */
    private Set<String> pendingKeys;

    /**
     * Being a set, adding a key twice leaves one entry. A key added by download() and again on its
     * DOWNLOADING broadcast is therefore removed by a single end result.
     */
    private void addPending(String key) {
        if (this.pendingKeys == null) {
            this.pendingKeys = new ArraySet<>();
        }
        this.pendingKeys.add(key);
    }

    /**
     * Null-safe for both the set and the key. download() uses it to return early, so one key has
     * at most one job in flight from here.
     */
    final boolean isPending(String key) {
        return (this.pendingKeys != null && key != null && this.pendingKeys.contains(key));
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on API 26 and above. Ongoing and
     * alert-once, so repeated progress updates replace the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Each call counts one more download. Every call posts under the same id, so later calls
     * replace the notification instead of adding one; stopForeground runs only when a receiver's
     * decrement brings the count to zero.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty filenames are ignored, so nothing is ever stored under an empty name. Example:
     * registerCache("a", m) stores m, and a later registerCache("a", null) removes the entry for
     * "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when none is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * Persists a flag under "notfound_" plus the filename in the private "AudioCacheService"
     * preferences, written asynchronously by apply(). isNotFound reads it back, and mergeAndDelete
     * then skips that file; this class never clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + String.valueOf(filename), true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * False unless markNotFound stored the flag for this exact filename.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + String.valueOf(filename), false);
            }
        }
        return notFound;
    }

    /**
     * Refuses a save while one of the same name is in flight, so back-to-back requests collapse
     * into one until the saver reports back. The map is registered first so it can be found by
     * filename, and savingFilename and saveStartTime are recorded before the saver starts.
     * ContextCompat uses startForegroundService on API 26+ and startService below that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.lanrimex.kpopmp3offline.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered for filename, a fresh empty map takes over at once, is registered,
     * and the loader is started to fill it. The LOADED broadcast then calls back in here and
     * adopts whatever map is registered under that name. An existing map is adopted after this
     * service's callbacks are attached; with keepPending, the outgoing map's entries are merged
     * into it when the two differ.
     */
    private void switchCache(String filename, boolean keepPending) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
            this.cache.listener = this.statusListener;
            registerCache(filename, this.cache);
            startLoader(filename);
        }
        else {
            cache.deleteCallback = this.deleteCallback;
            cache.listener = this.statusListener;
            if (keepPending && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        this.currentFilename = filename;
    }

    /**
     * Saves only when a change is newer than the last confirmed save, always under
     * currentFilename.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * The broadcast helpers below put the key in FROM_URI and the local path in TO_PATH, the same
     * extras the downloader uses.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.kpopmp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI", key);
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.kpopmp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI", key);
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * An error with an empty FILE extra and no message, for failures that cannot be tied to one
     * key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(CACHE_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * FILE carries the item key here, not a cache file name.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction(CACHE_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.kpopmp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI", key);
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The explicit registration keeps the outgoing map reachable under its old name after
     * switchCache replaces this.cache.
     */
    private void saveCurrent() {
        registerCache(this.currentFilename, this.cache);
        saveItem(this.currentFilename);
    }

    /**
     * The comparison is strict. Example: a change at 1000, then a save started at 1200 and
     * confirmed, gives lastSaveTime 1200 and no pending changes; a change at 1300 makes it true
     * again. A change in the same millisecond as the save start counts as saved.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Empty when no map is held, which is the case after onDestroy.
     */
    @Override
    public String getCacheDirectory() {
        return (this.cache != null) ? this.cache.getDirectory() : "";
    }

    /**
     * filename must not be null. The same name as now does nothing. With no current file yet, the
     * map in memory is kept and merged into the new file's map. Otherwise the outgoing map is
     * saved under its old name first and then replaced without merging. With no map held, it
     * switches directly, and an empty name is ignored.
     */
    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    @Override
    public CacheItem getItem(String key) {
        // CacheItem.empty() stands in when no map is held, so callers never receive null from this
        // path.
        return (this.cache != null) ? this.cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean isSaved(String key) {
        // True for any key present in the map, whether or not its file has been downloaded.
        return (this.cache != null) && this.cache.contains(key);
    }

    @Override
    public boolean isDownloaded(String key) {
        return this.cache != null && this.cache.isDownloaded(key);
    }

    @Override
    public String getFilePath(String key) {
        return (this.cache != null) ? this.cache.getPath(key) : "";
    }

    @Override
    public String getItemName(String key) {
        return (this.cache != null) ? this.cache.getName(key) : "";
    }

    /**
     * A plain download: no overwrite and no autoplay.
     */
    @Override
    public boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already on disk, or handed to the downloader.
     * It returns false only for a missing map, a null or empty key, or unavailable storage. A key
     * with overwrite set, or one marked downloaded whose file is gone, falls through to a fresh
     * download that moves the item to QUEUED.
     */
    @Override
    public boolean download(String key, boolean overwrite, boolean postSave, PendingIntent postSaveAction) {
        if (this.isPending(key)) {
            return true;
        }
        if (this.cache != null && key != null && key.length() > 0) {
            if (!overwrite && this.cache.isDownloaded(key)) {
                String path = this.cache.getPath(key);
                // The downloaded flag alone is not trusted: the file must still exist on disk, or
                // the item is fetched again.
                if (new File(path).exists()) {
                    this.cache.setState(key, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (StorageUtils.isAvailable()) {
                this.cache.setState(key, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists; either way the directory
                // is there before the downloader writes into it.
                new File(this.cache.getDirectory()).mkdirs();
                // The map picks the file name and stores it for the key, so the getPath call below
                // yields the target path.
                String filename = this.cache.createFileName(key);
                this.cache.setFileName(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI", key);
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH", this.cache.getPath(key));
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", postSave);
                // Tags the job with the cache file that is current now. The receiver reads the
                // same extra from the downloader's broadcasts and compares it with currentFilename
                // to decide whether a result belongs to the map in memory.
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (postSaveAction != null) {
                    intent.putExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY_INTENT", postSaveAction);
                }
                // Always false for the downloader; the overwrite argument only decides whether the
                // on-disk check above is skipped.
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // An HTML response is listed as unacceptable, while the accept header above asks
                // for any audio type.
                intent.putStringArrayListExtra("com.lanrimex.kpopmp3offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Only a download handed to the downloader takes a foreground slot; its result
                // gives it back.
                Notification notification = this.getNotificationBuilder().setContentText("").build();
                this.startForegroundNotification(notification);
                this.startService(intent);
                this.addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Each setter below does nothing when no map is held, for example after onDestroy.
     */
    @Override
    public void setItemInfo(String key, int size, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setItem(key, size, status);
        }
    }

    @Override
    public void setItemSize(String key, int size) {
        if (this.cache != null) {
            this.cache.setSize(key, size);
        }
    }

    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (this.cache != null) {
            this.cache.setState(key, status);
        }
    }

    @Override
    public void setItemPosition(String key, int position) {
        if (this.cache != null) {
            this.cache.setPosition(key, position);
        }
    }

    /**
     * Always saves the map in memory, under whatever name is passed, even if that name differs
     * from currentFilename.
     */
    private void saveItem(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Skips a load already running for the same name. When the started file is the one waiting in
     * pendingFilename, that is cleared too, so the saver receiver does not start it a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanrimex.kpopmp3offline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.kpopmp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and the loader receivers; the FILENAME extra names the cache file whose
     * save or load was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.kpopmp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanrimex.kpopmp3offline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns true whenever storage is available and the key is marked downloaded, even if the
     * path is empty or the delete later fails. The outcome arrives through FileDeleteTask's
     * callback. A file already missing from disk is just marked not downloaded and READY, with no
     * DELETED broadcast.
     */
    @Override
    public boolean deleteItem(String key) {
        if (this.cache != null && key != null && key.length() > 0 && StorageUtils.isAvailable() && this.cache.isDownloaded(key)) {
            final String path = this.cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                // Reads this.cache when the task completes, not when it was
                                // started, so the flags land on whichever map is held at that
                                // moment.
                                AudioCacheService.this.cache.setDownloaded(key, false);
                                AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            }
                            else {
                                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    this.cache.setDownloaded(key, false);
                    this.cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The CANCELLED state and the release
     * of the foreground slot follow when the downloader's CANCELLED broadcast comes back, not
     * here.
     */
    @Override
    public void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = this.cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.lanrimex.kpopmp3offline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI", key);
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lanrimex.kpopmp3offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    /**
     * Starts a loader with MERGE_AND_DELETE for another cache file, skipping the current file and
     * any file already flagged not found. AudioCacheLoaderReceiver finishes the work: it merges
     * the in-memory map into the loaded one, adopts that, deletes the old file and flags it not
     * found.
     */
    @Override
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !AudioCacheService.isNotFound(this, filename) && !filename.equals(this.currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanrimex.kpopmp3offline.extra.FILENAME", filename);
            intent.putExtra("com.lanrimex.kpopmp3offline.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance, secret lockscreen
        // visibility, no badge, lights or vibration keep progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
        }
        // The constructor left the listener unattached, so status changes only reach clients from
        // this point on.
        this.cache.listener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.kpopmp3offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(SAVER_CANCELLED);
            intentFilter.addAction("com.lanrimex.kpopmp3offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_LOADED);
            intentFilter.addAction(LOADER_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_CANCELLED);
            intentFilter.addAction(LOADER_ERROR);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.kpopmp3offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lanrimex.kpopmp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrimex.kpopmp3offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.cache != null) {
            this.cache.listener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it. The action lookup below reads the intent without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START needs no work beyond the service being started, SET_ITEM is accepted and ignored,
        // and unknown actions do nothing. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
        // when the FILENAME extra is missing or empty.
        if (!action.equals("com.lanrimex.kpopmp3offline.AudioCache.action.START")) {
            if (action.equals("com.lanrimex.kpopmp3offline.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save runs only if hasPendingChanges. Example:
                // lastChangeTime 500 and lastSaveTime 800 skip the save; without the extra it runs
                // anyway.
                if (!intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.ONLY_IF_CHANGED", false) || this.hasPendingChanges()) {
                    this.saveItem(filename);
                }
            }
            else if (action.equals("com.lanrimex.kpopmp3offline.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                this.startLoader(filename);
            }
            else if (!action.equals("com.lanrimex.kpopmp3offline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.lanrimex.kpopmp3offline.AudioCache.action.DOWNLOAD")) {
                    String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.OVERWRITE", false);
                    boolean postSave = intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", false);
                    PendingIntent postSaveAction = intent.getParcelableExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY_INTENT");
                    // The result is ignored; a refused download only shows as the absence of any
                    // later broadcast.
                    this.download(key, overwrite, postSave, postSaveAction);
                }
                else if (action.equals("com.lanrimex.kpopmp3offline.AudioCache.action.DELETE")) {
                    this.deleteItem(intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Accepts a downloader result for the map in memory when the job was tagged with the current
     * file or the key is already in the map. DOWNLOADING, PROGRESS, CANCELLED and ERROR results
     * for other keys are dropped. A DOWNLOADED result for another file goes to AudioCacheUpdater
     * instead.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is absent, so such results depend on the key being in the map.
            boolean current = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            if ("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI");
                // The key is added to pendingKeys even when this instance did not start the job,
                // so its end result also takes a foreground slot back; the clamp at zero absorbs a
                // decrement that had no matching increment.
                if (key != null && key.length() > 0 && (current || AudioCacheService.this.cache.contains(key))) {
                    String path = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPending(key);
                    Intent downloading = new Intent();
                    downloading.setAction("com.lanrimex.kpopmp3offline.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory("android.intent.category.DEFAULT");
                    downloading.putExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI", key);
                    downloading.putExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(downloading);
                }
            }
            if ("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Set for results that must be written to a cache file other than the one in
                    // memory.
                    boolean otherFile = false;
                    if (!current && !AudioCacheService.this.cache.contains(key)) {
                        otherFile = true;
                    }
                    boolean autoPlay = false;
                    if (!otherFile) {
                        String path = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(key, true);
                        AudioCacheService.this.cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // The job's autoplay intent is fired only after the item is marked
                        // downloaded; a PendingIntent that was cancelled is silently skipped.
                        if (intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", false)) {
                            autoPlay = true;
                        }
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the key is removed, because isPending would return false
                        // afterwards.
                        boolean removeForeground = current || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(key);
                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        // Example: with two downloads running the count goes from 2 to 1 and the
                        // notification stays. The second result takes it to 0, which saves any
                        // pending changes and removes the notification.
                        if (removeForeground) {
                            AudioCacheService.this.foregroundCount--;
                            if (AudioCacheService.this.foregroundCount <= 0) {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another file whose key is also in this map is applied
                    // here and also sent to the updater, so both cache files record it.
                    if (!current) {
                        otherFile = true;
                    }
                    // For a result that only belongs to another file, the foreground slot is not
                    // released here; AudioCacheUpdaterReceiver releases it when the updater
                    // reports back and the key is pending.
                    if (otherFile) {
                        String path = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH");
                        // All three values are required; if any is missing, the result for the
                        // other file is dropped.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.lanrimex.kpopmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, so AUTOPLAY and
                                // AUTOPLAY_INTENT travel with the job; the three extras below are
                                // then set on top.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.lanrimex.kpopmp3offline.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.lanrimex.kpopmp3offline.extra.KEY", key);
                            updateIntent.putExtra("com.lanrimex.kpopmp3offline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI");
                // Example of the shown name: "/x/cache/song.mp3" shows "song.mp3", and a path with
                // no separator is shown whole. The byte counts are cast to int for setProgress, so
                // values above Integer.MAX_VALUE wrap.
                if (key != null && key.length() > 0 && (current || AudioCacheService.this.cache.contains(key))) {
                    long progress = intent.getLongExtra("com.lanrimex.kpopmp3offline.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.lanrimex.kpopmp3offline.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.TO_PATH");
                    String shownName = "";
                    if (path != null) {
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator < 0) {
                            shownName = path;
                        }
                        else {
                            shownName = path.substring(separator + 1);
                        }
                    }
                    Notification notice = AudioCacheService.this.getNotificationBuilder().setContentText(shownName).setProgress((int) total, (int) progress, false).build();
                    // Posting under the foreground notification's id replaces it in place instead
                    // of adding a second notification.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notice);
                }
                return;
            }
            if ("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || AudioCacheService.this.cache.contains(key))) {
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheState.CANCELLED);
                    // The slot is released for the current file's jobs or for pending keys, as in
                    // the DOWNLOADED branch.
                    if (current || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(key);
                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.lanrimex.kpopmp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FROM_URI");
                if (key != null && key.length() > 0 && (current || AudioCacheService.this.cache.contains(key))) {
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the key; without one, the
                    // generic error with an empty FILE extra is sent.
                    if (error != null && error.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(key, error);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (current || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(key);
                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Acts only on results for the save named in savingFilename; results carrying any other name
     * are ignored. Each accepted outcome clears savingFilename and starts the loader for
     * pendingFilename when one is waiting. Only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrimex.kpopmp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Stamped with the save's start, so a change made while the save was still
                    // running still counts as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.lanrimex.kpopmp3offline.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("com.lanrimex.kpopmp3offline.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saved);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        // Cleared even when startLoader skipped the name because that load was
                        // already running.
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
                return;
            }
            if (AudioCacheService.SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // lastSaveTime is left unchanged, so the changes remain pending and the next
                    // saveIfChanged tries again.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.lanrimex.kpopmp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // The generic error carries no filename, so clients cannot tell a save error
                    // from other failures by its extras.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED takes one of two paths depending on MERGE_AND_DELETE. Cancel, not-found and error
     * results for plain loads act only on the file named in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.LOADER_LOADED.equals(action)) {
                String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The loaded map takes in the entries of the map in memory and replaces
                        // it. It is then registered under currentFilename, so later saves write
                        // the merged set to the current file.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteCallback = AudioCacheService.this.deleteCallback;
                                cache.listener = AudioCacheService.this.statusListener;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background and its
                                // result is not checked.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean result) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Flagged as not found so mergeAndDelete never asks for this file
                                // again, and its map is dropped from the static caches.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped as a change so the merged map counts as unsaved and is
                            // written by the next saveIfChanged. If no map was registered for the
                            // file, nothing happens and nothing is broadcast.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain LOADED for a file that is no longer current is dropped, and
                        // loadingFilename is left as it is.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // With keepPending, the placeholder map made when the load started is
                            // merged into the loaded map before that map is adopted.
                            AudioCacheService.this.switchCache(filename, true);
                            if (filename.equals(AudioCacheService.this.pendingFilename)) {
                                AudioCacheService.this.pendingFilename = "";
                            }
                            // Marks the loaded and merged map as unsaved, so the next
                            // saveIfChanged writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            if (AudioCacheService.LOADER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                return;
            }
            if (AudioCacheService.LOADER_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
                // A missing file in a merge is flagged so mergeAndDelete skips it from now on. A
                // missing file in a plain load is reported as a generic error and leaves the
                // placeholder map in place. A null filename is ignored by markNotFound.
                if (intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }
            if (AudioCacheService.LOADER_ERROR.equals(action)) {
                String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
                // Errors from merge loads are ignored and leave no flag, so a later mergeAndDelete
                // tries that file again.
                if (!intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results for downloads whose cache file was not in memory. SAVED fires the carried
     * autoplay intent and reports the download, releasing a foreground slot when the key is
     * pending. CANCELLED and ERROR only release the slot, with nothing broadcast to clients.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrimex.kpopmp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.PATH");
                    // The autoplay intent is fired before the pending check, so it runs even for
                    // keys this instance is not tracking.
                    if (intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a key that is still pending gives
                    // back a foreground slot.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(key);
                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lanrimex.kpopmp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A key that is not pending is ignored; its state in the map in memory is not
                    // changed.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(key);
                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lanrimex.kpopmp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingKeys != null) {
                            AudioCacheService.this.pendingKeys.remove(key);
                            if (AudioCacheService.this.pendingKeys.isEmpty()) {
                                AudioCacheService.this.pendingKeys = null;
                            }
                        }
                        AudioCacheService.this.foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0) {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
