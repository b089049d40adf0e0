package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * First-run intro: a short text and a button. The button marks the intro as seen (Prefs
 * IntroViewShowed) and finishes with RESULT_OK; back leaves it with RESULT_CANCELED.
 */
public class IntroActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
    }

    /**
     * Called from the layout's button. apply() writes the flag in the background, so finishing
     * right after does not wait for the disk.
     */
    public void onStartClick(View v) {
        getSharedPreferences("Prefs", MODE_PRIVATE).edit().putBoolean("IntroViewShowed", true).apply();
        setResult(RESULT_OK);
        finish();
    }
}
