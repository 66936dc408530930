/*
 * Fixed answers to the cache's two questions, whether to keep downloaded files and whether to
 * request queued downloads again; the class is never instantiated and both methods are static.
 */
package com.lanrimex.kpopmp3offline;

/**
 * The audio cache's settings. The app offers no screen to change them, so both are on.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Downloaded files are kept and played from the cache.
     */
    static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued downloads are requested again when a playlist is shown.
     */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
