/*
 * Manages the chosen Google account. It keeps the e-mail in preferences, takes the cached OAuth
 * token from AccountManager and passes it on a background thread to AmazonUtil.addToken with a
 * one-hour expiry. It also shows the account chooser, whose selection is kept in preferences for
 * the button listener to read. Uploads files to the S3 bucket through AmazonUtil's transfer
 * utility and downloads banners over HTTP into a temporary file that is renamed when complete. The
 * static instance is the helper constructed last.
 */
package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The user's Google account (chosen from Android's AccountManager), its token, which also signs
 * in to Cognito, and the downloads and S3 uploads made for that account.
 */
public class GoogleHelper {
    private static final String LOG_TAG = "GoogleHelper";
    static final String ACCOUNT_TYPE = "com.google";
    /**
     * Scope string passed to peekAuthToken. A token is found only if one was issued earlier for
     * this same scope.
     */
    static final String TOKEN_TYPE = "oauth2:email";
    private static final String KEY_EMAIL = "google_email";
    private static final String KEY_SELECTED = "google_sel_dlg";
    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), added to the current time as the
     * token's expiry.
     */
    private static final long TOKEN_LIFETIME = 60 * 60 * 1000;
    /**
     * Replaced by each new constructor call. getInstance returns null until one has run.
     */
    private static GoogleHelper instance;

    private final Context context;
    private String tokenMail = "";
    public boolean isNewUser = false;

    public GoogleHelper(Activity activity) {
        // Keeps the application Context, so the helper does not hold on to the Activity.
        context = activity.getApplicationContext();
        instance = this;
    }

    public static GoogleHelper getInstance() {
        return instance;
    }

    public static String getEmailAccount() {
        return Crm.getPrefsByKey(BaseBusinessCardReaderApplication.getAppContext(), KEY_EMAIL);
    }

    public void setEmailAccount(String email) {
        initialGoogleHelper(email);
    }

    public static boolean isEmailInitial() {
        return !TextUtils.isEmpty(getEmailAccount());
    }

    public String getTokenMail() {
        return tokenMail;
    }

    /** Makes the account the current one and signs in to Cognito with its token. */
    public void initialGoogleHelper(String email) {
        // Compared case-insensitively with the stored e-mail before it is overwritten. The very
        // first account, stored as "", always counts as new.
        isNewUser = !email.equalsIgnoreCase(getEmailAccount());
        Crm.savePrefsByKey(context, KEY_EMAIL, email);
        // peekAuthToken returns only a cached token, without prompting or network, and null when
        // there is none.
        String token = AccountManager.get(context).peekAuthToken(new Account(email, ACCOUNT_TYPE), TOKEN_TYPE);
        tokenMail = token == null ? "" : token;
        Log.d(LOG_TAG, "initialGoogleHelper token " + !TextUtils.isEmpty(tokenMail), 3);
        // Without a cached token, no Cognito sign-in is started and tokenMail stays "".
        if (TextUtils.isEmpty(tokenMail))
            return;
        final String cognitoToken = tokenMail;
        new Thread(() -> {
            try {
                // The expiry is computed on the worker thread as the current time plus
                // TOKEN_LIFETIME. A failure there is only logged.
                AmazonUtil.addToken(context, cognitoToken, System.currentTimeMillis() + TOKEN_LIFETIME);
            } catch (Exception e) {
                Log.e(LOG_TAG, "addToken E: " + e.getMessage());
            }
        }).start();
    }

    public static String[] getAllAccounts(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
            names[i] = accounts[i].name;
        return names;
    }

    /** The account chooser: positive adds an account, neutral takes the chosen one, negative cancels. */
    public static void dlgSelectGoogleAcc(Activity activity, DialogInterface.OnClickListener listener) {
        // Returns at once while the flag is set. This method sets the flag but never clears it.
        if (GlobalVariables.bGoogleAccSelectShow)
            return;
        final Context appContext = activity.getApplicationContext();
        final String[] accounts = getAllAccounts(activity);
        int checked = -1;
        for (int i = 0; i < accounts.length; i++) {
            // checked stays -1 when the stored e-mail is not on the device, so nothing is
            // preselected.
            if (accounts[i].equalsIgnoreCase(getEmailAccount()))
                checked = i;
        }
        // Stores the preselected account so the Select button works without a tap, and "" when
        // nothing is preselected.
        Crm.savePrefsByKey(appContext, KEY_SELECTED, checked >= 0 ? accounts[checked] : "");
        GlobalVariables.bGoogleAccSelectShow = true;
        // Not cancelable, so only the three buttons close it.
        new AlertDialog.Builder(activity).setTitle(R.string.select_account_title).setCancelable(false)
                .setSingleChoiceItems(accounts, checked, (dialog, which) ->
                        Crm.savePrefsByKey(appContext, KEY_SELECTED, accounts[which]))
                .setPositiveButton(R.string.add_account, listener)
                .setNeutralButton(R.string.select_account, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }

    public static void startAddGoogleAccActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        // Limits the system's add-account screen to Google accounts.
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{ACCOUNT_TYPE});
        activity.startActivity(intent);
    }

    public static String loadSelectedItemGoogleAccDlg(Context context) {
        return Crm.getPrefsByKey(context, KEY_SELECTED);
    }

    /** Uploads a file to the bucket; key is "remote folder" and local path joined by one space. */
    public void doTransfer(String key, TransferListener listener, ObjectMetadata metadata) {
        // Example: "logs/ /data/app/log.zip" gives space 5, the local file "/data/app/log.zip" and
        // the remote key "logs/log.zip". A key without a space makes substring(0, -1) throw.
        int space = key.indexOf(' ');
        File file = new File(key.substring(space + 1));
        // Only the base name of the local file is kept, so the folder part must end with '/'. The
        // Constants prefixes do.
        String remoteKey = key.substring(0, space) + file.getName();
        Log.d(LOG_TAG, "doTransfer " + remoteKey, 3);
        TransferNetworkLossHandler.getInstance(context); // the SDK's transfers need it before they run
        // Without metadata, the plain upload overload is used.
        TransferObserver observer = metadata == null
                ? AmazonUtil.getTransferUtility(context).upload(GlobalVariables.bucketName, remoteKey, file)
                : AmazonUtil.getTransferUtility(context).upload(GlobalVariables.bucketName, remoteKey, file, metadata);
        observer.setTransferListener(listener);
    }

    /** Downloads the banner remoteKey from the bucket's web address baseUrl. */
    public void loadReklamaFromAmazon(String baseUrl, String remoteKey, String localPath, int version, String bannerId) {
        // Plain concatenation, so the separating slash must be at the end of baseUrl or the start
        // of remoteKey.
        downloadBaner(baseUrl + remoteKey, localPath, version, bannerId);
    }

    /** Downloads a banner in the background; the file appears under localPath once complete. */
    public void downloadBaner(final String url, final String localPath, final int version, final String bannerId) {
        new Thread(() -> {
            // The download goes into localPath + ".part", so a partial file is never seen under
            // localPath.
            File tmp = new File(localPath + ".part");
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Any code other than 200 is treated as a failure and goes to the catch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new RuntimeException("HTTP " + connection.getResponseCode());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    Utils.copyStream(in, out);
                }
                if (!tmp.renameTo(new File(localPath)))
                    throw new RuntimeException("rename failed");
                // version and bannerId are used only in this log line.
                Log.d(LOG_TAG, String.format("downloadBaner %s v%d id %s done", url, version, bannerId), 5);
            } catch (Exception e) {
                // On any failure, the partial file is deleted and an existing file at localPath is
                // left as it was.
                tmp.delete();
                Log.e(LOG_TAG, "downloadBaner " + url + " E: " + e.getMessage());
            }
        }).start();
    }
}
