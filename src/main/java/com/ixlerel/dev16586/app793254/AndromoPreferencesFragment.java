/*
 * Preference screen whose final onCreatePreferences is empty, so it loads no preferences.
 */
package com.ixlerel.dev16586.app793254;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }
}
