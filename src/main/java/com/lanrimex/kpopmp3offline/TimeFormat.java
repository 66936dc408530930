/*
 * Turns a millisecond position into a label of hours, minutes and seconds.
 */
package com.lanrimex.kpopmp3offline;

/**
 * Formats a track position for the player's time labels.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * @param millisecs a position in milliseconds.
     * @return "m:ss", or "h:mm:ss" from an hour on; for example 75000 gives "1:15".
     */
    static String format(int millisecs) {
        // Negative input counts as 0, and the part under a second is dropped. Example: 3725000 ms
        // is 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as "1:02:05".
        int seconds = Math.max(millisecs, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
