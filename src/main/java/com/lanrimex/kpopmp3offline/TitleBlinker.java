/*
 * Runs the given toggle every 500 ms through a runnable that runs the toggle and then reposts
 * itself on the same Handler.
 */
package com.lanrimex.kpopmp3offline;

import android.os.Handler;

/**
 * Runs a toggle twice a second, between start() and stop(), on the thread that created it.
 */
final class TitleBlinker {
    private static final long BLINK_MILLISECS = 500L;

    /**
     * new Handler() binds to the creating thread's Looper, so the blinker must be created on a
     * thread that has one.
     */
    private final Handler handler = new Handler();
    private final Runnable toggle;
    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, BLINK_MILLISECS);
        }
    };

    TitleBlinker(Runnable toggle) {
        this.toggle = toggle;
    }

    void start() {
        // Removing first keeps a second start from queuing a second chain that would double the
        // rate.
        handler.removeCallbacks(blink);
        handler.postDelayed(blink, BLINK_MILLISECS);
    }

    void stop() {
        handler.removeCallbacks(blink);
    }
}
