package com.bravenia.robloxnotifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings that EventService reads from the default shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
