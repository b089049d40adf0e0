package com.fenvidex.businesscardreader.abbyy.ocr4;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

// SKELETON: to be written (issue 3)
public class RecognitionService extends Service {
    public static void start(Context context, Uri image, PendingIntent result) { }

    public static void stop(Context context) { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
