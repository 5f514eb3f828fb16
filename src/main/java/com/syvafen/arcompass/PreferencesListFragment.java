/*
 * Inflates the preferences XML resource into this fragment when it is created.
 */
package com.syvafen.arcompass;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The preference list of ActivityPreferences.
 */
public class PreferencesListFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the preference manager that super.onCreate sets up.
        addPreferencesFromResource(R.xml.preferences);
    }
}
