/*
 * Handles each request on the IntentService's worker thread, one at a time. The ringtone type
 * picks both the public folder and the media store flag column. The track's stream is opened from
 * the assets or from its URL, and a media store row is inserted for the copy. The bytes are then
 * copied into that row's output stream, and only after that is the row made the type's default.
 * Every outcome ends in exactly one local broadcast: RINGTONE_SET, or ERROR with the exception's
 * text.
 */
package com.lanrimex.kpopmp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * An {@link IntentService} that makes a track the default ringtone, notification or alarm sound:
 * it copies the track (an asset under the playlist's audio folder, or a remote file) to the
 * public Ringtones, Notifications or Alarms folder, records the copy in the media store and sets
 * it as that type's default.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The track to set, an {@link AudioItem}.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.example.kpopmp3offline.SetRingtoneService.AUDIO_ITEM";

    /**
     * The playlist's audio folder in the assets; an asset's path is this folder, "/" and its uri
     * when the folder is not empty.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.example.kpopmp3offline.SetRingtoneService.AUDIO_FOLDER";

    /**
     * {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION} or
     * {@link RingtoneManager#TYPE_ALARM}.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.example.kpopmp3offline.SetRingtoneService.RINGTONE_TYPE";

    /**
     * The error message of an {@link #BROADCAST_ERROR}.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.example.kpopmp3offline.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Broadcast action for a track set as the default sound.
     */
    static final String BROADCAST_RINGTONE_SET = "com.example.kpopmp3offline.SetRingtoneService.RINGTONE_SET";

    /**
     * Broadcast action for a track that could not be set.
     */
    static final String BROADCAST_ERROR = "com.example.kpopmp3offline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies the track, records it and sets it on the worker thread, then broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent == null) {
            return;
        }
        // A missing item is null here; reading its uri inside the try below throws a
        // NullPointerException, which the catch turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone, and any value other than notification or alarm
        // is treated as a ringtone below.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String directory;
            String flagColumn;
            // Example: TYPE_ALARM copies into the public Alarms folder and sets IS_ALARM on the
            // media store row.
            if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            }
            // The file name is the URL's last path segment; it names the copy and supplies the
            // extension for the MIME type.
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            InputStream in;
            if (item.isAsset()) {
                String path = item.uri;
                // Example: folder "Audio625787" and uri "track_3.ogg" open the asset
                // "Audio625787/track_3.ogg"; a null or empty folder opens the uri as it is.
                if (audioFolder != null && !"".equals(audioFolder)) {
                    path = audioFolder + "/" + path;
                }
                in = getAssets().open(path);
            } else {
                in = new URL(item.uri).openStream();
            }
            Uri ringtoneUri;
            // This inner try closes the input stream whether the insert, the output or the copy
            // fails.
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
                values.put(flagColumn, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the media store names the file itself, in the given public folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // Before Android 10 the copy goes to an absolute path in the public folder,
                    // and the folder is created first. mkdirs returns false when the folder
                    // already exists, and that result is ignored.
                    File folder = Environment.getExternalStoragePublicDirectory(directory);
                    folder.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(folder, fileName).getAbsolutePath());
                }
                // The row is inserted before any byte is written; its content URI is both where
                // the copy goes and what becomes the default.
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtoneUri == null) {
                    throw new IOException("The media store did not record " + fileName);
                }
                OutputStream out = getContentResolver().openOutputStream(ringtoneUri);
                try {
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // Reached only after both streams have closed without error, so a failed copy never
            // becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
            broadcastIntent.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // Such as an address without a file name, or a type the media store refuses.
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Sent on success and on failure alike, so the screen always learns the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
