/*
 * Gives screens the app's display name, taken from its label resource when there is one.
 */
package com.ixlerel.dev16586.app793254;

import android.content.Context;

/** The app's name as the screens show it. */
public final class AppUtils {
    private AppUtils() { }

    /** The resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes) {
        // A positive labelRes is read as a string; 0 falls back to the package manager's label,
        // which also covers a label given as plain text.
        return labelRes > 0 ? context.getString(labelRes)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
