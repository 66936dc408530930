/*
 * Runs a subclass's doInBackground between two main-thread callbacks. onPreExecute announces the
 * item; onPostExecute reports the ShoutcastInfo with the raw and processed text, or the failure
 * message when the result is null. The metadata fields are written on the background thread and
 * read in onPostExecute, which AsyncTask runs after doInBackground returns. readMetadata and
 * release serve subclasses that read files through MediaMetadataRetriever.
 */
package com.lanrimex.kpopmp3offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info in the background and reports it for the track's item to the callback.
 * A cancelled task reports nothing.
 * <p/>
 * Subclasses return the info from doInBackground, or null after setting {@link #failureMessage}.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    final AudioItem item;
    final TrackInfoCallback callback;
    String rawMetadata;
    String processedMetadata;
    String failureMessage;
    /**
     * A file's artist, album and year, set by {@link #readMetadata}.
     */
    TrackInfo trackInfo;

    TrackInfoTask(AudioItem item, TrackInfoCallback callback) {
        this.item = item;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // The callback must not be null here; a subclass without a callback overrides this method.
        callback.onTrackInfoStarted(item);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onTrackInfo(item, info, rawMetadata, processedMetadata);
        } else {
            callback.onTrackInfoFailed(item, failureMessage);
        }
    }

    /**
     * Reads the title, artist, album and year the retriever found, one non-empty value a line,
     * as both raw and processed metadata, and the artist, album and year as {@link #trackInfo}.
     * Files carry no server info, so the info is empty.
     */
    ShoutcastInfo readMetadata(MediaMetadataRetriever retriever) {
        // Example: title "Blue Spring", no artist, album "Hits" and an empty year give the two
        // lines "Blue Spring" and "Hits".
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        StringBuilder text = new StringBuilder();
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(value);
            }
        }
        rawMetadata = text.toString();
        processedMetadata = rawMetadata;
        // These values are read again without the empty check, so in trackInfo an empty value
        // stays empty and a missing one stays null.
        trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return ShoutcastInfo.empty();
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failed release is only printed, so it never replaces the task's result.
            e.printStackTrace();
        }
    }
}
