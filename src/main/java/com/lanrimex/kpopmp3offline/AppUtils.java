/*
 * Reads facts for screens from resources: the mobile country code comes from the current
 * configuration, and the app name from the string resources, whatever region is passed.
 */
package com.lanrimex.kpopmp3offline;

import android.content.Context;

/**
 * Facts about the app for its screens.
 */
final class AppUtils {

    private AppUtils() {
    }

    /**
     * @return the mobile country code of the device's configuration, or 0 without one.
     */
    static int getRegion(Context context) {
        return context.getResources().getConfiguration().mcc;
    }

    /**
     * @return the app's name; it is the same in every region.
     */
    static String getAppName(Context context, int region) {
        return context.getString(R.string.app_name);
    }
}
