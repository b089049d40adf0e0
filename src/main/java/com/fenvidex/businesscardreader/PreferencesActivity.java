package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be written (issue 6)
public class PreferencesActivity extends Activity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, PreferencesActivity.class));
    }
}
