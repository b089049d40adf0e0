/*
 * Static helpers shared by the app. They open URLs and store pages, show dialogs, handle image
 * files and permissions, parse numbers, build random strings, and read single flags from Crm
 * preferences. Nearly all are independent. Only the random generator, the GDPR country list and
 * the Billing and GlobalVariables state they read are shared. The GDPR dialog and the permission
 * request start user interaction whose outcome arrives later through listeners or callbacks, not
 * through the return value.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final String LOG_TAG = "Utils";
    /**
     * Compared with the uppercased country of the current locale. A locale without a country,
     * which gives "", matches none.
     */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");
    private static final Random random = new Random();

    /** Opens a URL in the browser; a URL without a scheme is taken as http. */
    public static void runUrl(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return;
        if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
            url = "http://" + url;
        startView(context, Uri.parse(url));
    }

    /** Opens the store page of the given package, this app's when empty. */
    public static void RateApp(Context context, String packageName) {
        String pack = TextUtils.isEmpty(packageName) ? context.getPackageName() : packageName;
        // The market: Uri is tried first. When no app handles it, the https store page is opened
        // instead.
        if (!startView(context, Uri.parse("market://details?id=" + pack)))
            startView(context, Uri.parse("https://play.google.com/store/apps/details?id=" + pack));
    }

    private static boolean startView(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A context that is not an Activity has no task to start into, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "startView E: " + e.getMessage());
            return false;
        }
    }

    /** s with capture group 'group' of the first match replaced; "" when the pattern does not match. */
    public static String hidePartStr(String s, String regex, int group, String replacement) {
        if (s == null)
            return "";
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.find())
            return "";
        // Only the group's span is replaced, and the rest of s is kept. For example,
        // hidePartStr("key=abc123", "key=(\\w+)", 1, "***") gives "key=***".
        return s.substring(0, m.start(group)) + replacement + s.substring(m.end(group));
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void ShowInforamtionAlterDialog(Context context, int titleRes, int msgRes) {
        new AlertDialog.Builder(context).setTitle(titleRes).setMessage(msgRes)
                .setPositiveButton(R.string.ok, null).show();
    }

    public static boolean isDebugMode(Context context) {
        return Crm.getBoolPrefsByKey(context, "debug_mode");
    }

    public static boolean isSalesForceNewAuthorize(Context context) {
        return Crm.getBoolPrefsByKey(context, "sf_new_auth");
    }

    public static void sendStatistic(Tracker tracker, String category, String action, String label, long value) {
        if (tracker == null)
            return;
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
                .setLabel(label).setValue(value).build());
    }

    public static boolean isUrlValid(String url) {
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches();
    }

    /** Uploads the logs the server asked for (pref log_pref, its value the tag) and clears the request. */
    public static class SendLogsTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final String tag;

        public SendLogsTask(Context context) {
            this.context = context.getApplicationContext();
            this.tag = Crm.getPrefsByKey(context, "log_pref");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.sendLogsToAmazon(context, tag);
            return null;
        }

        @Override
        protected void onPreExecute() { // the request is taken once, before a later resume sees it
            Crm.savePrefsByKey(context, "log_pref", "");
        }
    }

    /** With billing type "1": the balance was positive at a sync made today. */
    public static boolean isPositiveBalansToday() {
        Billing billing = Billing.getBillingPtr();
        // The balance counts only when the last successful sync happened today. For example, total
        // 10 and used 10 leave 0, which gives false.
        return DateUtils.isToday(GlobalVariables.lastTimeSyncSucc)
                && billing.getTotalCount() - billing.getUsedCount() > 0;
    }

    public static boolean isGDPRCountry(Context context) {
        return GDPR_COUNTRIES.contains(context.getResources().getConfiguration().locale.getCountry()
                .toUpperCase(Locale.US));
    }

    /** Asks for consent to the handling of personal data: OK records it, cancel closes the app. */
    public static void showGDPRDlg(Context context, boolean cancelable) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.warning)
                .setMessage(R.string.gdpr_message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, new GdprOkListener(context))
                .setNegativeButton(R.string.gdpr_decline, null)
                .setOnCancelListener(new GdprCancelListener(context))
                .create();
        // A button's click listener can be read only after show, so it is replaced here. Decline
        // then calls cancel(), which runs GdprCancelListener. Otherwise the dialog would only be
        // dismissed.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(v -> dialog.cancel()));
        dialog.show();
    }

    public static String getReklamaFilePath(String fileName) {
        File dir = new File(BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null), "BCR/Banners");
        dir.mkdirs();
        return new File(dir, fileName).getPath();
    }

    /** File path of an image Uri; a content Uri without one is copied to a private file. "" on failure. */
    public static String uriImgToPath(Context context, Uri uri) {
        if (uri == null)
            return "";
        // A file Uri already holds its path.
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // The stored path is used only if it is non-empty and readable. Otherwise the content
            // is copied to a private file.
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))
                    && new File(cursor.getString(0)).canRead())
                return cursor.getString(0);
        } catch (Exception e) {
            Log.e(LOG_TAG, "uriImgToPath query E: " + e.getMessage());
        }
        try {
            return AmazonUtil.copyContentUriToFile(context, uri).getPath();
        } catch (Exception e) {
            Log.e(LOG_TAG, "uriImgToPath E: " + e.getMessage());
        }
        return "";
    }

    /** Writes src as a JPEG of at most maxWidth x maxHeight at the given quality to dst. */
    public static boolean compressImage(String src, String dst, int maxWidth, int maxHeight, int quality) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, options);
            // The first pass decodes only the size. A file that is not an image leaves the width
            // and height at 0 or less and gives false.
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return false;
            options.inSampleSize = 1;
            // The sample size doubles while halving again would still reach the limit. For a
            // 4000×3000 image with a 1600 limit, the loop stops at 2 and decodes 2000×1500. The
            // scale step below then gives min(0.8, 1.07) = 0.8, so the result is 1600×1200.
            while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                    || options.outHeight / (options.inSampleSize * 2) >= maxHeight)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(src, options);
            if (bitmap == null)
                return false;
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale < 1f)
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            try (OutputStream out = new FileOutputStream(dst)) {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "compressImage E: " + e.getMessage());
            return false;
        }
    }

    public static boolean compressImage(String src, String dst) {
        // Defaults: a 1600×1600 box and JPEG quality 60.
        return compressImage(src, dst, 1600, 1600, 60);
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
        }
    }

    /** Copies in to out, to the end of in; neither is closed. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        // read returns -1 at the end of the stream. With a non-empty buffer it never returns 0, so
        // the loop ends only at the end of input.
        while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);
    }

    public static void sendLogError(Context context, String tag) {
        Log.sendLogsToAmazon(context, tag);
    }

    /** The fallback recognition is for corporate users and users who have bought credits. */
    public static boolean isValidAbbyAccess(Context context) {
        return Crm.isCorporateUser(context) || Billing.getBillingPtr().getTotalCount() > 0;
    }

    public static void showDebugInfo(Context context, String message) {
        if (!isDebugMode(context))
            return;
        Log.d(LOG_TAG, "debug info: " + message);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The name part of the chosen account, "" when there is none. */
    public static String getOwnerName(Context context) {
        String email = GoogleHelper.getEmailAccount();
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    public static String subStr(String s, int maxLen, boolean addDots) {
        if (s == null)
            return "";
        if (s.length() <= maxLen)
            return s;
        // The dots come after maxLen characters, so the result can be up to 3 characters longer.
        // For example, ("abcdef", 3, true) gives "abc...".
        return s.substring(0, maxLen) + (addDots ? "..." : "");
    }

    /** Free recognitions left, as the server reports them. */
    public static int getHalyavaCount(Context context) {
        return Crm.getIntPrefsByKey(context, "free_rcgn");
    }

    /** True when all are granted; otherwise asks for the missing ones (answer in onRequestPermissionsResult). */
    public static boolean checkPermission(Activity activity, String[] permissions, int requestCode, boolean request) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            return true;
        if (request) {
            // BaseActivity is flagged before the request so that it can tell the permission dialog
            // is open.
            if (activity instanceof BaseActivity)
                ((BaseActivity) activity).processingRequestPermission = true;
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
        return false;
    }

    /** A new file for the camera, under the folder the FileProvider shares. */
    public static File createImageXFile() throws IOException {
        File dir = new File(BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null), "BCR");
        if (!dir.exists() && !dir.mkdirs())
            throw new IOException("can't create " + dir);
        // The name comes from the current milliseconds, so two calls within the same millisecond
        // get the same file.
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static int strToInt(String s, int defaultValue) {
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42. A null string throws a
            // NullPointerException, which is caught like a parse error and returns defaultValue.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isSocketRequestAccess(Context context) {
        // Matches how OCRServerManager builds its server list. There are servers exactly when
        // loc_ip0 is non-empty.
        return !TextUtils.isEmpty(Crm.getPrefsByKey(context, "loc_ip0"));
    }

    public static String randomLiteralStr(int len) {
        return randomStr("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", len);
    }

    public static String randomDigitStr(int len) {
        return randomStr("0123456789", len);
    }

    private static String randomStr(String chars, int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static boolean willUploadCardImageS3(Context context) {
        return Crm.getBoolPrefsByKey(context, "s3_card_img");
    }

    public static boolean willUploadVoiceNoteS3(Context context) {
        return Crm.getBoolPrefsByKey(context, "s3_voice_note");
    }

    public static boolean isShowCardImage(Context context) {
        return Crm.getBoolPrefsByKey(context, "show_card_img");
    }

    /** Which CRM credentials are set, as "url/login/password/key" with "-" for a missing one. */
    public static String getAbreavituraCredentional(Context context) {
        String url = Crm.getCrmUrl(context);
        return String.format("%s/%s/%s/%s", TextUtils.isEmpty(url) || "http://".equals(url) ? "-" : "u",
                TextUtils.isEmpty(Crm.getCrmUserName(context)) ? "-" : "l",
                TextUtils.isEmpty(Crm.getCrmPassword(context)) ? "-" : "p",
                TextUtils.isEmpty(Crm.getCrmKey(context)) ? "-" : "k");
    }

    public static String getPushNotifId(Context context) {
        return Crm.getPrefsByKey(context, "notif_1d");
    }
}
