/*
 * Reads the stored player type name from the default shared preferences and maps it back to a
 * PlayerType constant.
 */
package com.ixlerel.dev16586.app793254;

import android.content.Context;
import android.preference.PreferenceManager;

/** The players' settings. */
public final class PodcastPreferences {
    private PodcastPreferences() { }

    /** The "player_type" setting; STREAM unless set. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not exactly a
        // constant's name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
