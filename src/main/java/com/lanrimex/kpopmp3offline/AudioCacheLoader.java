/*
 * Loads one saved cache file on the IntentService worker thread and announces the outcome by local
 * broadcast. The map is registered with AudioCacheService only when reading succeeds. Every
 * outcome sends exactly one broadcast carrying the file name and the request's MERGE_AND_DELETE
 * flag, so a listener can tell which request it answers.
 */
package com.lanrimex.kpopmp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files into a new map and registers it
 * under that name with AudioCacheService.registerCache, where the service picks it up. It
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
        String result = "LOADED";
        try {
            // A missing file or a bad parse throws before registerCache, so nothing is registered
            // for that file.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFile(this, filename));
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e) {
            // Read failures and malformed content both end as ERROR.
            result = "ERROR";
        }
        // The outcome becomes the last part of the action, for example a failed parse sends the
        // action ending in ".broadcast.ERROR".
        Intent broadcast = new Intent("com.lanrimex.kpopmp3offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.lanrimex.kpopmp3offline.extra.FILENAME", filename);
        // The flag is echoed back, false when the request had none, so the receiver knows whether
        // to merge after the load.
        broadcast.putExtra("com.lanrimex.kpopmp3offline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.lanrimex.kpopmp3offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
