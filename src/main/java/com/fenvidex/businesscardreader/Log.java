/*
 * Sends each log message to Android logcat and, when enabled and allowed, appends it to a file for
 * the current day under the app's external files directory. It can then bundle those files,
 * together with a freshly written device-info snapshot, into an archive that is attached to an
 * email or passed to a transfer call. The d/e/i methods check isLog, and in their leveled forms
 * curLogLevel, before writing through StorageOnSdCard. zipFiles sets isStopedRecording while it
 * archives, so file writes made during that time are dropped, and clears it afterwards. All state
 * is static and shared by every caller.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Log {

    /**
     * Prefix added to every logcat tag; the lines written to the log file carry only the caller's
     * tag with its "d:", "e:" or "i:" marker.
     */
    public static final String LOG_TAG = "BusinessCardReader->";
    static final String STORAGE_PATH = "/BCR/Logs/";
    /**
     * Evaluated once when the class is first loaded, so the application context must already be
     * available by then; every log, device-info and archive path is built from it.
     */
    static final String FULL_STORAGE_PATH = BaseBusinessCardReaderApplication.getAppContext().
            getExternalFilesDir(null).getPath() + STORAGE_PATH;
    /**
     * While true, StorageOnSdCard returns without writing, so messages still reach logcat but are
     * missing from the file; zipFiles sets it only for the duration of archiving.
     */
    public static boolean isStopedRecording = false;
    /**
     * Switch for file output only; logcat output depends on isLog alone.
     */
    public static boolean isStorageLogOnSdCard = true;
    /**
     * Master switch: when false, none of the d/e/i overloads write anywhere, file included.
     */
    public static boolean isLog = true;
    /**
     * Threshold for the leveled overloads: a message passes when its level is at most this value,
     * so with 10 a level of 1 or 10 is kept and 11 is dropped. The overloads without a level
     * ignore it.
     */
    public static int curLogLevel = 10;
    /**
     * Created on the first upload request and reused for every later one, so all log uploads
     * report through the same instance.
     */
    private static UploadAmazonListener uploadAmazonListener;

    /**
     * Leveled debug log; for example d("Scan", "start", 5) with curLogLevel 10 goes to logcat as
     * "[time] start" under the prefixed tag and to the file as "d:Scan->start".
     */
    public static void d(String tag, String msg, int level) {
        if (isLog && (level <= curLogLevel)) {
            android.util.Log.d(LOG_TAG + tag, "[" + getTime() + "] " + msg);
            StorageOnSdCard("d:" + tag, msg);
        }
    }

    /**
     * Unleveled form: bypasses curLogLevel, so only isLog can suppress it.
     */
    public static void d(String tag, String msg) {
        if (isLog) {
            android.util.Log.d(LOG_TAG + tag, "[" + getTime() + "] " + msg);
            StorageOnSdCard("d:" + tag, msg);
        }
    }

    /**
     * Error counterpart of the leveled debug method; same gating and same file path, with an "e:"
     * marker.
     */
    public static void e(String tag, String msg, int level) {
        if (isLog && (level <= curLogLevel)) {
            android.util.Log.e(LOG_TAG + tag, "[" + getTime() + "] " + msg);
            StorageOnSdCard("e:" + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLog) {
            android.util.Log.e(LOG_TAG + tag, "[" + getTime() + "] " + msg);
            StorageOnSdCard("e:" + tag, msg);
        }
    }

    /**
     * Info counterpart; the "i:" marker in the file is the only way to tell levels apart there,
     * since file lines carry no logcat priority.
     */
    public static void i(String tag, String msg, int level) {
        if (isLog && (level <= curLogLevel)) {
            android.util.Log.i(LOG_TAG + tag, "[" + getTime() + "] " + msg);
            StorageOnSdCard("i:" + tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLog) {
            android.util.Log.i(LOG_TAG + tag, "[" + getTime() + "] " + msg);
            StorageOnSdCard("i:" + tag, msg);
        }
    }

    /**
     * Builds the day part of the log file name; Locale.US keeps digits and separators the same on
     * every device locale, and a new formatter per call avoids sharing a SimpleDateFormat across
     * threads, since that class is not thread-safe.
     */
    public static String getDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        return sdf.format(cal.getTime());
    }

    /**
     * Timestamp used inside each logcat and file line, 24-hour clock with milliseconds.
     */
    public static String getTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
        return sdf.format(cal.getTime());
    }

    /**
     * Appends one line to the current day's file after three guards: the file switch, the
     * recording pause, and, on API 23 and later, the storage write permission. Any IOException is
     * reported to logcat only.
     */
    public static void StorageOnSdCard(String tag, String msg) {
        if (!isStorageLogOnSdCard) return;
        if (isStopedRecording) return;
        Context context = BaseBusinessCardReaderApplication.getAppContext();
        // When the context is null the permission check is skipped and the write is still
        // attempted.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                return;
        }

        try {
            // Because the name comes from getDate, messages written after midnight start a new
            // file.
            final String path = FULL_STORAGE_PATH + getDate() + ".log";

            final File dir = new File(FULL_STORAGE_PATH);
            final File file = new File(path);

            // The mkdirs result is not checked; if the directory cannot be made, the FileWriter
            // below throws and the catch handles it.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            // Opened in append mode and closed after every single line, so each call is written
            // out on its own and earlier lines are kept; a file line looks like "[time]
            // e:Sync->failed".
            try (FileWriter fWriter = new FileWriter(file, true)) {
                fWriter.write("[" + getTime() + "] " + tag + "->" + msg + '\n');
                fWriter.flush();
            }

        } catch (java.io.IOException e) {
            // Writes straight to android.util.Log rather than Log.e, because Log.e would call
            // StorageOnSdCard again and fail the same way.
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] " + tag + "->" + msg);
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E2: " + e.getMessage());
        }
    }

    /**
     * Archives the log folder under a name built from the date plus ".zip.doc" and opens the email
     * chooser only when an archive path came back.
     */
    public static void sendLogsByEmail(Context context) {
        final String path = zipFiles(context, Log.getDate() + ".zip.doc", true);
        if (!TextUtils.isEmpty(path)) {
            sendMail(path, context);
        }
    }

    public static void sendSuggestionsByEmail(Context context, final String email, final String subject, final String message) {
        sendMail(context, email, subject, message);
    }

    /**
     * Archives the logs under a name built from the current time in milliseconds, the app version,
     * the caller's tag, a stored pool id and the CRM type, e.g. tag "sync" gives
     * "<millis>_<version>_sync_<pool>_<crm>.zip". The transfer key joins the logs sub-directory
     * constant and the archive's full path with a space.
     */
    public static void sendLogsToAmazon(Context context, String tag) {
        Log.d(LOG_TAG, "sendLogsToAmazon part: " + tag, 5);
        final String idPool = Crm.getPrefsByKey(context, "part_idpool");
        final String typeCrm = Crm.getTypeCrmFromSet(context);
        final String fileName = String.format("%d_%s_%s_%s_%s.zip", Calendar.getInstance().getTimeInMillis(),
                GlobalVariables.version, tag, idPool, typeCrm);
        final String path = zipFiles(context, fileName, true);
        if (TextUtils.isEmpty(path)) {
            Log.e(LOG_TAG, "startAmazonTransfer empty zip-file", 1);
            return;
        }

        final String transferKey = String.format("%s %s", Constants.BUCKET_SUB_DIR_LOGS, path);
        try {
            // Lazily created here and kept in the static field for later calls.
            if (uploadAmazonListener == null)
                uploadAmazonListener = new UploadAmazonListener();
            GoogleHelper.getInstance().doTransfer(transferKey, uploadAmazonListener, null);
            Log.d(LOG_TAG, "startAmazonTransfer log beg succ!", 1);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "startAmazonTransfer log error " + ex.getMessage());
        }
    }

    /**
     * Returns the full path of the new archive, or "" when there is no log folder, nothing to
     * archive, or any step fails; with isShowMsg a failure is also shown as a toast.
     */
    private static String zipFiles(Context context, final String zipFileName, boolean isShowMsg) {
        String zipFilePath = "";
        try {
            // Rewrites device_info.txt first so the archive holds a current device snapshot
            // alongside the daily logs.
            Log.StorageOnSdCardDeviceInfo(context);
            String[] listFiles = null;
            File file = new File(Log.FULL_STORAGE_PATH);
            if (file.isDirectory()) {
                // Leaves out files ending in ".zip" or ".zip.doc", so archives from earlier calls
                // are not packed into the new one.
                listFiles = file.list((d, name) -> !name.endsWith(".zip") && !name.endsWith(".zip.doc")); // no earlier archive
                if (listFiles.length < 1) {
                    return "";
                }
                // File.list returns bare names, so each is made absolute before being handed to
                // Archive.
                for (int i = 0; i < listFiles.length; i++) {
                    listFiles[i] = Log.FULL_STORAGE_PATH + listFiles[i];
                }
            }
            // Reached with null when the log path is not a directory, in which case there is
            // nothing to archive.
            if (listFiles == null) return "";
            final String zipPath = Log.FULL_STORAGE_PATH + zipFileName;

            File dir = new File(Log.FULL_STORAGE_PATH);
            File checkIfExists = new File(zipPath);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Removes any archive left under the same name by an earlier call before a new one is
            // created.
            if (checkIfExists.exists()) {
                checkIfExists.delete();
            }

            Archive a = new Archive(listFiles, zipPath);
            // Recording is paused while the log files are being archived.
            isStopedRecording = true;
            try {
                try {
                    a.zip();
                    // Set only after zip() returns normally, so any failure leaves the result as
                    // "".
                    zipFilePath = zipPath;
                } catch (java.io.IOException e) {
                    android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + e.getMessage());
                    // Both callers in this class pass true, so a failed archive is always shown to
                    // the user as a toast here.
                    if (isShowMsg) {
                        Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + e.getMessage());
                    if (isShowMsg) {
                        Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E: " + e.getMessage());
                if (isShowMsg) {
                    Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
                }
            }

        } catch (Exception ex) {
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E1: " + ex.getMessage());
            if (isShowMsg) {
                Toast.makeText(context, ex.getLocalizedMessage() + "\n(" + ex.getMessage() + ")", Toast.LENGTH_LONG).show();
            }
        }
        // Every path that set the flag reaches this line: the early returns come before it was
        // set, and all exceptions are caught above.
        isStopedRecording = false;

        return zipFilePath;
    }


    /**
     * Opens an email chooser addressed to the fixed support recipient with the archive attached.
     * The body is a resource text, optionally followed by the sync account, identity id and CRM
     * type when any of these are known.
     */
    public static void sendMail(final String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@cardapp.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.log_email_subject));
        String emailAccount = "";
        String identityId = "";
        // Both lookups share one try, so if getIdentityId throws, the account lookup is skipped as
        // well and both stay empty.
        try {
            identityId = AmazonUtil.getIdentityId(context);
            emailAccount = GoogleHelper.getEmailAccount();
        } catch (Exception ex) {
            // do nothing
        }
        // Only the account and the identity id switch this on; a CRM type alone is collected but
        // not appended to the message.
        boolean isUseParams = false;
        String additionMsg = context.getResources().getString(R.string.log_email_message_identy);
        if (!TextUtils.isEmpty(emailAccount)) {
            isUseParams = true;
            additionMsg += "Account for sync credits : " + emailAccount + "\n";
        }
        if (!TextUtils.isEmpty(identityId)) {
            isUseParams = true;
            additionMsg += "ID : " + identityId + "\n";
        }
        final String typeCrm = Crm.getTypeCrmFromSet(context);
        if (!TextUtils.isEmpty(typeCrm)) {
            additionMsg += "CRM : " + typeCrm + "\n";
        }
        String message = context.getResources().getString(R.string.log_email_message);
        // Inserts a link resource into the template; if formatting throws, the template is kept as
        // it is.
        try {
            message = String.format(message, context.getResources().getString(R.string.aha_idea_link));
        } catch (Exception ex) {
        }
        if (isUseParams) {
            // The diagnostic block is separated from the main text by a run of twelve newlines.
            message = String.format("%s\n\n\n\n\n\n\n\n\n\n\n\n%s", message, additionMsg);
        }
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.log_send_email_msg)));
    }

    /**
     * Same chooser as above but with caller-supplied recipient, subject and text and no
     * attachment.
     */
    public static void sendMail(Context context, final String email, final String subject, final String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.log_send_email_msg)));
    }

    /**
     * True only when the current day's file exists; a file from an earlier day does not count.
     */
    public static Boolean isLogFileExist() {
        try {
            String path = FULL_STORAGE_PATH + getDate() + ".log";
            File file = new File(path);
            if (file.exists()) return true;
        } catch (Exception ex) {
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E1: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns the Wi-Fi MAC reported by WifiManager, or "" if any step throws.
     */
    private static String getWiFiMac(Context context) {
        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            String macAddr = wifiInfo.getMacAddress();
            Log.i(LOG_TAG, "getWiFiMac; macAddr = " + macAddr, 10);
            return macAddr;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "getWiFiMac; E: " + ex.getMessage(), 1);
        }
        return "";
    }

    /**
     * Builds a multi-line "KEY - value" snapshot of app version, OS, build fields, screen size,
     * hardware features and app settings. One outer try guards the whole build, so an exception
     * partway through returns the lines gathered until then; inner tries let the Play services,
     * screen and newer-feature blocks fail without stopping the rest.
     */
    static public String logPhoneInfo(Context context) {
        StringBuilder sbInfo = new StringBuilder();
        try {
            String verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            sbInfo.append("\nBUILD_VERSION - " + verName);
            sbInfo.append("\nCRM_TYPE - " + Crm.getTypeCrmFromSet(context));
            sbInfo.append("\nOS_NAME - " + System.getProperty("os.name"));
            sbInfo.append("\nOS_VERSION - " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")");
            try {
                // Looks up the installed Google Play services package; if it is absent the lookup
                // throws and the line is left out.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                int verCode = pInfo.versionCode;
                sbInfo.append("\nPLAY_SERVICE_V - " + verCode);
            } catch (Exception ex) {
            }
            sbInfo.append("\nSDK - " + Build.VERSION.SDK_INT);
            sbInfo.append("\nRELEASE - " + Build.VERSION.RELEASE);
            sbInfo.append("\nMANUFACTURER - " + Build.MANUFACTURER);
            sbInfo.append("\nDEVICE - " + Build.DEVICE);
            sbInfo.append("\nMODEL - " + Build.MODEL);
            sbInfo.append("\nPRODUCT - " + Build.PRODUCT);
            sbInfo.append("\nBOARD - " + Build.BOARD);
            sbInfo.append("\nBRAND - " + Build.BRAND);
            sbInfo.append("\nDISPLAY - " + Build.DISPLAY);
            sbInfo.append("\nBOOTLOADER - " + Build.BOOTLOADER);
            sbInfo.append("\nUNKNOWN - " + Build.UNKNOWN);
            sbInfo.append("\nHOST - " + Build.HOST);
            sbInfo.append("\nID - " + Build.ID);
            sbInfo.append("\nTAGS - " + Build.TAGS);
            sbInfo.append("\nTYPE - " + Build.TYPE);
            sbInfo.append("\nUSER - " + Build.USER);
            try {
                int screenWidth;
                int screenHeight;
                Point size = new Point();
                WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // getSize is used from API 13 on; older releases fall back to the Display width
                // and height getters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    w.getDefaultDisplay().getSize(size);
                    screenWidth = size.x;
                    screenHeight = size.y;
                } else {
                    Display d = w.getDefaultDisplay();
                    screenWidth = d.getWidth();
                    screenHeight = d.getHeight();
                }
                sbInfo.append("\nSCREEN_RESOLUTION - width = " + screenWidth + " height = " + screenHeight);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "logPhoneInfo; Can't get SCREEN RESOLUTION - " + ex.getMessage(), 1);
            }

            PackageManager pm = context.getPackageManager();
            // A null PackageManager ends the snapshot early with what has been gathered so far.
            if (pm == null) return sbInfo.toString();
            sbInfo.append("\nFEATURE_BLUETOOTH - " + pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
            sbInfo.append("\nFEATURE_CAMERA - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
            sbInfo.append("\nFEATURE_CAMERA_AUTOFOCUS - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
            sbInfo.append("\nFEATURE_CAMERA_FLASH - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
            sbInfo.append("\nFEATURE_LOCATION - " + pm.hasSystemFeature(PackageManager.FEATURE_LOCATION));
            sbInfo.append("\nFEATURE_LOCATION_GPS - " + pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
            sbInfo.append("\nFEATURE_LOCATION_NETWORK - " + pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK));
            sbInfo.append("\nFEATURE_SENSOR_ACCELEROMETER - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
            sbInfo.append("\nFEATURE_TELEPHONY - " + pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
            sbInfo.append("\nFEATURE_SENSOR_COMPASS - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
            sbInfo.append("\nFEATURE_SENSOR_LIGHT - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT));
            sbInfo.append("\nFEATURE_SENSOR_PROXIMITY - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY));

            // Each block queries only feature constants that exist from its API level on, so older
            // devices skip them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                try {
                    sbInfo.append("\nFEATURE_CAMERA_FRONT - " + pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
                    sbInfo.append("\nFEATURE_SENSOR_BAROMETER - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER));
                    sbInfo.append("\nFEATURE_SENSOR_GYROSCOPE - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE));
                    sbInfo.append("\nSERIAL - " + Build.SERIAL);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "logPhoneInfo; E: " + ex.getMessage(), 1);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                sbInfo.append("\nFEATURE_USB_HOST - " + pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST));
                sbInfo.append("\nFEATURE_USB_ACCESSORY - " + pm.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                sbInfo.append("\nFEATURE_INPUT_METHODS - " + pm.hasSystemFeature(PackageManager.FEATURE_INPUT_METHODS));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                sbInfo.append("\nFEATURE_DEVICE_ADMIN - " + pm.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN));
                sbInfo.append("\nFEATURE_SENSOR_STEP_COUNTER - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
                sbInfo.append("\nFEATURE_SENSOR_STEP_DETECTOR - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                sbInfo.append("\nFEATURE_SENSOR_HEART_RATE - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sbInfo.append("\nFEATURE_GAMEPAD - " + pm.hasSystemFeature(PackageManager.FEATURE_GAMEPAD));
                sbInfo.append("\nFEATURE_MANAGED_USERS - " + pm.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS));
                sbInfo.append("\nFEATURE_SENSOR_AMBIENT_TEMPERATURE - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE));
                sbInfo.append("\nFEATURE_SENSOR_HEART_RATE_ECG - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE_ECG));
                sbInfo.append("\nFEATURE_SENSOR_RELATIVE_HUMIDITY - " + pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY));
            }
            sbInfo.append("\nReleaze - 158");
            sbInfo.append("\nBilling - " + CrmData.getBillingType());
            sbInfo.append("\nS3ImgTr - " + Utils.willUploadCardImageS3(context));
            sbInfo.append("\nS3VoiceTr - " + Utils.willUploadVoiceNoteS3(context));
            sbInfo.append("\nUsRcgn - " + String.format("%d_%d", Billing.getBillingPtr().getUsedCount(),
                    Billing.getBillingPtr().getTotalCount()));
            sbInfo.append("\nEmail - " + GoogleHelper.getEmailAccount());
            sbInfo.append("\nCorpor - " + Crm.isCorporateUser(context));
            sbInfo.append("\nPrevImg - " + Utils.isShowCardImage(context));
            sbInfo.append("\nLogged - " + CrmData.isLoggedCurrentCrm());
            sbInfo.append("\nCrd - " + Utils.getAbreavituraCredentional(context));
            // In multi-CRM mode one "Pro" line is written per logged-in name; otherwise a single
            // lead-save flag is written.
            if ("multicrm".equalsIgnoreCase(Crm.getTypeCrmFromSet(context))) {
                try {
                    final String[] loggedNames = CrmData.getLoggedNameArray(true);
                    for (String curName : loggedNames) {
                        sbInfo.append("\nPro - " + curName);
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "logPhoneInfo; E54: " + ex.getMessage());
                }
            } else {
                sbInfo.append("\nLeed - " + Crm.isLeadNeedSave(context));
            }
            sbInfo.append("\nRateLater - " + context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).
                    getBoolean("rateLater", false));
            final String idNotif = Utils.getPushNotifId(context);
            if (!TextUtils.isEmpty(idNotif)) {
                sbInfo.append("\nNotif=" + idNotif);
            }
            sbInfo.append("\nSuccCnt - " + Crm.getIntPrefsByKey(context, "countsuccsaved"));
            sbInfo.append("\nLanguages - " + PreferenceUtils.getRecognitionLanguages(context,
                    context.getString(R.string.key_recognition_languages_bcr)));
            // The greedy regex removes everything up to and including the last word character
            // followed by a colon, e.g. "a:b:c" becomes "c".
            sbInfo.append("\nId - " + AmazonUtil.getIdentityId(context).replaceAll("(^.*\\w\\:)", ""));
            final String prccl34 = Crm.getPrefsByKey(context, "prccl34");
            if (!TextUtils.isEmpty(prccl34)) {
                sbInfo.append("\nBuyClick - " + prccl34);
            }
            if (!CrmData.isMultiMode()) {
                final String customFields = CrmData.getCustomFieldDataField();
                if (!TextUtils.isEmpty(customFields)) {
                    sbInfo.append("\nCustom Fields - " + customFields);
                }
            }
            sbInfo.append("\nInst referrer - " + Crm.getPrefsByKey(context, "inst_res_ref"));
            final String excpt = Crm.getPrefsByKey(context, "inst_res_excpt");
            if (!TextUtils.isEmpty(excpt)) {
                sbInfo.append("\nInst receiver E - " + excpt);
            }
            // Trailing newline so the snapshot ends cleanly when written to device_info.txt.
            sbInfo.append("\n");
        } catch (Exception ex) {
            Log.e(LOG_TAG, "logPhoneInfo; E12: " + ex.getMessage());
        }
        // The snapshot goes to logcat directly rather than through Log.d, so it is not also
        // appended to the daily log file.
        android.util.Log.d(LOG_TAG, " Device Info: " + sbInfo.toString());
        return sbInfo.toString();
    }

    /**
     * Writes the snapshot to the default "device_info.txt" and discards the returned path.
     */
    static public void StorageOnSdCardDeviceInfo(Context context) {
        storageOnSdCardDeviceInfo(context, "");
    }

    /**
     * Overwrites the named file, or "device_info.txt" when the name is empty, with a fresh
     * snapshot and returns its path, or "" on IOException. Error logging inside logPhoneInfo can
     * still append lines to the daily log while this runs.
     */
    static public String storageOnSdCardDeviceInfo(Context context, final String fileName) {
        try {
            final String name = TextUtils.isEmpty(fileName) ? "device_info.txt" : fileName;
            final String path = FULL_STORAGE_PATH + name;

            final File dir = new File(FULL_STORAGE_PATH);
            final File file = new File(path);

            if (!dir.exists()) {
                dir.mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            // Opened with append false, so each call replaces the previous snapshot instead of
            // adding to it.
            try (FileWriter fWriter = new FileWriter(file, false)) {
                fWriter.write(logPhoneInfo(context));
                fWriter.flush();
            }
            return path;
        } catch (java.io.IOException e) {
            android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E3: " + e.getMessage());
        }
        return "";
    }

    /**
     * Returns the text after the last dot: "a.zip.doc" gives "doc", "info.txt" gives "txt", and a
     * name with no dot is returned whole because lastIndexOf gives -1 and substring starts at 0.
     */
    public static String getFileExt(final String fileUrl) {
        return fileUrl.substring(fileUrl.lastIndexOf(".") + 1, fileUrl.length());
    }

    /**
     * Deletes from the log folder any file older than countDays whole days and any file whose
     * extension is not "log", whatever its age, so device_info.txt and archives are removed on
     * every call while recent daily logs remain.
     */
    public static void clearOldLogs(int countDays) {
        try {
            File file = new File(FULL_STORAGE_PATH);
            if (file.isDirectory()) {
                Date curDate = new Date();
                String[] logFiles = file.list();
                if (logFiles == null) return;
                for (int i = 0; i < logFiles.length; i++) {
                    File f = new File(file, logFiles[i]);
                    if (f.exists()) {
                        long diff = curDate.getTime() - f.lastModified();
                        // Integer division truncates: with countDays 7, a file 8.5 days old gives
                        // 8 and is deleted, while one 7.9 days old gives 7 and is kept.
                        int aliveDays = (int) (diff / (24 * 60 * 60 * 1000));
                        final String fileExt = getFileExt(logFiles[i]);
                        if ((aliveDays > countDays) || (!fileExt.equalsIgnoreCase("log"))) {
                            if (f.delete()) {
                                Log.i(LOG_TAG + "Log", "clearOldLogs(); File deleted - " + f.getName(), 9);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "clearOldLogs; E: " + ex.getMessage(), 1);
        }
    }

    /**
     * Transfer callbacks for log uploads; each one only writes to the log, at level 1.
     */
    public static class UploadAmazonListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
            Log.e(LOG_TAG, "Error during upload logs: " + id + " " + e.getMessage(), 1);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(LOG_TAG, "onProgressChanged upload (bytesCurrent) logs: " +
                    bytesCurrent + " (bytesTotal): " + bytesTotal, 1);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(LOG_TAG, String.format("onStateChanged logs %s", newState), 1);
            switch (newState) {
                case COMPLETED:
                case CANCELED:
                    break;
            }
        }

    }

}
