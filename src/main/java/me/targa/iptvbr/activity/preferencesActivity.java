package me.targa.iptvbr.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import me.targa.iptvbr.R;

/**
 * The settings the app reads: refresh interval, category order, built-in player, torrent player.
 */
public class preferencesActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
