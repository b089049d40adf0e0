/*
 * Handles the GDPR dialog's OK button by saving the value 2 under the "gdprey" preference key and
 * then clearing the dialog-shown flag.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.DialogInterface;

final class GdprOkListener implements DialogInterface.OnClickListener {
    final Context context;

    GdprOkListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Crm.savePrefsByKey(this.context, "gdprey", 2);
        // Unlike cancelling, accepting leaves the activity running and does not set the teardown
        // flag.
        GlobalVariables.bShowGDPRDlg = false;
        Log.d("Utils", "showGDPRDlg; Ok");
    }
}
