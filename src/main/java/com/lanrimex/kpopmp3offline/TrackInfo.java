/*
 * Carries three strings from a file's metadata, read by the track info task; any of them can be
 * null.
 */
package com.lanrimex.kpopmp3offline;

/**
 * A track file's artist, album and year, as its metadata names them; null where it names none.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
