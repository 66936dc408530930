/*
 * Resolves a context's theme attributes into resource ids and colours, and wraps a context in a
 * theme. Each colour read obtains a TypedArray for the single attribute, reads index 0 and
 * recycles the array before returning, since a recycled array must not be read again.
 */
package com.lanrimex.kpopmp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a screen's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource id the theme attribute points at, or 0.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references (the true argument) and returns false when the theme
        // lacks the attribute, which gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the colour of the theme attribute, or 0 when the theme has none.
     */
    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // 0 is also fully transparent black, so to callers a missing attribute and that colour
        // look the same.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    static Context getStyledContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * @return the theme's secondary text colour, or the fallback when the theme has none.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
