package com.fenvidex.businesscardreader;

import android.app.Activity;

// SKELETON: to be written (issue 4)
public abstract class EditBaseActivity extends Activity {
    protected CardData cardData;

    protected abstract boolean sendToCrm();

    protected boolean isSaveInLocalContacts() { return false; }

    protected boolean isValidData() { return true; }
}
