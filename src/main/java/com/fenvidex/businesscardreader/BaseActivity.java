package com.fenvidex.businesscardreader;

/** Base of the main screen: tracks a runtime-permission request in flight. */
public class BaseActivity extends ZeroActivity {
    protected boolean processingRequestPermission = false;

    @Override
    protected void onResume() {
        super.onResume();
        // A resume means the permission dialog has gone, so no request is counted as in flight any
        // more.
        processingRequestPermission = false;
    }

    /** Keeps the CRM list to the Act! edition this install has. */
    protected void onUpdateAddons() {
        DBManager.getInstance().correctActCrm(this);
    }
}
