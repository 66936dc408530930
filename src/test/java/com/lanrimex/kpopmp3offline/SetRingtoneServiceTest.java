/*
 * Runs SetRingtoneService on one request at a time and checks the outcome in three places: the
 * local broadcasts it sends, the MediaStore row behind the default sound, and the shadow content
 * resolver. setSound puts an AudioItem, the folder Audio625787 and a RingtoneManager type into the
 * intent. It then calls onHandleIntent on the test thread and idles the main looper, so queued
 * broadcasts reach the receiver registered in listen.
 */
package com.lanrimex.kpopmp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty in every one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("com.example.kpopmp3offline.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.example.kpopmp3offline.SetRingtoneService.ERROR");
        // An intent matches when all its categories are in the filter. Adding DEFAULT lets
        // broadcasts that carry it match, while broadcasts with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void setSound(String uri, int type) {
        setSound(new AudioItem(uri, "Morning Light", "", AudioItem.TrackType.ASSET), type);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.example.kpopmp3offline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.example.kpopmp3offline.SetRingtoneService.AUDIO_FOLDER", "Audio625787");
        intent.putExtra("com.example.kpopmp3offline.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work synchronously on the test thread instead
        // of on the IntentService worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so nothing
        // reaches the list until the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsTheAlarmSound() throws Exception {
        setSound("track_1.ogg", RingtoneManager.TYPE_ALARM);

        assertEquals("com.example.kpopmp3offline.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        // The alarm setting must point at a MediaStore row whose file sits in a folder named
        // Environment.DIRECTORY_ALARMS, is flagged as an alarm, and holds the asset's exact bytes.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        try (Cursor row = context.getContentResolver().query(alarm,
                new String[]{MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(Environment.DIRECTORY_ALARMS, file.getParentFile().getName());
            assertEquals(1, row.getInt(1));
            // The source path is relative to the working directory the tests run in.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio625787/track_1.ogg")),
                    Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void missingAssetBroadcastsAnError() {
        setSound("missing.wav", RingtoneManager.TYPE_NOTIFICATION);

        // A missing asset must fail before anything is inserted and must leave the notification
        // default unset. Exactly one ERROR broadcast must arrive, carrying a message.
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(1, broadcasts.size());
        assertEquals("com.example.kpopmp3offline.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
        assertNotNull(broadcasts.get(0).getStringExtra("com.example.kpopmp3offline.SetRingtoneService.ERROR_MESSAGE"));
    }

    /**
     * An address without a file name fails, as a missing file does, with the ERROR broadcast.
     */
    @Test
    public void remoteTrackWithoutAFileNameBroadcastsAnError() throws IOException {
        try (LoopbackServer server = new LoopbackServer(0, new byte[0])) {
            // The root path serves real audio bytes, so the expected ERROR comes from the address
            // lacking a file name, not from a failed download.
            server.serve("/", "audio/ogg", Files.readAllBytes(Paths.get("src/main/assets/Audio625787/track_1.ogg")));
            // setSound runs inside the try so the server stays up during the request; the
            // broadcast is already in the list when the server closes.
            setSound(new AudioItem(server.url("/"), "Home", "", AudioItem.TrackType.REMOTE_FILE),
                    RingtoneManager.TYPE_RINGTONE);
        }

        assertEquals("com.example.kpopmp3offline.SetRingtoneService.ERROR", broadcasts.get(0).getAction());
    }
}
