/*
 * Runs one cloud OCR request per start on its own worker thread: start() passes the image Uri and
 * the result PendingIntent, onStartCommand spawns a worker that calls recognize, and the outcome
 * is posted to the main thread and sent through the PendingIntent. The volatile stopped flag, set
 * in onDestroy, is shared with those posts. Once the service is being destroyed, neither progress
 * broadcasts nor the result go out. Both are sent only from the main thread, where onDestroy also
 * runs.
 */
package com.fenvidex.businesscardreader.abbyy.ocr4;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.PreferenceUtils;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The fallback recognition: posts the card image to the cloud OCR service of pref part_set1
 * (JSON name, id, pwd, url; HTTP Basic auth id:pwd) and hands its business-card XML back through
 * the PendingIntent (RECOGNITION_RESULT, or a non-OK result with THROWABLE_PROXY). Progress goes
 * out as the RECOGNITION_PROGRESS broadcast; STOP_RECOGNITION or stop() ends it.
 */
public class RecognitionService extends Service {
    private static final String LOG_TAG = "RecognitionService";
    private static final String PREFIX = "com.fenvidex.businesscardreader.abbyy.ocr4.";
    private static final String KEY_IMAGE_URI = "com.fenvidex.businesscardreader.ocr4.IMAGE_URI";
    private static final String KEY_RESULT_INTENT = PREFIX + "RESULT_INTENT";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only in onDestroy. The main-thread posts check it, so a destroyed service sends nothing
     * more.
     */
    private volatile boolean stopped = false;
    /**
     * Only stops the service. onDestroy then sets stopped, so a recognition still running finishes
     * its HTTP call but its result is dropped.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    public static void start(Context context, Uri image, PendingIntent result) {
        context.startService(new Intent(context, RecognitionService.class)
                .putExtra(KEY_IMAGE_URI, image).putExtra(KEY_RESULT_INTENT, result));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, RecognitionService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Not exported, so only broadcasts from this app can stop the recognition.
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(PREFIX + "action.STOP_RECOGNITION"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Uri image = intent.getParcelableExtra(KEY_IMAGE_URI);
        final PendingIntent result = intent.getParcelableExtra(KEY_RESULT_INTENT);
        // Network work must stay off the main thread. Each start gets its own worker, and the
        // first result delivered calls stopSelf(), which ends the whole service.
        new Thread(() -> {
            Intent data = new Intent();
            int code = Activity.RESULT_OK;
            try {
                data.putExtra(PREFIX + "RECOGNITION_RESULT", recognize(image));
            } catch (Exception e) {
                Log.e(LOG_TAG, "recognize E: " + e.getMessage());
                code = Activity.RESULT_CANCELED;
                data.putExtra(PREFIX + "THROWABLE_PROXY", e);
            }
            final int resultCode = code;
            // Posting to the main thread orders this check against onDestroy, which runs there
            // too.
            mainHandler.post(() -> {
                if (stopped)
                    return;
                try {
                    result.send(this, resultCode, data);
                } catch (PendingIntent.CanceledException e) {
                    Log.e(LOG_TAG, "send result E: " + e.getMessage());
                }
                stopSelf();
            });
        }).start();
        // After its process is killed, the system does not recreate the service, so a lost
        // recognition is not retried.
        return START_NOT_STICKY;
    }

    private String recognize(Uri image) throws Exception {
        // name is read with optString and does not throw; url, id and pwd use getString, which
        // throws JSONException when one is missing.
        JSONObject settings = new JSONObject(Crm.getPrefsByKey(this, "part_set1"));
        GlobalVariables.lastAbbyApp = settings.optString("name");
        String language = PreferenceUtils.getRecognitionLanguages(this, getString(R.string.key_recognition_languages_bcr));
        progress(10);
        // url is used as a prefix to which processBusinessCard is appended directly. The language
        // setting is URL-encoded as the query value.
        HttpURLConnection conn = (HttpURLConnection) new URL(settings.getString("url")
                + "processBusinessCard?language=" + URLEncoder.encode(language, "UTF-8")).openConnection();
        String credentials = settings.getString("id") + ":" + settings.getString("pwd");
        // NO_WRAP keeps the Base64 value on one line, as a header value needs.
        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        // Enabling output makes HttpURLConnection send a POST whose body is the raw image bytes
        // copied below.
        conn.setDoOutput(true);
        try (InputStream in = getContentResolver().openInputStream(image); OutputStream out = conn.getOutputStream()) {
            Utils.copyStream(in, out);
        }
        progress(50);
        // Only 200 counts as success; any other code, including other 2xx codes, throws.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new Exception("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            Utils.copyStream(in, xml);
        }
        progress(100);
        // Decoded as UTF-8 whatever charset the reply declares.
        return xml.toString("UTF-8");
    }

    /**
     * Posted to the main thread so the stopped check and the broadcast stay in order with
     * onDestroy. setPackage keeps the broadcast inside this app.
     */
    private void progress(int percent) {
        mainHandler.post(() -> {
            if (!stopped)
                sendBroadcast(new Intent(PREFIX + "action.RECOGNITION_PROGRESS").setPackage(getPackageName())
                        .putExtra(PREFIX + "RECOGNITION_PROGRESS", percent));
        });
    }

    @Override
    public void onDestroy() {
        stopped = true;
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
