/*
 * Hides the ad layout whenever a screen asks for an ad: loadAd only sets a non-null layout to
 * GONE, and reset does nothing, so screens may call either at any time.
 */
package com.lanrimex.kpopmp3offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, and the ad
 * layout stays empty and hidden.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * A null layout is skipped, so screens without an ad area may still call this.
     */
    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Forgets the ads shown so far.
     */
    static void reset() {
    }
}
