package com.fenvidex.businesscardreader;

import android.app.Activity;

// SKELETON: to be written
public class ScannerActivity extends Activity {
}
