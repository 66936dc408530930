/*
 * Applies one finished download to a named cache file on the IntentService worker thread. It
 * prefers the registered map, so the in-memory and saved copies agree, and falls back to the saved
 * file. It sets the file name, the downloaded flag and the state, then writes the whole map back.
 * The result broadcast repeats the request's extras, so its receiver can act without keeping the
 * request.
 */
package com.lanrimex.kpopmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the one AudioCacheService has in
 * use. SET_DOWNLOADED marks KEY downloaded, with the file at PATH, in AUDIO_CACHE_FILENAME: in the
 * map registered under that name if there is one, else in the file read from the app's private
 * files, and writes the file. It broadcasts SAVED, CANCELLED when that cache file exists nowhere
 * (it was merged away), or ERROR, each with AUDIO_CACHE_FILENAME, KEY, PATH and the request's
 * AUTOPLAY and AUTOPLAY_INTENT, which the service sends on SAVED. AudioCacheService starts it with
 * startForegroundService, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.lanrimex.kpopmp3offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.KEY");
        String path = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map read here is used only for this request and is dropped after writeFile.
                cache = AudioCacheMap.readFile(this, filename);
            }
            // Only the last segment of PATH is stored; AudioCacheMap.getPath joins it to the cache
            // directory again.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            // setState calls the map's listener, if one is set, on this worker thread.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.writeFile(this, filename);
        }
        catch (FileNotFoundException e) {
            result = "CANCELLED";
        }
        catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lanrimex.kpopmp3offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.lanrimex.kpopmp3offline.extra.AUDIO_CACHE_FILENAME", filename);
        broadcast.putExtra("com.lanrimex.kpopmp3offline.extra.KEY", key);
        broadcast.putExtra("com.lanrimex.kpopmp3offline.extra.PATH", path);
        broadcast.putExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a missing AUTOPLAY_INTENT is
        // passed on as null.
        broadcast.putExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.lanrimex.kpopmp3offline.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
