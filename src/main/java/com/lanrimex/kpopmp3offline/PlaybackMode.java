/*
 * Single-value enum: STREAM is the only playback mode there is.
 */
package com.lanrimex.kpopmp3offline;

/**
 * How remote tracks are played: streamed from their address.
 */
public enum PlaybackMode {
    STREAM
}
