/*
 * Handles cancelling the GDPR dialog by flagging the app for teardown, finishing the host
 * activity, and clearing the dialog-shown flag.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class GdprCancelListener implements DialogInterface.OnCancelListener {
    final Context context;

    GdprCancelListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The flag is set before finishing, and the context must be an Activity because the next
        // line casts it.
        GlobalVariables.needDestroyApk = true;
        ((Activity) this.context).finish();
        Log.d("Utils", "showGDPRDlg; canceled");
        GlobalVariables.bShowGDPRDlg = false;
    }
}
