/*
 * Shows the four CRM connection values in text fields and, on Save, writes them back as the
 * single-mode account and closes. readFields collects the form values in the order of FIELD_IDS,
 * and that order is also the order of the values shown and of the arguments saved.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/** The CRM settings: URL, user name, password and key, kept by Crm.saveCrmAccountInfo. */
public class CrmPreferencesActivity extends Activity {
    private static final String LOG_TAG = "CrmPreferencesActivity";
    /**
     * Order is URL, user, password, key. It must match the values array in onCreate and the
     * argument order of saveCrmAccountInfo.
     */
    static final int[] FIELD_IDS = {R.id.crmUrl, R.id.crmUser, R.id.crmPsw, R.id.crmKey};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm_preferences);
        String[] values = {Crm.getCrmUrl(this), Crm.getCrmUserName(this), Crm.getCrmPassword(this), Crm.getCrmKey(this)};
        for (int i = 0; i < FIELD_IDS.length; i++)
            ((EditText) findViewById(FIELD_IDS[i])).setText(values[i]);
        // The user-name field is shown only when the setting is "yes" in any case. When it is
        // hidden, its prefilled text is still read and saved.
        if (!CrmData.get_crm_show_login_field().equalsIgnoreCase("yes"))
            findViewById(R.id.crmUser).setVisibility(View.GONE);
        findViewById(R.id.crmSaveBtn).setOnClickListener(v -> {
            String[] f = readFields(findViewById(android.R.id.content));
            Log.d(LOG_TAG, "save " + f[0]);
            // The token is always cleared. The account counts as logged in only when a password
            // was entered.
            Crm.saveCrmAccountInfo(this, f[0], f[1], f[2], f[3], "", !TextUtils.isEmpty(f[2]));
            finish();
        });
    }

    /** URL, user name, password and key of a crm_preferences form. */
    static String[] readFields(View form) {
        String[] values = new String[FIELD_IDS.length];
        for (int i = 0; i < FIELD_IDS.length; i++)
            values[i] = ((EditText) form.findViewById(FIELD_IDS[i])).getText().toString().trim();
        return values;
    }
}
