/*
 * Holds the seven fields of a stream server's report as final values, built by the stream task
 * from the parsed page. empty() returns one shared instance with all zeros and an empty title,
 * which file tracks report since they have no server.
 */
package com.lanrimex.kpopmp3offline;

/**
 * A live stream's server info, as its Shoutcast server reports it in /7.html.
 */
public class ShoutcastInfo {

    /**
     * The one instance that stands for no info; callers compare with it by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * Listener counts as the server reports them, filled in the page's field order.
     */
    public final int currentListeners;
    /** Non-zero while the stream's source is connected. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
