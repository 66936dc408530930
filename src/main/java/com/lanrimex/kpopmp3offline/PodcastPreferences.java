/*
 * Reads the playback mode from private shared preferences, falling back to STREAM when none is
 * stored.
 */
package com.lanrimex.kpopmp3offline;

import android.content.Context;

/**
 * The listener's saved playback settings.
 */
final class PodcastPreferences {
    private static final String PREF_NAME = "com.example.kpopmp3offline.PodcastPreferences";

    private PodcastPreferences() {
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name matches no constant.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
