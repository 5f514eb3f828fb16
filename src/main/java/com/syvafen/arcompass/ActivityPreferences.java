/*
 * Hosts the settings screen, showing ExitFragment in the includeFragment container. While the
 * activity is alive it listens to the default shared preferences and reapplies the app-wide night
 * mode whenever the "theme" entry changes.
 */
package com.syvafen.arcompass;

import app.screens.ExitFragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class ActivityPreferences extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Maps the stored "theme" string to a night mode. Any other value, including the "" default
     * when the key is missing, matches no case and leaves the current mode unchanged.
     */
    static void applyTheme(SharedPreferences prefs) {
        switch (prefs.getString("theme", "")) {
            case "auto":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // The launcher icon replaces the default up arrow.
            supportActionBar.setHomeAsUpIndicator(R.mipmap.ic_launcher);
        }

        // The fragment is tagged with its class name so it can be looked up by that tag later.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        R.id.includeFragment,
                        new ExitFragment(),
                        ExitFragment.class.getName()
                )
                .commit();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister in onDestroy so this activity stops receiving changes once it
        // is destroyed.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the theme key triggers work here; every other preference change is ignored.
        if (key.equals("theme"))
            applyTheme(sharedPreferences);
    }
}
