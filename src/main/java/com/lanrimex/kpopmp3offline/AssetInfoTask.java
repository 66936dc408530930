/*
 * Reads one asset track's metadata on the AsyncTask background thread, through the readMetadata
 * and release helpers it inherits from TrackInfoTask. Failures turn into a null result with
 * failureMessage set.
 */
package com.lanrimex.kpopmp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's metadata from its file descriptor, which the task closes.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(AudioItem item, TrackInfoCallback callback) {
        super(item, callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset's descriptor can cover a larger file, so the offset and length select just
            // this track's bytes.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // A null result with failureMessage set is how the failure reaches the base task.
            failureMessage = e.toString();
            return null;
        } finally {
            // Runs on success and on failure, so both the retriever and the descriptor are always
            // released.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
