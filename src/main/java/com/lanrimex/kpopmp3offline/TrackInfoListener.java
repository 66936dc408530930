/*
 * Callback that receives a track file's TrackInfo once it has been read.
 */
package com.lanrimex.kpopmp3offline;

/**
 * Receives a track file's metadata on the main thread.
 */
interface TrackInfoListener {

    void onTrackInfoLoaded(TrackInfo trackInfo);
}
