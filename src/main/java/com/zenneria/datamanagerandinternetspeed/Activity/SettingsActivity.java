/*
 * Sets up the toolbar and places a PreferenceFragment, built from the preferences XML, into
 * settingsContainer.
 */
package com.zenneria.datamanagerandinternetspeed.Activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.zenneria.datamanagerandinternetspeed.R;

/** Hosts the app's preferences (res/xml/preferences.xml), including the entry that opens AboutUs. */
public class SettingsActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_screen);
        setupToolbar(R.string.settings_title);
        // Only on first creation. After a configuration change the fragment manager restores the
        // existing fragment, and replacing it here would create it again.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, new SettingsFragment()).commit();
        }
    }

    /**
     * Static nested class so the framework can recreate it through its no-argument constructor.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
