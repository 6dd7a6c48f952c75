/*
 * Static helpers that read resources, display metrics and the current theme through the given
 * Context. The color helpers work as a pair of steps: getStyleAttributes obtains a TypedArray, and
 * then one of getPrimaryColor or getSecondaryColor reads it and recycles it, so each array serves
 * a single read.
 */
package com.ixlerel.dev16586.app793254;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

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

    /** The style a theme attribute names, or 0. */
    public static int resolveStyleRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, and the result is
        // then 0, which is not a valid resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The color a theme attribute gives, or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // value.data is a color only when the attribute resolves to one. The 0 fallback equals
        // fully transparent black, so a caller cannot tell a missing attribute from a transparent
        // one.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** A style's primary and secondary text colors, for getPrimaryColor and getSecondaryColor. */
    public static TypedArray getStyleAttributes(Context context, int style) {
        // Index 0 is textColorPrimary and index 1 is textColorSecondary, the indexes the two
        // getters read.
        return context.obtainStyledAttributes(style,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    public static int getPrimaryColor(TypedArray attributes) {
        // The fixed fallback applies when the style sets no primary text color.
        int color = attributes.getColor(0, 0xDFFFFFFF);
        // The array is recycled here, so it must not be used after either getter returns.
        attributes.recycle();
        return color;
    }

    public static int getSecondaryColor(TypedArray attributes, int fallback) {
        int color = attributes.getColor(1, fallback);
        attributes.recycle();
        return color;
    }
}
