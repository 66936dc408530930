package com.lanrimex.kpopmp3offline;

/**
 * Receives the result of a {@link TrackInfoTask} on the main thread.
 */
public interface TrackInfoCallback {

    /**
     * The task read the track's info. A live stream reports its server's info; an asset or a remote
     * file reports {@link ShoutcastInfo#empty()} with its metadata as text.
     */
    void onTrackInfo(AudioItem item, ShoutcastInfo trackInfo, String rawMetadata, String processedMetadata);

    /**
     * The task could not read the track's info.
     */
    void onTrackInfoFailed(AudioItem item, String statusMessage);

    /**
     * The task is about to start reading.
     */
    void onTrackInfoStarted(AudioItem item);
}
