package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the recognition languages, the banner and contacts switches, and the
 * entries that open the CRM settings, the purchase screen, About and the log mail.
 */
public class PreferencesActivity extends PreferenceActivity {
    private static final String LOG_TAG = "PreferencesActivity";

    public static void start(Context context) {
        context.startActivity(new Intent(context, PreferencesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // In multi mode the CRM settings are the connection list, as the edit screen opens them.
        if (CrmData.isMultiMode())
            findPreference(getString(R.string.prefs_crm_settings_key)).setIntent(new Intent(this, MultiLogActivity.class).putExtra("Prefs", true));
        // Returning true marks the click as handled, so the preference's own intent is not
        // started.
        findPreference(getString(R.string.prefs_send_logs_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.sendLogsByEmail(PreferencesActivity.this);
                return true;
            }
        });
        // A tap on a language flag of the main screen starts the screen with "tmp1": the language
        // choice (the first entry) opens at once.
        if (savedInstanceState == null && getIntent().getBooleanExtra("tmp1", false)) {
            Log.d(LOG_TAG, "onCreate open languages");
            // Acts as a tap on the first entry of the screen, so the language entry has to stay
            // first in the preferences XML. The null check keeps it from reopening after a
            // rotation.
            getPreferenceScreen().onItemClick(null, null, 0, 0);
        }
    }
}
