/*
 * Sets up process-wide state when the app process starts. It keeps the application Context for
 * static access, fills missing preferences from the bundled server_settings XML and prunes old
 * logs. It then copies the AWS pool id and bucket name from string resources into GlobalVariables,
 * flags installs made by the Amazon store, creates the database manager and starts Firebase. Later
 * calls to getAppContext depend on onCreate having run first.
 */
package com.fenvidex.businesscardreader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.xmlpull.v1.XmlPullParser;

public class BaseBusinessCardReaderApplication extends Application {
    /**
     * Set once in onCreate and stays null until then, so static helpers that read it work only
     * after the Application has been created.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the later steps so that anything they reach through getAppContext already
        // sees a value.
        appContext = getApplicationContext();
        applyServerSettings();
        Log.clearOldLogs(7); // a week of day logs; archives and device info left from earlier sends go
        GlobalVariables.encryptPoolId = getString(R.string.aws_identity_pool_id);
        GlobalVariables.bucketName = getString(R.string.aws_bucket_name);
        // getInstallerPackageName gives null for apps that are sideloaded or installed by adb;
        // calling equals on the literal keeps that case false instead of throwing.
        GlobalVariables.isAmazonApk = "com.amazon.venezia".equals(getPackageManager().getInstallerPackageName(getPackageName()));
        DBManager.initializeInstance(new DatabaseHelper(this));
        if (FirebaseApp.getApps(this).isEmpty()) // a test run creates the Application again in one process
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id)).setApiKey(getString(R.string.google_api_key))
                .setGcmSenderId(getString(R.string.gcm_defaultSenderId)).setProjectId(getString(R.string.project_id))
                .build());
    }

    /** Stores the defaults of res/xml/server_settings.xml for every key the server has not set. */
    private void applyServerSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        try (XmlResourceParser parser = getResources().getXml(R.xml.server_settings)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags carry settings. End tags, text and the document start yield a
                // null key and are skipped.
                String key = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "key") : null;
                // Keys already present are left alone, so values the server stored earlier always
                // win over the bundled defaults.
                if (key == null || prefs.contains(key))
                    continue;
                String value = parser.getAttributeValue(null, "value");
                // The element name picks the stored type. For example, an int element with value
                // "5" is stored with putInt as 5, and any unknown element name is stored as a
                // string.
                switch (parser.getName()) {
                    case "bool": editor.putBoolean(key, Boolean.parseBoolean(value)); break;
                    // A value that is not a number makes parseInt throw. The catch below then ends
                    // the loop, but the defaults gathered before it are still written by apply.
                    case "int": editor.putInt(key, Integer.parseInt(value)); break;
                    default: editor.putString(key, value); break;
                }
            }
        } catch (Exception e) {
            android.util.Log.e("Application", "server settings E: " + e.getMessage());
        }
        // Runs after the try/catch, so a partly read XML still saves every default collected up to
        // the failure.
        editor.apply();
    }
}
