package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;

/** Base of the app's screens: the analytics tracker and the Google account helper. */
public class ZeroActivity extends Activity {
    protected Tracker mTracker;
    protected GoogleHelper googleHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first screen creates the helper; every screen then reads the shared one back
        // through getInstance.
        mTracker = new Tracker();
        if (GoogleHelper.getInstance() == null)
            new GoogleHelper(this);
        googleHelper = GoogleHelper.getInstance();
    }
}
