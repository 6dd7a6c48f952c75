package com.ixlerel.dev16586.app793254;

import android.content.Context;

/**
 * Theme and screen queries shared by the app's views and screens.
 */
public final class ThemeUtils {
    private ThemeUtils() { }

    /** Whether grids adapt their column count to the screen width (a resource setting). */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
