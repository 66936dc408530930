/*
 * As an IntentService it handles save requests one at a time on a worker thread, in the order they
 * were sent. Each request looks its map up by name in AudioCacheService's registry when it runs,
 * so it writes whatever the map holds at that moment. The result reaches listeners only through
 * the local broadcast.
 */
package com.lanrimex.kpopmp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered for FILENAME with AudioCacheService.registerCache to that file in the
 * app's private files. It broadcasts SAVED, CANCELLED when no map is registered under the name
 * (there is nothing to write), or ERROR, each with FILENAME. AudioCacheService starts it with
 * startForegroundService, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        // setShowWhen(false) leaves the time out of the notification.
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.status_saving_cache)).setCategory("service").setSmallIcon(android.R.drawable.ic_menu_save).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so startForeground comes as early as the service can
        // call it.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanrimex.kpopmp3offline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (cache == null) {
            result = "CANCELLED";
        }
        else {
            try {
                // writeFile holds the map's lock, so setters on other threads wait until the whole
                // file is written.
                cache.writeFile(this, filename);
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        // Receivers match the full action name, ending in SAVED, CANCELLED or ERROR, together with
        // the DEFAULT category.
        Intent broadcast = new Intent("com.lanrimex.kpopmp3offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.lanrimex.kpopmp3offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
