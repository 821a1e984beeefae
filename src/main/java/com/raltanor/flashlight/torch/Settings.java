/*
 * Hosts the preference screen that the nested fragment inflates from R.xml.preferences into the
 * activity's content area. On Back it stores the fromsettings flag in the default shared
 * preferences, starts MainActivity, then lets this activity close.
 */
package com.raltanor.flashlight.torch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself; replacing it again
        // would discard the restored one for a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    // MainActivity finished itself when Settings opened, so going back starts it anew as a return
    // from settings.
    @Override
    public void onBackPressed() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("fromsettings", true).apply();
        startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
