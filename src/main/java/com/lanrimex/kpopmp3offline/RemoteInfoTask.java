/*
 * Reads an audio file at a URL in the background with MediaMetadataRetriever and hands the result
 * to TrackInfoTask's readMetadata. Any runtime failure becomes the failure message and a null
 * result, and the retriever is released either way.
 */
package com.lanrimex.kpopmp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's metadata from its URL.
 */
class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(AudioItem item, TrackInfoCallback callback) {
        super(item, callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            failureMessage = e.toString();
            return null;
        } finally {
            release(retriever);
        }
    }
}
