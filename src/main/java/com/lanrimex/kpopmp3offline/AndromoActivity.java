/*
 * Gives every screen the same start-up: onCreate sets the layout and the up button, and
 * onPostCreate reports the toolbar colours to onToolbarSwatchReady. Subclasses answer the abstract
 * questions, such as whether there is a toolbar or a parent screen. Each resume schedules
 * onDelayedAdLoad one second later through a handler, and pause cancels it, so the ad load fires
 * only on a screen that has stayed resumed that long. ThemeChecker matches a word against the
 * application theme's resource name.
 */
package com.lanrimex.kpopmp3offline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content and the action bar, reports the toolbar's colours,
 * and loads the ad a moment after the screen shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay before {@link #onDelayedAdLoad()}, in milliseconds.
     */
    private static final long AD_LOAD_DELAY_MILLISECS = 1000L;

    /**
     * A handler made with no looper uses the thread that builds the activity, so adLoader runs on
     * that thread.
     */
    private final Handler adHandler = new Handler();
    /**
     * One Runnable instance is posted and removed, so removeCallbacks in onPause finds exactly
     * what onResume posted.
     */
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Checks the name of the theme a screen runs with.
     */
    public static class ThemeChecker {
        /**
         * @return true when the app's theme name contains the given word, ignoring case.
         */
        public boolean isTheme(Context context, String name) {
            // A theme id of 0 means the application declares no theme; the check stops there
            // instead of looking up a name for id 0.
            int themeResId = context.getApplicationInfo().theme;
            return themeResId != 0 && context.getResources().getResourceEntryName(themeResId).toLowerCase()
                    .contains(name.toLowerCase());
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return true when the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return true when the action bar offers the way up to a parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * @return the class names of the screens above this one, nearest first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's background and text colours once the screen is set up.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called a moment after the screen shows, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses set their layout before the action bar is read, so the up button is
        // configured on the bar the layout leaves in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            // With no action bar, or with the toolbar turned off, the up button is left as it is.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // Without a toolbar_theme attribute the text colour is reported as -1, which as a
            // colour int is opaque white.
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), toolbarTheme != 0
                    ? ThemeUtils.getPrimaryTextColor(ThemeUtils.getStyledContext(this, toolbarTheme)) : -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts a fresh one-second delay, so resume, pause and resume again never
        // leaves two loads queued.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, so a load that has not fired yet never runs on a paused
        // screen.
        adHandler.removeCallbacks(adLoader);
        super.onPause();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Falls back to the window title when the theme gives no action bar.
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Ends the inflating of a screen's options menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }
}
