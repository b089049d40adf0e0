/*
 * A card-editing screen that sends its card data to a CRM and adds CRM-specific checks to the base
 * validation. Before a send is allowed it needs the base checks, a network connection and a
 * configured CRM. For the "megaplancrm" type, each phone field must also pass a format check. If
 * the CRM is not configured, it shows a message and opens the matching settings screen.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

public class EditBaseCrmActivity extends EditBaseActivity {
    private final static String LOG_TAG = "EditBaseCrmActivity";

    @Override
    protected boolean sendToCrm()
    {
        Log.i(LOG_TAG, "sendToCrm", 1);
        // With no card data it reports failure without trying to send.
        if( cardData == null ) {
            Log.e(LOG_TAG, "onCreate; startLoggingLocation; E: cardData == null", 1);
            return false;
        }
        return cardData.sendToCrm( this );
    }

    @Override
    protected boolean isSaveInLocalContacts()
    {
        // Defaults to false when the preference was never set.
        return PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_contact_save_to_contacts_key), false);
    }

    /**
     * An empty field passes. A non-empty one is valid only when CardData.corectMegaplanPhone
     * returns non-null; otherwise a toast shows the rejected value.
     */
    protected boolean isValidMegaplanPhone( EditText ed )
    {
        String phone = ed.getText().toString().trim();

        if( phone.isEmpty() ) return true;

        if( CardData.corectMegaplanPhone( phone ) == null )
        {
            Toast.makeText(this, String.format(getResources().getString(R.string.megaplan_phone_invalid), phone), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    protected boolean isValidData()
    {
        if( super.isValidData() )
        {
            if( !Utils.isOnline( getBaseContext() ) )
            {
                Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
                return false;
            }
            else
            {
                if( Utils.isDebugMode( this ) )
                    Log.d( LOG_TAG, " data: " + DBManager.testDB( "select * from log"));
            }

            // Passes for any provider other than "bcr2crm". For "bcr2crm" it needs a password and
            // a URL, and it fails if the username is empty while the login field is shown.
            // Example: password and URL set, username empty, show-login "yes" makes the inner test
            // true, so "== false" fails this branch.
            if( !Crm.getCrmProvider( this ).equalsIgnoreCase("bcr2crm") ||
                    (!TextUtils.isEmpty( Crm.getCrmPassword( this ) ) &&
                            ( TextUtils.isEmpty( Crm.getCrmUserName( this ) ) &&
                                    CrmData.get_crm_show_login_field().equalsIgnoreCase("yes")) == false &&
                            !TextUtils.isEmpty( Crm.getCrmUrl( this ) )))
            {
                if( Crm.getTypeOfCrm( this ).equalsIgnoreCase("megaplancrm") ) {

                    // Work, Mobile and Fax are checked in that order, and the first invalid one
                    // returns, so at most one toast appears.
                    if (isValidMegaplanPhone((EditText) findViewById(R.id.Work)) == false) return false;
                    if (isValidMegaplanPhone((EditText) findViewById(R.id.Mobile)) == false) return false;
                    if (isValidMegaplanPhone((EditText) findViewById(R.id.Fax)) == false) return false;

                }
                return true;
            }
            // Other ways to pass: Salesforce with a stored key and the new authorization, or
            // Capsule with no further checks.
            if( Crm.getTypeOfCrm( this ).equalsIgnoreCase("salesforcecrm")
                    && !TextUtils.isEmpty(Crm.getCrmKey( this ))
                    && Utils.isSalesForceNewAuthorize( this ) )
            {
                return true;
            }
            else if ("capsulecrm".equalsIgnoreCase(Crm.getTypeOfCrm( this )))
                return true;

            Toast.makeText(this, getString( R.string.crm_not_configured ), Toast.LENGTH_LONG).show();

            Intent intent;
            // In multi mode the settings screen is MultiLogActivity, opened with the "Prefs" extra
            // set to true.
            if (CrmData.isMultiMode()) {
                intent = new Intent(this, MultiLogActivity.class);
                intent.putExtra("Prefs", true);
            } else {
                intent = new Intent(this, CrmPreferencesActivity.class);
            }
            startActivity(intent);
        }

        // Reached both when the base validation fails and after the redirect to settings.
        return false;
    }

}
