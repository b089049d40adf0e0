/*
 * Runs the main capture screen of a business-card reader: it gets a card image from the camera,
 * the gallery or a QR scan, makes sure an account is chosen and credits are synced, sends the
 * image for text recognition and opens the contact editor with the result. Recognition first goes
 * through socket requests run by OCRServerManager, whose replies come back as broadcasts to
 * handleSocketResponse, and can fall back to RecognitionService, whose answer arrives in
 * onActivityResult through a one-shot pending result. The _isRecognizing flag is the shared state
 * that onUpdate turns into either the idle controls or the progress bar, and the sync flags hold
 * back capture until credits are known. Both receivers are registered in onStart and removed in
 * onStop, so progress and socket replies are handled only while the screen is started.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.ui.CircularProgressBar;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MainActivity - класс для первоочереной обработки и запуска фотографии.
 */
public class MainBaseActivity extends BaseActivity {
    static final boolean TEST_MODE2 = false;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on TAKE_PICTURE,
     * TAKE_GALLERY_PICTURE, REQUEST_CODE_RECOGNITION_FINISHED, START_INTRO_ACTIVITY and QR_SCAN,
     * so these must stay distinct from each other.
     */
    private static final int ADD_GOOGLE_ACC = 9087;
    private static final int TAKE_PICTURE = 10;
    private static final int TAKE_GALLERY_PICTURE = 11;
    private static final int REQUEST_CODE_RECOGNITION_FINISHED = 13;
    private static final int START_INTRO_ACTIVITY = 140;
    private static final int QR_SCAN = 115;
    /**
     * Static, so the flag set by an incoming vCard intent or a QR result survives activity
     * recreation; onResume opens the editor while it is true, and ShowEditActivity clears it.
     */
    public static boolean bDataFromVcard = false;
    public static boolean bVcardDontDestroyApk = true;
    /**
     * Bundle key under which imageUri is saved and restored, and also the extra attached to the
     * pending result given to the recognition service.
     */
    private static final String KEY_IMAGE_URI = "com.fenvidex.businesscardreader.ocr4.IMAGE_URI";
    private static final String LOG_TAG = "MainBaseActivity";
    /**
     * Shortest recognition text, in characters, that RecognitionDone accepts; a 9-character result
     * is handled as a failed recognition.
     */
    private static final int MIN_RECOGNITION_SIZE = 10;
    /**
     * Permission request codes; onRequestPermissionsResult uses them to decide which action to
     * resume once every permission is granted: capture, account selection or QR scan.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final int PERMISSION_REQUEST_CODE_CONTACT = 2;
    private static final int PERMISSION_REQUEST_CODE_QR = 3;
    /**
     * Permissions checked both before camera or gallery capture and before QR scanning.
     */
    final String[] PERMISSIONS_REQUIRED = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Replaced by startSocketRequest for each socket request and set to null by
     * tryLaunchNextRequest when no server is left; handleSocketResponse and cancelClick check it
     * for null before use.
     */
    OCRServerManager oCRServerManager;
    /**
     * Static account picked in the account dialog; it becomes the email of the add-user request,
     * not the account returned by GoogleHelper.getEmailAccount.
     */
    private static String selectedEmail = "";
    ImageButton takePhotoButton;
    static final RecognitionResultType defaultRecognitionResultType = RecognitionResultType.XML;
    private CircularProgressBar waitProgressBar;
    /**
     * Image being recognised: the camera output file, the gallery file turned into a file URI, or
     * the smaller compressed copy made by startRecognition. Saved across recreation in
     * onSaveInstanceState.
     */
    private Uri imageUri = null;
    private BroadcastReceiver _progressReceiver;
    private BroadcastReceiver _socketResponseReceiver;
    /**
     * Static, so the intro is launched at most once per process even when this activity is
     * recreated, until a cancelled intro with a destroy request resets it.
     */
    static boolean introShowed = false;
    private boolean isShowQRScanButton = false;
    /**
     * Sync state: isSyncInProcess while a credit sync runs, isSyncComplete and isSyncSuccess once
     * syncComplet has run. captureFromCameraAfterTestPermission and runSync read these to decide
     * between capturing and syncing.
     */
    private boolean isSyncInProcess = false;
    private boolean isSyncSuccess = false;
    private boolean isSyncComplete = false;
    /**
     * Set when the user asks to capture; syncComplet checks it so a successful sync continues
     * straight into the camera or gallery.
     */
    private boolean isNeedLunch = false;
    /**
     * Static source of the current image, true for camera and false for gallery. RecognitionDone
     * uses it to choose between moving and copying the file and what to store as the last scan
     * type.
     */
    private static boolean captureImgFromCamera = true;
    /**
     * Static flag set by cancelClick; a socket reply asking for the next server is then not
     * followed.
     */
    private static boolean isCanceled = false;
    /**
     * True while the intro was launched or after it was cancelled; onResume then skips account
     * selection.
     */
    private boolean afterLunchIntro = false;
    private String dataFromVcard = "";
    /**
     * Static name of the banner file last loaded into the banner button; a matching name lets
     * showReklama skip reading the file again.
     */
    private static String fileNameReklama = "";
    /**
     * Start times in milliseconds of the socket and fallback recognitions; they only feed timing
     * log and debug messages.
     */
    private static long timeAvbRecogn = 0;
    private static long timeOldRecogn = 0;
    /**
     * True from a successful recognition launch until a result or failure is handled; it blocks a
     * second start, hides the banner and drives onUpdate.
     */
    private boolean _isRecognizing = false;
    /**
     * Highest progress value shown so far; static, and reset to 0 each time a recognition starts.
     */
    private static int oldProgress = 0;
    /**
     * Code and parameter of the last socket request; the code 122 handler acts only while the
     * reply code still matches _codeRequest.
     */
    private String _codeRequest = "";
    private String _paramRequest= "";

    /**
     * onCreate Initializes the activity and shows the Intro if needed.
     *
     * @param savedInstanceState Instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate", 5);

        setContentView(R.layout.activity_main);
        // Init restores imageUri from the saved state before any other step can read it.
        Init(savedInstanceState);

        waitProgressBar = (CircularProgressBar) findViewById(R.id.waitProgressBar);
        takePhotoButton = (ImageButton) findViewById(R.id.takePhotoButton);
        // Cleared on each creation; onResume finishes the activity whenever this global flag is
        // true.
        GlobalVariables.needDestroyApk = false;

        try {
            // An intent with MIME type vcard_send carries card text in the vcard_send extra; a
            // non-empty value makes onResume open the editor with it instead of staying on the
            // capture screen.
            Intent intent = getIntent();
            intent.getAction();
            String type = intent.getType();
            if (type != null && type.equalsIgnoreCase("vcard_send")) {
                String data = intent.getStringExtra("vcard_send");
                dataFromVcard = data;
                if (!TextUtils.isEmpty(data)) {
                    bDataFromVcard = true;
                }
            }
        } catch (Exception ex) {// отсутствие этих строк не причина вызывать исключение
            Log.e(LOG_TAG, "onCreate getIntent E: " + ex.getMessage());
        }

        // onUpdate needs the views found above; running it here shows the idle controls before any
        // recognition.
        onUpdate();

        onUpdateAddons();//обновление (если появились) аддонов
        ShowIntro();//покажем интро
        // For the stored CRM type that equals the literal compared here, a user with a saved CRM
        // user name is warned to reconnect; OK then clears the account and opens the CRM settings.
        String preSel = Crm.getTypeCrmFromSet(this);
        if (preSel.equalsIgnoreCase("bitrix24")) {
            if (!TextUtils.isEmpty(Crm.getCrmUserName(this)))//уже логинился
                bitrixRefreshCRMPreferenceDlg(true);
        }

        // In multi mode the QR button is shown, and any login stored for crm_id 1 in the log table
        // is wiped; the warning dialog then shown does not open settings on OK.
        if (CrmData.isMultiMode()) {
            isShowQRScanButton = true;
            //get logged logs for pool
            String[] res = DBManager.getSingleRow(null, "select count(*) from log where crm_id=1 and login<>''", 1);
            if (res != null && !res[0].equalsIgnoreCase("0")) {
                SQLiteDatabase db = DBManager.getInstance().openDatabase();
                String query = "update log set login=" + "'',url='http://',psw=" + "'',logged=0 where crm_id=1 and login<>'';";
                db.execSQL(query);
                DBManager.getInstance().closeDatabase();
                bitrixRefreshCRMPreferenceDlg(false);
            }
        }
        if (isShowQRScanButton)
            findViewById(R.id.qrScanBtn).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.qrScanBtn).setVisibility(View.GONE);

        // The Firebase instance token is stored under notif_1d on each creation; the listener is
        // bound to this activity, so it is dropped if the activity stops before the token arrives.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                Crm.savePrefsByKey(getApplication(), "notif_1d", newToken);
                Log.d(LOG_TAG, "onCreate Push newToken  " + newToken);
            }
        });
    }

    /**
     * Number of recognitions allowed without a fresh sync. With billing type 1 it is 1 or 0
     * depending on Utils.isPositiveBalansToday; otherwise it is the global counter set by
     * syncComplet and lowered by RecognitionDone.
     */
    private int getCountCredWithoutSync() {
        int cnt = 0;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            cnt = (Utils.isPositiveBalansToday()) ? 1 : 0;
        } else {
            cnt = GlobalVariables.countAccessWithoutSync;
        }
        return cnt;
    }

    /**
     * Shows a non-cancellable warning asking to reconnect the CRM. With bStartActivity false the
     * OK button only closes it; with true it first clears the stored account info and then opens
     * CrmPreferencesActivity.
     */
    private void bitrixRefreshCRMPreferenceDlg(final boolean bStartActivity) {

        Log.d(LOG_TAG, "bitrixRefreshCRMPreferenceDlg");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setCancelable(false);
        builder.setMessage(R.string.dlg_bitrix_refresh_connect);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!bStartActivity)
                    return;
                Crm.saveCrmAccountInfo(MainBaseActivity.this, "http://", "", "", "", "", true);
                Intent intent = new Intent(MainBaseActivity.this, CrmPreferencesActivity.class);
                startActivity(intent);
            }
        });

        builder.show();
    }

    /**
     * Needs the same storage and camera permissions as capture but with its own request code, so a
     * grant in onRequestPermissionsResult calls this method again. The scanner's answer returns
     * under QR_SCAN.
     */
    public void startQRScan() {
        Log.d(LOG_TAG, "startQRScan;");
        if (!Utils.checkPermission(this, PERMISSIONS_REQUIRED, PERMISSION_REQUEST_CODE_QR, true)) {
            return;
        }
        Intent intent = new Intent(this, ScannerActivity.class);
        startActivityForResult(intent, QR_SCAN);
        Utils.sendStatistic(mTracker, "Recognize", "Start Scan QR", null, 1);
    }

    /**
     * Receivers are created anew on each start and registered as not exported, so only broadcasts
     * sent within the app reach them; onStop unregisters both.
     */
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);
        _progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int progress = intent.getIntExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_PROGRESS", 0);
                String msgStatus = intent.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_MESSAGE");
                // Progress only moves forward: a value not above the last one is dropped, so after
                // 40 a late 35 or a repeated 40 changes nothing on screen.
                if (oldProgress < progress) {
                    oldProgress = progress;
                } else {
                    return;
                }
                // Without a status message the text is chosen from the value: below 100 reads as
                // recognising, 100 or more as done.
                if (TextUtils.isEmpty(msgStatus)) {
                    if (progress < 100) {
                        msgStatus = getString(R.string.progres_status_recognition);
                    } else {
                        msgStatus = getString(R.string.progres_status_done);
                    }
                }
                waitProgressBar.setProgress(progress);
                waitProgressBar.setSubTitle(msgStatus);
                waitProgressBar.setTitle(progress + "%");
                onUpdate();
            }
        };
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };
        IntentFilter fsok = new IntentFilter("com.fenvidex.businesscardreader.socket_req_result");
        ContextCompat.registerReceiver(this, _socketResponseReceiver, fsok, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, _progressReceiver, new IntentFilter("com.fenvidex.businesscardreader.abbyy.ocr4.action.RECOGNITION_PROGRESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Each unregister pairs a registration made in onStart; broadcasts sent while stopped are not
     * received by this screen.
     */
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop", 9);
        if (_progressReceiver != null)
            unregisterReceiver(_progressReceiver);
        if (_socketResponseReceiver != null)
            unregisterReceiver(_socketResponseReceiver);
    }

    /**
     * onResume On resume of either main activity or intro activity handles the account setup.
     * if the startup was the intro activity first shows the intro and then setups the account.
     */
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()", 5);
        // Refreshed on every resume because the recognition languages can change in the settings
        // screen.
        refreshLanguageFlags();

        // If the stored minimum minvaldvrs1 is above the literal 158, which the log reports as the
        // current version, a blocking dialog calls Utils.RateApp and finishes the activity, and
        // the rest of onResume does not run.
        if (Utils.strToInt("158", 0) < Crm.getIntPrefsByKey(this, "minvaldvrs1")) {
            Log.d(LOG_TAG, String.format("onRes cur ver %s < minValid %d", "158", Crm.getIntPrefsByKey(this, "minvaldvrs1")), 5);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);
            builder.setCancelable(false);
            builder.setMessage(R.string.need_upgrade_apk);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.RateApp(MainBaseActivity.this, "");
                    MainBaseActivity.this.finish();
                }
            });
            builder.show();
            return;
        }

        // Pending logs stored under log_pref are sent in the background on each resume and again
        // on destroy.
        sendLogsIfNeed();
        // With an account already set, order decides the outcome: a destroy request finishes, an
        // incoming vCard opens the editor, a rescan request repeats the last capture type,
        // otherwise a credit sync is tried for billing types other than 1.
        if (GoogleHelper.isEmailInitial()) {
            Log.d(LOG_TAG, "onResume EmailInitial - ok", 5);
            if (GlobalVariables.needDestroyApk) {
                Log.d(LOG_TAG, "needDestroyApk", 1);
                bVcardDontDestroyApk = true;
                finish();
                return;
            }
            if (MainBaseActivity.bDataFromVcard) {
                ShowEditActivity(dataFromVcard, RecognitionResultType.VCARD, false, null);
                bVcardDontDestroyApk = false;
                return;
            }
            if (GlobalVariables.needScanAgain) { //Start launch photo activity
                GlobalVariables.needScanAgain = false;
                // last_type_scan is written by RecognitionDone, 0 after a camera image and 1 after
                // a gallery image; performClick runs the same click handler as a tap.
                int typeScan = Crm.getIntPrefsByKey(this, "last_type_scan");
                if (typeScan == 0)
                    findViewById(R.id.takePhotoButton).performClick();
                else
                    findViewById(R.id.galleryBtn).performClick();
            } else if (!"1".equalsIgnoreCase(CrmData.getBillingType()))
                runSync(false);
            // The banner is refreshed on each resume, which also moves to the next banner in the
            // list.
            showReklama();
            // The GDPR dialog takes priority; the few-credits dialog is considered only on resumes
            // where the GDPR dialog is not shown.
            if (!showDlgSafetyPersonalDataForGDPRCountry())
                showDlgAboutFewCreditLeft();

            onUpdate();
            return;
        } else if (afterLunchIntro) {
            Log.d(LOG_TAG, "onResume() afterLunchIntro reqRepm = " + processingRequestPermission, 5);
            if (GlobalVariables.needDestroyApk) {
                Log.d(LOG_TAG, "needDestroyApk", 5);
                introShowed = false;
                finish();
            }
        } else {
            // No account and no intro: ask for the contacts permission, then let the user choose
            // an account.
            Log.d(LOG_TAG, "onResume() GoogleHelper.isEmail reqRepm = " + processingRequestPermission, 5);
            selectAndSaveAccount();
        }
    }

    /**
     * onDestroy Called when activity is destroyed. Used to make sure RecognitionService is stopped when finishing.
     */
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()", 3);
        super.onDestroy();
        GlobalVariables.bGoogleAccSelectShow = false; // a chooser still showing goes with this screen
        sendLogsIfNeed();
        // isFinishing is false during a configuration change, so recognition keeps running across
        // rotation and is stopped only when the screen is really closing.
        if (isFinishing()) {
            stopRecognition();
        }
    }

    /**
     * Send Statistic to google analitic.
     * Runs on advirtising button click. Opens the banner link.
     */
    public void onAdvertisingClick(View v) {
        // The view's tag holds the banner id set by showReklamaAnimat, and a click is counted only
        // when an id was set. The link comes from reklama_url_click, saved by showReklama for the
        // banner on screen, and opens only if Utils.isUrlValid accepts it.
        String stat_tag = null;
        if (v.getTag() != null)
            stat_tag = v.getTag().toString();
        Log.d(LOG_TAG, "onAdvertisingClick : " + stat_tag);

        if (!TextUtils.isEmpty(stat_tag))
            Utils.sendStatistic(mTracker, "Baner", "Click " + v.getTag().toString(), null, 1);

        String url = Crm.getPrefsByKey(this, "reklama_url_click");
        if (Utils.isUrlValid(url))
            Utils.runUrl(this, url);
    }

    /**
     * Does nothing while log_pref is empty, so the task starts only when there is content to send.
     */
    private void sendLogsIfNeed() {
        String content = Crm.getPrefsByKey(MainBaseActivity.this, "log_pref");
        if (TextUtils.isEmpty(content))
            return;
        new Utils.SendLogsTask(MainBaseActivity.this).execute();
    }

    /**
     * Returns true only when the GDPR dialog is shown by this call. A stored gdprey of 2 skips it;
     * otherwise it shows at most once per process for a GDPR country, tracked by
     * GlobalVariables.bShowGDPRDlg.
     */
    private boolean showDlgSafetyPersonalDataForGDPRCountry() {
        boolean isGdpr = false;
        int typeSafe = Crm.getIntPrefsByKey(this, "gdprey");

        Log.d(LOG_TAG, "showDlgSafetyPersonalDataForGDPRCountry " + typeSafe, 3);
        if (typeSafe == 2)
            return false;
        if (Utils.isGDPRCountry(this) && GlobalVariables.bShowGDPRDlg == false) {
            GlobalVariables.bShowGDPRDlg = true;
            Utils.showGDPRDlg(this, true);
            isGdpr = true;
        }
        return isGdpr;
    }

    /*
    *  check if allowed and need show dialog about at most 10 credits left
     */
    private void showDlgAboutFewCreditLeft() {
        // Only for non-corporate users while canshowdlgltcr is true and more than 100 credits
        // exist; e.g. total 120 and used 112 leaves 8, within 10, so the dialog shows and the flag
        // is cleared so it never repeats. A total of 100 never triggers it.
        boolean allowDlg = Crm.getBoolPrefsByKey(this, "canshowdlgltcr");
        if (allowDlg && !Crm.isCorporateUser(this)) {
            long totalC = Billing.getBillingPtr().getTotalCount();
            long usedC = Billing.getBillingPtr().getUsedCount();
            Log.d(LOG_TAG, String.format("showDlgAboutFewCreditLeft : t - %d u - %d ", totalC, usedC), 5);

            if (totalC > 100 && (totalC - usedC <= 10)) {
                Crm.savePrefsByKey(this, "canshowdlgltcr", false);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.dlgOfferBuyCredits);
                builder.setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainBaseActivity.this, BillingActivity.class);
                        startActivity(intent);
                    }
                });
                // Later only closes the dialog; the flag was already cleared, so the offer is not
                // repeated.
                builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Сhecks banner file name and shows banner it it exists
     */
    private void showReklama() {
        // The banner shows only when enabled remotely through reklama_en and in the user settings,
        // and never while recognising; reklama_file_name holds JSON with a banners array.
        boolean bShowReklama = Crm.getBoolPrefsByKey(this, "reklama_en");
        boolean bPrefShowBaner = PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_show_baner_key), true);
        ImageButton advertising_btn = (ImageButton) findViewById(R.id.advertising);

        Log.d(LOG_TAG, String.format("showReklama : bShowReklama - %s;  bPrefShowBaner - %s; lstShowItem - %d", bShowReklama, bPrefShowBaner, GlobalVariables.lastReklamaShowItem), 5);
        if (bPrefShowBaner && bShowReklama && _isRecognizing == false) {
            String json = Crm.getPrefsByKey(this, "reklama_file_name");
            if (TextUtils.isEmpty(json)) {
                advertising_btn.setVisibility(View.GONE);
                advertising_btn.setImageDrawable(null);
                return;
            }
            try {
                JSONObject jobj = new JSONObject(json);

                JSONArray ja = jobj.getJSONArray("banners");
                if (ja == null)
                    throw new RuntimeException("ja == null");
                // Each call advances a global index with wrap-around, e.g. with three banners an
                // index of 2 becomes 3 and wraps to 0, so successive resumes cycle through the
                // list.
                ++GlobalVariables.lastReklamaShowItem;
                if (GlobalVariables.lastReklamaShowItem >= ja.length())
                    GlobalVariables.lastReklamaShowItem = 0;
                JSONObject jobjItem = ja.getJSONObject(GlobalVariables.lastReklamaShowItem);
                if (jobjItem == null)
                    throw new RuntimeException("jo item == null");
                String reklama_url_click = jobjItem.getString("url");
                String sBanerFileName = jobjItem.getString("file");
                int sBanerFileVersion = jobjItem.optInt("ver", -1);
                String banerId = jobjItem.optString("id", "");
                String urlDownload = jobjItem.optString("download", "");
                // file and url are required and read with getString, so a missing field, empty
                // value or invalid url ends in the outer catch, which hides the button; ver and id
                // default to -1 and empty.
                if (TextUtils.isEmpty(sBanerFileName) || TextUtils.isEmpty(reklama_url_click) || !Utils.isUrlValid(reklama_url_click))
                    throw new RuntimeException("param error!");
                // Saved before the image loads so onAdvertisingClick opens the link of the banner
                // just selected.
                Crm.savePrefsByKey(this, "reklama_url_click", reklama_url_click);
                try {
                    String strPathFile = Utils.getReklamaFilePath(sBanerFileName);
                    boolean loadOk = true;
                    // Only a new banner name is looked up on disk. A missing file starts a
                    // download, from the download base when given or else from reklama_back with
                    // the stored sub-folder prefix, and the button stays hidden until a later call
                    // finds the file.
                    if (!sBanerFileName.equalsIgnoreCase(fileNameReklama)) {//реклама изменилась
                        File test = new File(strPathFile);
                        if (!test.exists()) {//нет файла рекламы на файловой системе.. запускаем загрузку
                            if (TextUtils.isEmpty(urlDownload)) {
                                String url = Crm.getPrefsByKey(this, "reklama_back");
                                if (TextUtils.isEmpty(url)) {
                                    advertising_btn.setVisibility(View.GONE);
                                    advertising_btn.setImageDrawable(null);
                                    return;
                                }
                                String subFolder = Crm.getPrefsByKey(this, "reklama_amazon_sub");
                                GoogleHelper.getInstance().loadReklamaFromAmazon(url, subFolder + sBanerFileName, strPathFile, sBanerFileVersion, banerId);
                            } else
                                GoogleHelper.getInstance().downloadBaner(urlDownload + sBanerFileName, strPathFile, sBanerFileVersion, banerId);
                            advertising_btn.setVisibility(View.GONE);
                            advertising_btn.setImageDrawable(null);
                            return;
                        } else {
                            // fileNameReklama is kept only when the image passed the size checks,
                            // so a rejected file is tried again on the next call.
                            loadOk = loadReklamaImg(advertising_btn, strPathFile);
                            if (loadOk) {
                                fileNameReklama = sBanerFileName;
                            } else {
                                fileNameReklama = "";
                            }
                        }
                    }
                    // Covers an unchanged banner name with an empty button, as on a new instance
                    // of this activity where the static name survived but the new view has no
                    // image.
                    if (advertising_btn.getDrawable() == null && loadOk) {
                        Log.d(LOG_TAG, "showReklama drawable == null", 5);
                        if (loadReklamaImg(advertising_btn, strPathFile) == false)
                            fileNameReklama = "";
                    }
                    showReklamaAnimat(advertising_btn, banerId);
                } catch (Exception e) {
                    advertising_btn.setVisibility(View.GONE);
                    advertising_btn.setImageDrawable(null);
                    Log.e(LOG_TAG, "showReklama E ");
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "showReklama E " + ex.getMessage());
                advertising_btn.setVisibility(View.GONE);
                advertising_btn.setImageDrawable(null);
            }
        } else {
            if (advertising_btn.getVisibility() != View.GONE) {
                advertising_btn.setImageDrawable(null);
                advertising_btn.setVisibility(View.GONE);
            }
        }
    }//showReklama()

    /**
     * Accepts the banner only if narrower than the shorter screen side and at most one sixth as
     * tall as wide. On a 1080x1920 screen a 1000x150 image passes (150*6 = 900 <= 1000), 1000x200
     * fails (1200 > 1000), and any image 1080 or wider fails.
     */
    private boolean loadReklamaImg(ImageButton advertising_btn, String strPathFile) {
        Log.d(LOG_TAG, "loadReklamaImg ");
        Bitmap image = BitmapFactory.decodeFile(strPathFile);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int iScreenWidth = Math.min(width, height);
        int iReklWidth = image.getWidth();
        Log.d(LOG_TAG, String.format("loadReklamaImg screen width - %d, img - %d", iScreenWidth, iReklWidth), 5);
        if (iScreenWidth <= iReklWidth) {
            advertising_btn.setVisibility(View.GONE);
            advertising_btn.setImageDrawable(null);
            return false;
        }
        if (image.getHeight() * 6 > iReklWidth) {//высота картинки больше 1/6
            advertising_btn.setVisibility(View.GONE);
            advertising_btn.setImageDrawable(null);
            return false;
        }
        advertising_btn.setImageBitmap(image);
        advertising_btn.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Skipped unless loadReklamaImg made the button visible. A non-empty id is counted as a show
     * and stored as the tag that onAdvertisingClick reports.
     */
    private void showReklamaAnimat(ImageButton advertising_btn, String banerId) {
        Log.d(LOG_TAG, "showReklamaAnimat ");
        if (advertising_btn.getVisibility() != View.VISIBLE)
            return;
        if (banerId != null && !TextUtils.isEmpty(banerId)) {
            Utils.sendStatistic(mTracker, "Baner", "Show " + banerId, null, 1);
            advertising_btn.setTag(banerId);
        }
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.myalpha);
        advertising_btn.startAnimation(myFadeInAnimation);
    }

    /**
     * Starts the recognition service and shows the wait progress bar.
     */
    private void startRecognition() {
        // Ignored while a recognition is running.
        if (_isRecognizing == true)
            return;
        isCanceled = false;
        // The image is checked and recompressed before anything is sent; a file under 1024 bytes,
        // a folder that cannot be made or a failed compression ends here with a toast and leaves
        // _isRecognizing false.
        try {//try compress file
            File imgFd;
            imgFd = new File(Utils.uriImgToPath(this, imageUri));
            if (imgFd.length() < 1024) //иногда вместо фотографии пустые объекты приходят
                throw new RuntimeException("small pict");
            File mediaStorageDir = new File(getExternalFilesDir(null), "BCR");
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs())
                    throw new RuntimeException("!mediaStorageDir.mkdirs()");
            }
            // Create a media file name
            String name = "image_compr.jpg";
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + name);
            Log.d(LOG_TAG, "imagecom - " + mediaFile.getAbsolutePath());

            String dstFile = mediaFile.getAbsolutePath();
            // The compressed copy always goes to BCR/image_compr.jpg in app-specific external
            // storage, so each run overwrites the previous copy.
            boolean bRes = Utils.compressImage(imgFd.getAbsolutePath(), dstFile, 2600, 2600, 75);
            if (!bRes)
                throw new RuntimeException("dont conpress!");
            // imageUri switches to the copy only when it is smaller: a 3 MB photo compressed to
            // 900 KB is sent as the copy, while a 200 KB original whose copy grew to 250 KB is
            // sent unchanged.
            if (mediaFile.length() < imgFd.length()) {
                imageUri = Uri.fromFile(mediaFile);
            }
            Log.d(LOG_TAG, String.format("startRecognition  size - %d -> %d", imgFd.length(), mediaFile.length()), 5);
        } catch (Exception e) {
            Log.e(LOG_TAG, "startRecognition  compr E:" + e.getMessage(), 5);
            Toast.makeText(this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
            return;
        }

        Utils.sendStatistic(mTracker, "Recognize", "Start Recognize", null, 1);
        // The socket path is used when its access checks pass and the first request starts; only
        // then is the progress bar reset and shown. Otherwise the fallback service is tried.
        if (isAvbRecognizeAccess() && launchAvbRecogn()) {
            _isRecognizing = true;
            Log.d(LOG_TAG, "startAvbRozp " + _isRecognizing);
            oldProgress = 0;
            waitProgressBar.setProgress(0);
            waitProgressBar.setTitle("0%");
            waitProgressBar.setSubTitle(getString(R.string.progres_status_prepare));
            onUpdate();
            return;
        }
        Log.d(LOG_TAG, "startRecognition avbRec DENY!  ", 5);
        startOldRecognition();
    }

    /**
     * Fallback entry used when socket recognition cannot start; it needs Utils.isValidAbbyAccess
     * and a successful launchOldRecogn before marking recognition as running and resetting the
     * progress.
     */
    private void startOldRecognition() {
        Log.d(LOG_TAG, "startOldRozp ", 3);
        Utils.sendLogError(this, "aby_rec_log");
        if (_isRecognizing == true)
            return;
        if (!Utils.isValidAbbyAccess(this)) {
            Log.d(LOG_TAG, "startOldRozp HE corp & buy!");
            Toast.makeText(this, R.string.toast_cant_recognition, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!launchOldRecogn())
            return;
        oldProgress = 0;
        _isRecognizing = true;
        waitProgressBar.setProgress(0);
        waitProgressBar.setTitle("0%");
        waitProgressBar.setSubTitle(getString(R.string.progres_status_prepare));
        onUpdate();
    }

    /**
     * Refused when abby_access is false, in debug mode, or when abycntsucc is above 9. That
     * counter grows on every finished fallback run, successful or not, so at most ten runs pass.
     * Also called from handleSocketResponse once every socket server has been tried.
     */
    private boolean launchOldRecogn() {
        boolean isAccess = Crm.getBoolPrefsByKey(this, "abby_access");
        int succ = Crm.getIntPrefsByKey(this, "abycntsucc");
        Log.d(LOG_TAG, String.format("launchAbbyyRozp access:%s debug:%s predSucc:%d", isAccess, CrmData.isDebugMode(), succ));
        if (!isAccess || CrmData.isDebugMode() || succ > 9) {
            Toast.makeText(this, getString(R.string.deny_launch_old_recogn), Toast.LENGTH_SHORT).show();
            return false;
        }
        timeOldRecogn = Calendar.getInstance().getTimeInMillis();

        // createPendingResult routes the service's answer back to onActivityResult under
        // REQUEST_CODE_RECOGNITION_FINISHED; FLAG_ONE_SHOT allows it to be sent only once.
        PendingIntent resultPendingIntent = createPendingResult(REQUEST_CODE_RECOGNITION_FINISHED, new Intent().putExtra(KEY_IMAGE_URI, imageUri), PendingIntent.FLAG_ONE_SHOT);
        Utils.sendStatistic(mTracker, "Recognize", "Start Partner Recognize", null, 1);
        Utils.showDebugInfo(this, "Start Abby rocognize!");
        RecognitionService.start(getApplicationContext(), imageUri, resultPendingIntent);
        // Reaching the fallback while socket access is on means the socket path did not deliver,
        // and that is logged as an error record.
        if (isAvbRecognizeAccess()) {
            Utils.sendLogError(this, "log_err_avb");
        }
        return true;
    }

    /**
     * Sends the same request to the manager's next server and restarts the timer. With none left
     * the manager is set to null, so later replies skip the id check; an exception, including a
     * null manager, returns false.
     */
    public boolean tryLaunchNextRequest() {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);
        try {
            if (oCRServerManager.nextSocketRequest()) {
                timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
                return true;
            }
            oCRServerManager = null;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "tryLaunchNextRequest E: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Launching photo idtection via local servers method
     */
    private boolean launchAvbRecogn() {
        // Recognition is socket request 012; startSocketRequest adds the image and the language
        // list for that code.
        Log.d(LOG_TAG, "launchAvbRozp", 3);
        return startSocketRequest("012","");
    }
    /**
     * Builds parameters for one of three request codes and hands them, with the image for 012
     * only, to a new OCRServerManager. Each request carries the code and a timeout of 5, and a
     * missing account email stops it with a toast. The answer arrives later as a broadcast to
     * handleSocketResponse.
     */
    private boolean startSocketRequest(String socketCode, String sParam){
        Log.d(LOG_TAG, "startSocketRequest " + socketCode, 3);

        String email = GoogleHelper.getEmailAccount();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return false;
        }
        _codeRequest = socketCode;
        _paramRequest = sParam;
        HashMap<String, String> sParams = new HashMap<String, String>();

        // only the recognition request sends the image
        Uri encodedImg = null;
        switch (socketCode) {
            case "012": {
                // Some language names from the settings are renamed before sending, e.g.
                // English,ChinesePRC becomes English,ChineseSimplified.
                String sLanguage = PreferenceUtils.getRecognitionLanguages(this, getString(R.string.key_recognition_languages_bcr));
                if (sLanguage.contains("PortugueseStandard"))//portuguese - portuguese standart
                    sLanguage = sLanguage.replace("PortugueseStandard", "Portuguese");
                if (sLanguage.contains("ChinesePRC"))
                    sLanguage = sLanguage.replace("ChinesePRC", "ChineseSimplified");
                if (sLanguage.contains("ChineseTaiwan"))
                    sLanguage = sLanguage.replace("ChineseTaiwan", "ChineseTraditional");
                sParams.put("language", sLanguage);
                encodedImg = imageUri;
                    break;
            }
            case "122":{
                // Parameters go as one newline-separated key=value text holding the account email,
                // the given key, the CRM type and the billing type.
                sParams.put("param", "email=" + email + "\n" + "key=" + sParam + "\n" + "type_crm"
                        + "=" + Crm.getTypeCrmFromSet(this)
                        + "\n" + "billing" + "=" + CrmData.getBillingType() + "\n");
                break;
            }
            case "anu":{
                // The add-user request uses selectedEmail from the account dialog and falls back
                // to unkn when no owner name is known.
                Log.d(LOG_TAG, "startSocketRequest email " + selectedEmail, 3);
                String crmUsername = Utils.getOwnerName(this);
                if (TextUtils.isEmpty(crmUsername))
                    crmUsername = "unkn";
                String descr = "Android MainActivity new User";
                int bNewUser = 1;
                sParams.put("param", "email=" + selectedEmail + "\n" + "key=" + "universal_key"
                        + "\n" + "name=" + crmUsername + "\n" + "descr=" + descr + "\n" + "new_user=" + bNewUser);
                break;
            }
            default:{
                break;
            }
        }
        sParams.put("code", socketCode);
        sParams.put("timeout", "5");
        // A new manager is created for each request and replaces any earlier one, and the timer
        // restarts before the first send.
        oCRServerManager = new OCRServerManager(this, sParams, encodedImg, null);
        timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
        if (!oCRServerManager.startSocketRequest())
            return false;
        return true;
    }

    /**
     * Socket recognition needs avb_access true and a non-empty first server address under loc_ip0;
     * isValidLanguageSet returns true.
     */
    private boolean isAvbRecognizeAccess() {
        Log.d(LOG_TAG, "isAvbRecAccess", 3);
        if (!Crm.getBoolPrefsByKey(this, "avb_access"))
            return false;
        if (TextUtils.isEmpty(Crm.getPrefsByKey(this, "loc_ip0")))
            return false;
        if (!isValidLanguageSet())
            return false;
        return true;
    }

    /**
     * Handles one socket reply carrying req_id, req_code, req_code_result and req_resp. A reply
     * whose id differs from the manager's active request is dropped, but if reading the id throws,
     * the reply is processed anyway. Result RESULT_OK is success, 0 asks to try the next server,
     * anything else is final.
     */
    private void handleSocketResponse(Intent intent) {
        int id = intent.getIntExtra("req_id", -1);
        long maxDelay = 0;
        String respResult = intent.getStringExtra("req_resp");
        String sCode= intent.getStringExtra("req_code");
        int code = intent.getIntExtra("req_code_result", 0);

        if (oCRServerManager != null) {
            try {
                maxDelay = oCRServerManager.getRecognIdTime().getMaxDif();
                int curId = oCRServerManager.getActiveRecognId();
                if (id != curId) {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", curId, id), 5);
                    return;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "handleSocketResponse E1: " + e.getMessage());
            }
        }
        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", sCode, (code == RESULT_OK)), 5);

        String debugMsg = String.format("Time rozp avb - %d; max delay - %d", Calendar.getInstance().getTimeInMillis() - timeAvbRecogn, maxDelay);
        Log.d(LOG_TAG, "handleSocketResponse - " + debugMsg, 3);
        Utils.showDebugInfo(this, debugMsg);
        String temp;
        switch (sCode){
            case "012":{
                if (code == RESULT_OK) {
                    // An OK reply with empty text ends recognition with a failure toast instead of
                    // opening an empty editor.
                    if (TextUtils.isEmpty(respResult)) {
                        Log.d(LOG_TAG, "handleSocketResponse - EMPTY RESULT", 3);
                        _isRecognizing = false;
                        onUpdate();
                        Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
                    } else
                        RecognitionDone(respResult, RecognitionResultType.TEXT);
                } else {
                    // Code 0 moves to the next server and then to the fallback service, unless the
                    // user cancelled; only when both are unavailable does recognition end with a
                    // toast.
                    if (code == 0) {//try next service
                        if (isCanceled) {
                            Log.d(LOG_TAG, String.format("handleSocketResponse Canceld user - dont continue!"), 5);
                            _isRecognizing = false;
                            onUpdate();
                            return;
                        }
                        if (!tryLaunchNextRequest())
                            if (!launchOldRecogn()) {
                                _isRecognizing = false;
                                onUpdate();
                                Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
                            }
                    } else {
                        // Any other code is final: recognition ends, the server text is added to
                        // the toast, and syncComplet(false) sets the offline allowance to 0.
                        Log.d(LOG_TAG, String.format("handleSocketResponse stopAvbRozp STOP -  Id - (%d); our client error - (%s) - dont continue!", id, respResult), 5);
                        _isRecognizing = false;
                        onUpdate();
                        String message = getString(R.string.toast_cant_recognition);
                        if (!TextUtils.isEmpty(respResult)) {
                            message += "\n" + respResult;
                        }
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        syncComplet(false);
                    }
                }
                break;
            }
            case "122":{
                // Replies for 122 are used only while that request is still pending; clearing
                // _codeRequest makes a repeated reply be ignored.
                if (sCode.equalsIgnoreCase(_codeRequest)) {
                    if (code == RESULT_OK) {
                        syncComplet(true);
                        _codeRequest = "";
                    } else if (code == 0) {
                        temp = this.getString(R.string.deny_launch_old_recogn);
                        if (!tryLaunchNextRequest()) {
                            Toast.makeText(this, temp, Toast.LENGTH_SHORT).show();
                            _codeRequest = "";
                            syncComplet(false);
                        }
                    } else {
                        // With code 1 the server text is kept as the message, other codes use the
                        // generic one. A text equal to 013 shows no toast and starts a new credit
                        // sync instead.
                        if (code != 1 || TextUtils.isEmpty(respResult))
                            respResult = this.getString(R.string.deny_launch_old_recogn);
                        _codeRequest = "";
                        syncComplet(false);
                        if (respResult.equalsIgnoreCase("013")) {
                            Log.d(LOG_TAG, String.format("handleSocketResponse  UNKN BALANCE: checking cognito..."), 5);
                            runSync(true);
                            return;
                        }
                        if (!TextUtils.isEmpty(respResult))
                            Toast.makeText(this, respResult, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // The add-user reply is read as key=value lines, e.g. a line billing=5 sets
            // billingLeft to 5; a non-empty billing value then sets up the account helper with
            // selectedEmail.
            case "anu":{
                Log.d(LOG_TAG, "ADD_NEW_USER result - " + respResult, 3);
                String billingLeft = "";
                String[] res = respResult.split("\n");
                if (res.length > 0) {
                    for (int j = 0; j < res.length; j++) {
                        String[] subAr = res[j].split("=");
                        switch (subAr[0]) {
                            case "billing": {
                                billingLeft = subAr[1];
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(billingLeft)) {//now can sync!
                        GoogleHelper.getInstance().initialGoogleHelper(selectedEmail);
                    }
                }
                break;
            }
            default: Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", sCode), 5); break;
        }
    }

    /**
     * Ends recognition and, for a result of at least MIN_RECOGNITION_SIZE characters, counts it,
     * records the image source, archives the image under a descriptive name and opens the editor.
     * Shorter text only shows a toast; any exception shows an error toast.
     */
    public void RecognitionDone(String result, RecognitionResultType resultType) {
        Log.d(LOG_TAG, "RozpDone; result - " + Utils.subStr(result, 10, true), 9);
        try {
            _isRecognizing = false;
            onUpdate();

            if (!TextUtils.isEmpty(result) && result.length() >= MIN_RECOGNITION_SIZE) {
                GlobalVariables.countRecgnToday++;
                Utils.sendStatistic(mTracker, "Recognize", "Success Recognize", null, 1);
                String imagePathFs = "";
                File imgFd = null;
                // A camera image leaves path_image_uri_fs empty and marks last_type_scan 0; a
                // gallery image stores its path and marks 1.
                if (captureImgFromCamera) {
                    imgFd = new File(Utils.uriImgToPath(this, imageUri));
                    Crm.savePrefsByKey(this, "path_image_uri_fs", "");
                    Crm.savePrefsByKey(this, "last_type_scan", 0);
                } else {
                    imgFd = new File(Utils.uriImgToPath(this, imageUri));
                    imagePathFs = imgFd.getAbsolutePath();
                    Crm.savePrefsByKey(this, "last_type_scan", 1);
                }
                Log.d(LOG_TAG, String.format("%s size = %d ", imgFd.getAbsolutePath(), imgFd.length()), 5);
                Crm.savePrefsByKey(this, "path_image_uri_fs", imagePathFs);
                // One offline credit is used only when any remain and getHalyavaCount is below 1.
                if (getCountCredWithoutSync() > 0 && Utils.getHalyavaCount(this) < 1)
                    GlobalVariables.countAccessWithoutSync--;
                Log.d(LOG_TAG, "RozpDone countAccessWithoutSync - " + GlobalVariables.countAccessWithoutSync, 5);
                long usedCount=0;
                long totalCount=0;
                // Negative or unreadable billing counters become 0, so the archive name always has
                // two numbers.
                try {
                    usedCount = Billing.getBillingPtr().getUsedCount();
                    totalCount = Billing.getBillingPtr().getTotalCount();
                    if (usedCount < 0)
                        usedCount = 0;
                    if (totalCount < 0)
                        totalCount = 0;
                }catch (Exception e){}

                String part_idpool = Crm.getPrefsByKey(this, "part_idpool");
                if (!TextUtils.isEmpty(part_idpool))
                    part_idpool = "_" + part_idpool;
                String suffixT = "";
                if (resultType != RecognitionResultType.TEXT)
                    suffixT = "a";
                // Archive name: the image's folder, then millis_version, an a for non-TEXT
                // results, _used_total, and _pool when part_idpool is set; e.g. XML, used 3, total
                // 10, pool 7 ends in a_3_10_7.jpg.
                String dstFile = String.format("%s%s%d_%s%s_%d_%d%s.jpg", imgFd.getParent(),
                        File.separator, Calendar.getInstance().getTimeInMillis(),
                        GlobalVariables.version, suffixT, usedCount, totalCount, part_idpool);
                File destFile = new File(dstFile);
                // If compression fails, a camera file is moved and a gallery file is copied, so
                // the user's gallery picture stays in place. The editor gets imageUri, while the
                // archived path goes to image_uri.
                if (Utils.compressImage(imgFd.getAbsolutePath(), dstFile)) {
                    Log.d(LOG_TAG, "new size after compres =  " + destFile.length(), 1);
                } else {
                    if (captureImgFromCamera) {//the camera file can be moved, a gallery file is copied
                        if (!imgFd.renameTo(destFile))
                            throw new Exception("Rename file error!");
                    } else
                        Utils.copyFile(imgFd, destFile);
                }
                Crm.savePrefsByKey(this, "image_uri", destFile.getPath());//set result file name
                Log.d(LOG_TAG, "RozpDone; path to file " + imageUri, 1);
                ShowEditActivity(result, resultType, false, imageUri);
            } else
                Toast.makeText(this, getString(R.string.toast_cant_recognition), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(LOG_TAG, "RozpDone; E: " + e.getMessage(), 1);
            Toast.makeText(this, getString(R.string.toast_recognition_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the recognition service.
     */
    private void stopRecognition() {
        // The stop broadcast is limited to this package; the service is also stopped directly and
        // the flag cleared, without touching the socket manager.
        sendBroadcast(new Intent("com.fenvidex.businesscardreader.abbyy.ocr4.action.STOP_RECOGNITION").setPackage(getPackageName()));
        RecognitionService.stop(getApplicationContext());
        _isRecognizing = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void showLanguageFlags(boolean bShow) {
        if (bShow) {
            findViewById(R.id.ll_flags).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ll_flags).setVisibility(View.GONE);
        }
    }

    /**
     * The comma-separated language list is shown as up to three flag buttons, each image looked up
     * as a drawable named after the lowercased language. English,German shows flag1 and flag2 and
     * hides flag3; a fourth language reuses flag3, so the last one wins.
     */
    private void refreshLanguageFlags() {
        String[] arrFlags = PreferenceUtils.getRecognitionLanguages(this, getString(R.string.key_recognition_languages_bcr)).split(",");
        ImageButton flag = null;
        //hide the second and third flags
        flag = (ImageButton) findViewById(R.id.flag2);
        flag.setVisibility(View.GONE);
        flag = (ImageButton) findViewById(R.id.flag3);
        flag.setVisibility(View.GONE);
        String allLang = "";
        int numLang = 0;

        for (String sLanguage : arrFlags) {
            numLang++;
            if (numLang == 1) {
                flag = (ImageButton) findViewById(R.id.flag1);
            } else if (numLang == 2) {
                flag = (ImageButton) findViewById(R.id.flag2);
            } else {
                flag = (ImageButton) findViewById(R.id.flag3);
            }
            flag.setVisibility(View.VISIBLE);

            int id = getResources().getIdentifier(sLanguage.toLowerCase(), "drawable", getPackageName());
            flag.setImageResource(id);
            allLang += sLanguage + " ";
        }
        Log.d(LOG_TAG, "refreshLanguageFlags - " + allLang);
    }

    /**
     * Handles action bar item clicks here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opening settings does not wait for them; onUpdate only re-applies the current state.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            PreferencesActivity.start(this);
            onUpdate();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps getOutputMediaFile, so it always points at the fixed BCR/image.jpg.
     */
    private static Uri getOutputMediaFileUri() {
        return Uri.fromFile(getOutputMediaFile());
    }

    /**
     * Check if the current user can recognize photos (still has free recognitions on his billing account)
     */
    private boolean isCanRecognize() {
        // Checked in order: corporate user, then a positive getHalyavaCount, then the billing
        // object; the first true answer wins.
        if (Crm.isCorporateUser(this)) {
            return true;
        }
        int cntHalyava = Utils.getHalyavaCount(this);
        if (cntHalyava > 0)
            return true;
        if (Billing.getBillingPtr().isCanRecognize(this)) {
            return true;
        }
        return false;
    }

    /**
     * Records the sync outcome and derives the offline allowance from remaining credits: half by
     * integer division, at most 5, none below 3. E.g. 9 left gives 4, 12 gives 5, 2 gives 0; a
     * failed sync also gives 0. A successful sync resumes a capture the user asked for.
     */
    private void syncComplet(boolean result) {
        isSyncSuccess = result;
        isSyncComplete = true;
        isSyncInProcess = false;
        int canRecCnt = 0;
        if (isSyncSuccess) {
            long totalC = Billing.getBillingPtr().getTotalCount();
            long usedC = Billing.getBillingPtr().getUsedCount();
            canRecCnt = (int) (totalC - usedC);
        }
        if (canRecCnt >= 3) {
            GlobalVariables.countAccessWithoutSync = Math.min(Math.round(canRecCnt / 2), 5);
        } else
            GlobalVariables.countAccessWithoutSync = 0;
        if (isSyncSuccess && isNeedLunch)
            tryLunchEditActivity();
    }

    /**
     * Clears the pending flag first so a later sync cannot start a second capture. In test mode it
     * opens the editor with an empty result; otherwise, when recognition is allowed, it opens the
     * camera or gallery, whose answer returns to onActivityResult. Without credits nothing
     * happens.
     */
    private void tryLunchEditActivity() {
        isNeedLunch = false;
        if (GlobalVariables.testMode) {
            boolean canRec = isCanRecognize();
            if (canRec)
                ShowEditActivity("", defaultRecognitionResultType, true, imageUri);
            return;
        }
        if (isCanRecognize()) {      // Call the camera only if there is at least one free recognition, or user has already synced
            _isRecognizing = false;
            // The archived path of the previous recognition is cleared before a new image is
            // taken.
            Crm.savePrefsByKey(this, "image_uri", "");
            Intent intent;
            if (captureImgFromCamera) {
                try {
                    openCamera();        // Allow user to select the photo default camera application
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.sdCardBusyMessage), Toast.LENGTH_LONG).show();
                }
            } else {
                intent = new Intent();
                intent.setType("image/*");
                try {//PICK - gallery or other picture choose activity; GET_CONTENT - default google picture app;
                    intent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(intent, TAKE_GALLERY_PICTURE);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "tryLunchEditActivity E: " + e.getMessage());
                    // Reached when starting the ACTION_PICK chooser threw, e.g. when no activity
                    // handles it; the GET_CONTENT chooser is tried with the same request code.
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, TAKE_GALLERY_PICTURE);
                }
            }
            return;
        }
    }

    /**
     * Starting camera activity to allow user photographing.
     */
    private void openCamera() {
        // imageUri keeps the plain file URI for this app's own reads, while the camera gets a
        // FileProvider URI on Android N and later, where handing a file URI to another app throws
        // FileUriExposedException. Errors are only logged.
        try {
            final Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File file = Utils.createImageXFile();
            Log.d(LOG_TAG, "openCamera: file path: " + file.getPath());
            imageUri = Uri.fromFile(file);
            file.getParentFile().mkdirs();
            Uri photoURI;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(this, "com.fenvidex.businesscardreader.fibrecrm.provider", file);
            } else {
                photoURI = Uri.fromFile(file);
            }
            cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(cameraIntent, TAKE_PICTURE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "openCamera E: " + e.getMessage());
        }

    }


    /**
     * For the three codes here an empty result means the request was cancelled and nothing
     * happens. The first denied permission is named in a toast and stops processing; only when all
     * are granted does the matching action run again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(LOG_TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
            case PERMISSION_REQUEST_CODE_CONTACT:
            case PERMISSION_REQUEST_CODE_QR: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults == null || grantResults.length == 0)
                    return;
                int cntIndex = 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        // Permission denied or request is cancelled
                        String message = String.format(getString(R.string.permissionDenied), permissions[cntIndex]);
                        Log.i(LOG_TAG, "onRequestPermissionsResult " + message);
                        Toast.makeText(MainBaseActivity.this, message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    cntIndex++;
                }

                // Permission granted.
                if (requestCode == PERMISSION_REQUEST_CODE)
                    captureFromCameraAfterTestPermission();
                else if (requestCode == PERMISSION_REQUEST_CODE_CONTACT)
                    selAndSaveAccount();
                else
                    startQRScan();
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The notice about free QR scanning appears until its OK stores free_qr_scan as 1.
     */
    public void qrScanClick(View v) {
        Log.d(LOG_TAG, "qrScanClick ", 1);
        if (Crm.getIntPrefsByKey(this, "free_qr_scan") == 1)
            startQRScan();
        else
            showDialogAboutFreeQRScan();
    }

    /**
     * Cancelling marks the manager as aborted and sets isCanceled, which handleSocketResponse
     * checks before moving to another server.
     */
    public void cancelClick(View v) {
        Log.d(LOG_TAG, "cancelClick ", 1);

        isCanceled = true;
        if (oCRServerManager != null) {
            try {
                oCRServerManager.setAbortedProvccess(true);
            } catch (Exception e) {

            }
        }
    }

    /**
     * takePhotoClick - First Step of Photograph, after firing (onClick).
     */
    public void captureImageFromCamera(View v) {
        Log.d(LOG_TAG, "captureImageFromCamera ");
        captureImgFromCamera = true;
        captureImg();
    }

    public void captureImageFromGallery(View v) {
        Log.d(LOG_TAG, "captureImageFromGallery ");
        captureImgFromCamera = false;
        captureImg();
    }

    /**
     * Capture needs an account first; without one, account selection starts unless a permission
     * request is already open. Storage and camera permissions are checked next, and a later grant
     * resumes at captureFromCameraAfterTestPermission.
     */
    private void captureImg() {
        Log.d(LOG_TAG, "captureImg");
        if (!GoogleHelper.isEmailInitial()) {
            Log.d(LOG_TAG, "GoogleHelper.isEmail - not; processingRequestPermission = " + processingRequestPermission, 1);
            if (!processingRequestPermission)
                selectAndSaveAccount();
            return;
        }
        if (!Utils.checkPermission(this, PERMISSIONS_REQUIRED, PERMISSION_REQUEST_CODE, true)) {
            return;
        }
        captureFromCameraAfterTestPermission();
    }

    /**
     * Marks the capture as pending, requires a network connection and stores the click time; debug
     * mode counts as synced. A non-corporate user with no offline credit gets a sync instead of a
     * capture while no sync has finished or the last one failed, and syncComplet later resumes the
     * capture.
     */
    private void captureFromCameraAfterTestPermission() {
        Log.d(LOG_TAG, "captureFromCameraAfterTestPermission", 1);
        isNeedLunch = true;

        if (Utils.isOnline(getBaseContext()) == false) {
            Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
            return;
        }
        Crm.savePrefsByKey(this, "tm_last_rcgn_click", Calendar.getInstance().getTimeInMillis());
        if (Utils.isDebugMode(this)) {
            isSyncSuccess = true;
            isSyncComplete = true;
            GlobalVariables.lastTimeSyncSucc = 1;
        }
        if (!isSyncComplete && (getCountCredWithoutSync() <= 0 && !Crm.isCorporateUser(this))) {
            if (isSyncInProcess)
                Toast.makeText(MainBaseActivity.this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
            else
                runSync(true);
            return;
        }
        if (!(isSyncSuccess && GlobalVariables.lastTimeSyncSucc > 0) && getCountCredWithoutSync() <= 0 && !Crm.isCorporateUser(this)) {
            runSync(true);
            return;
        }
        tryLunchEditActivity();
    }

    /**
     * Runs only for non-corporate users with no offline credit and no successful sync. Billing
     * type 1 uses socket request 122 and marks the sync as running only if it started; other types
     * use the billing object with getResSync, and there the toast shows whenever allowMsg is true.
     */
    private void runSync(boolean allowMsg) {
        Log.d(LOG_TAG, "runSync allowMsg - " + allowMsg, 1);
        if (!Crm.isCorporateUser(this) && getCountCredWithoutSync() <= 0 && (!(isSyncSuccess && GlobalVariables.lastTimeSyncSucc > 0))) {
            if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
                if (startSocketRequest("122", "universal_key")) {
                    isSyncComplete = false;
                    isSyncInProcess = true;
                    isSyncSuccess = false;
                    if (allowMsg)
                        Toast.makeText(MainBaseActivity.this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            if (Billing.getBillingPtr().sync(this, getResSync)) {
                isSyncComplete = false;
                isSyncInProcess = true;
                isSyncSuccess = false;
            }
            if (allowMsg)
                Toast.makeText(MainBaseActivity.this, getString(R.string.sync_in_progress), Toast.LENGTH_SHORT).show();
        }
    }

    protected void onUpdate() {
        takePhotoButton.setVisibility(_isRecognizing == true ? View.GONE : View.VISIBLE);

        // While recognising, the capture, gallery, QR and banner controls are hidden and the
        // progress bar is shown. This is the only place that switches between the two states; the
        // banner comes back only if showReklama left an image on it.
        if (_isRecognizing == true || ((ImageButton) findViewById(R.id.advertising)).getDrawable() == null)
            ((ImageButton) findViewById(R.id.advertising)).setVisibility(View.GONE);
        else
            ((ImageButton) findViewById(R.id.advertising)).setVisibility(View.VISIBLE);

        waitProgressBar.setVisibility(_isRecognizing == true ? View.VISIBLE : View.GONE);

        ((ImageButton) findViewById(R.id.galleryBtn)).setVisibility(_isRecognizing == true ? View.GONE : View.VISIBLE);
        if (isShowQRScanButton)
            ((ImageButton) findViewById(R.id.qrScanBtn)).setVisibility(_isRecognizing == true ? View.GONE : View.VISIBLE);
        showLanguageFlags(_isRecognizing == true ? false : true);
        // Keeps the soft keyboard hidden each time the screen state is refreshed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Opens the settings screen with the extra tmp1 set to true.
     */
    public void languageFlagClick(View v) {
        Log.d(LOG_TAG, "languageFlagClick");
        Intent intent = new Intent(this, PreferencesActivity.class);
        intent.putExtra("tmp1", true);
        startActivity(intent);
    }

    /**
     * Create a File for saving an image.
     */
    private static File getOutputMediaFile() {
        // Gives the same BCR/image.jpg in app-specific external storage on every call, or null
        // when the folder cannot be created.
        File mediaStorageDir = new File(BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null), "BCR");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String name = "image.jpg";
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + name);
        Log.d(LOG_TAG, "getOutputMediaFile - " + mediaFile.getAbsolutePath());

        return mediaFile;
    }

    /**
     * Handles the results of the camera, the gallery, the recognition service, the intro and the QR scanner.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(LOG_TAG, String.format("onActivityResult - requestCode=%d   resultCode=%d (-1 - OK)", requestCode, resultCode), 5);
        switch (requestCode) {
            // A photo returned with RESULT_OK is recognised from imageUri, which openCamera set
            // before launching the camera or initialize restored after recreation.
            case TAKE_PICTURE: {
                if (resultCode == RESULT_OK) {
                    Log.d(LOG_TAG, "TAKE_PICTURE; imageUri - " + imageUri);
                    Utils.sendStatistic(mTracker, "Recognize", "Take Photo", null, 1);
                    startRecognition();
                } else {
                    Log.e(LOG_TAG, String.format("onActivityResult  Error TAKE_PICTURE!"));
                    onUpdate();
                    Toast.makeText(this, R.string.err_processing_photo, Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;
            case TAKE_GALLERY_PICTURE: {
                // A gallery answer is turned into a file path and then a file URI, so
                // startRecognition and RecognitionDone can read it as a file; an unresolvable path
                // stops with a toast.
                if (resultCode != RESULT_OK) {
                    Log.e(LOG_TAG, String.format("onActivityResult  Error SELECT_FILE!"));
                    Toast.makeText(this, R.string.err_processing_photo, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                if (data == null) {
                    return;
                }
                imageUri = data.getData();
                if (imageUri != null) {
                    Log.d(LOG_TAG, "TAKE_GALLERY_PICTURE; imageUri - " + imageUri, 5);
                    Utils.sendStatistic(mTracker, "Recognize", "Gallery Image", null, 1);
                    String path = Utils.uriImgToPath(this, imageUri);
                    if (TextUtils.isEmpty(path)) {
                        Toast.makeText(this, R.string.err_processing_photo, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    imageUri = Uri.fromFile(new File(path));
                    Log.d(LOG_TAG, "TAKE_GALLERY_PICTURE; new imageUri - " + imageUri);
                    startRecognition();
                } else
                    onUpdate();
            }
            break;
            case REQUEST_CODE_RECOGNITION_FINISHED: {
                // The fallback service is stopped and its run counted in abycntsucc whether it
                // succeeded or not; launchOldRecogn refuses once that count passes 9.
                RecognitionService.stop(getApplicationContext());
                String sTimeDiff = "time recgn old - " + (Calendar.getInstance().getTimeInMillis() - timeOldRecogn);
                Log.d(LOG_TAG, sTimeDiff, 3);
                String sTag = "Failed";
                Crm.increaseNumbByKey(this, "abycntsucc", 1);
                Utils.showDebugInfo(this, "Time recognize - " + (Calendar.getInstance().getTimeInMillis() - timeOldRecogn));
                if (resultCode == RESULT_OK) {
                    // On success the result text extra is trimmed and handled as XML.
                    String result = data.getStringExtra("com.fenvidex.businesscardreader.abbyy.ocr4.RECOGNITION_RESULT");
                    RecognitionDone(result.trim(), RecognitionResultType.XML);
                    sTag = "Succ";
                } else {
                    _isRecognizing = false;
                    int resultInfo = R.string.toast_cant_recognition;
                    Utils.sendStatistic(mTracker, "Recognize", "Error Partner Recognize", null, 1);
                    Log.d(LOG_TAG, "onActivityResult recgn old - FAIL", 3);
                    if (data != null) {
                        try {
                            // A failure may carry the thrown exception as a serialized extra. When
                            // GlobalVariables.lastAbbyApp differs from the fixed name written
                            // here, the name and id in the stored part_set1 JSON are replaced; a
                            // message containing Unauthorized selects the authorization error
                            // text.
                            if (data.hasExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY")) {
                                String errMsg = ((Exception) data.getSerializableExtra("com.fenvidex.businesscardreader.abbyy.ocr4.THROWABLE_PROXY")).getMessage();
                                if (!GlobalVariables.lastAbbyApp.equalsIgnoreCase("Business Card Reader for XXXXX CRM"))
                                {
                                    try {
                                        String pack = Crm.getPrefsByKey(this, "part_set1");
                                        JSONObject jsonObject = new JSONObject(pack);
                                        jsonObject.put("name", "Business Card Reader for XXXXX CRM");
                                        jsonObject.put("id", "YOUR_APP_ID");
                                        Crm.savePrefsByKey(this, "part_set1", jsonObject.toString());
                                    } catch (Exception ex) {
                                        Log.e(LOG_TAG, "onAct rech sets E: " + ex.getMessage());
                                    }
                                }
                                if (errMsg.contains("Unauthorized")) {
                                    resultInfo = R.string.abbyy_autorization_error;
                                }
                            }

                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Cancel E:" + e.getMessage());
                        }
                    }
                    onUpdate();
                    Toast.makeText(this, getString(resultInfo), Toast.LENGTH_LONG).show();
                }
                // The end event is sent with label Succ or Failed; a tracker failure is only
                // logged.
                try {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Recogn").setAction("End").setLabel(sTag)
                            .setValue(1).build());
                } catch (Exception e) {
                    Log.e(LOG_TAG, "RECOGNITION_FINISHED send analitics error  " + e.getMessage());
                }

                return;
            }
            case START_INTRO_ACTIVITY: {//show from Welcome intro
                // A cancelled intro leaves afterLunchIntro true, so onResume waits instead of
                // asking for an account; any other result clears it.
                afterLunchIntro = false;
                if (resultCode == RESULT_CANCELED) {
                    afterLunchIntro = true;
                }
                Log.d(LOG_TAG, "onActivityResult START_INTRO_ACTIVITY finish", 5);
            }
            break;
            case QR_SCAN: {
                if (resultCode != RESULT_OK)
                    return;
                String content = data.getStringExtra("content");
                String fmt = data.getStringExtra("format");
                Log.d(LOG_TAG, "QR_SCAN;  - " + content, 5);
                // Only QR_CODE results are accepted. The content is treated like an incoming
                // vCard.
                if (!"QR_CODE".equalsIgnoreCase(fmt)) {
                    Toast.makeText(MainBaseActivity.this, R.string.dont_qr_format, Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(content))
                    return;
                // Sets the same state as an incoming vCard intent; ShowEditActivity clears
                // bDataFromVcard again when it opens the editor.
                dataFromVcard = content;
                bDataFromVcard = true;
                bVcardDontDestroyApk = true;

                ShowEditActivity(content, RecognitionResultType.VCARD, false, null);
                Utils.sendStatistic(mTracker, "Recognize", "Success Scan QR", null, 1);

            }
            break;
        }//end switch
    }

    /**
     * A cancelable notice; only OK stores free_qr_scan and starts the scan, so dismissing it shows
     * it again next time.
     */
    public void showDialogAboutFreeQRScan() {
        Log.d(LOG_TAG, "showDialogAboutFreeQRScan");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.dlg_qr_scan_free);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Crm.savePrefsByKey(MainBaseActivity.this, "free_qr_scan", 1);
                startQRScan();
            }
        });

        builder.show();
    }

    /**
     * Listener given to the billing sync: the outcome goes through syncComplet, and a resync
     * request switches the billing type to 1, so runSync afterwards uses socket request 122.
     */
    Billing.GetResultSyncListener getResSync = new Billing.GetResultSyncListener() {

        @Override
        public void isSyncSucc(boolean result) {
            syncComplet(result);
        }

        @Override
        public void needResync() {
            Log.d(LOG_TAG, "needResync ", 5);
            CrmData.setBillingType("1");
        }
    };

    /**
     * The intro is considered only while IntroViewShowed in the Prefs preferences is false;
     * ShowIntroView still skips it when it was already launched in this process or an account
     * exists.
     */
    protected void ShowIntro() {
        Log.d(LOG_TAG, "ShowIntro");
        SharedPreferences preferences = getSharedPreferences("Prefs", MODE_PRIVATE);
        boolean introViewShowed = preferences.getBoolean("IntroViewShowed", false);
        if (!introViewShowed) {
            Log.d(LOG_TAG, "ShowIntroView");
            // This is first launch.
            ShowIntroView();
        }
    }

    /**
     * Initializes the activity and finishes it if the initialization fails.
     *
     * @param savedInstanceState Instance state.
     */
    protected void Init(Bundle savedInstanceState) {
        if (!initialize(savedInstanceState)) {
            Log.d(LOG_TAG, "Failed to initialize activity");
            finish();
        }
    }

    /**
     * Clears the vCard flag so onResume does not reopen the editor, then passes the text, the
     * result type name, the test flag and the image URI as extras.
     */
    protected void ShowEditActivity(String result, RecognitionResultType resultType, boolean fromTestMode, Uri imageUri) {
        bDataFromVcard = false;
        startActivity(new Intent(this, EditBaseCrmActivity.class).putExtra("result", result).putExtra("result_type", resultType.name())
                .putExtra("from_test_mode", fromTestMode).putExtra("image_uri", imageUri));
    }

    /**
     * afterLunchIntro is set before launching so the onResume that follows does not ask for an
     * account while the intro is showing.
     */
    protected void ShowIntroView() {
        // Try show intro activity
        if (introShowed)
            return;
        if (GoogleHelper.isEmailInitial())
            return;

        afterLunchIntro = true;
        introShowed = true;
        Intent introIntent = new Intent(this, IntroActivity.class);
        startActivityForResult(introIntent, START_INTRO_ACTIVITY);
    }

    /**
     * Account selection needs the contacts permission; a grant in onRequestPermissionsResult
     * continues at selAndSaveAccount.
     */
    private void selectAndSaveAccount() {
        Log.d(LOG_TAG, "selectAndSaveAccount " + (googleHelper == null));
        if (!Utils.checkPermission(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE_CONTACT, true)) {
            return;
        }
        selAndSaveAccount();
    }

    /**
     * Exactly one account is used directly unless the offerAddGoogleAcc resource asks for the
     * dialog; zero or several accounts always show the dialog.
     */
    private void selAndSaveAccount() {
        Log.d(LOG_TAG, "selAndSaveAccount " + (googleHelper == null));
        String[] emailList = GoogleHelper.getAllAccounts(this);
        if (getResources().getBoolean(R.bool.offerAddGoogleAcc) || emailList.length != 1) {
            GoogleHelper.dlgSelectGoogleAcc(this, onClickListener);
        } else {
            googleHelper.initialGoogleHelper(emailList[0]);
        }
    }

    /**
     * Handles the account dialog: positive opens the add-account screen, negative finishes,
     * neutral takes the selected account. The offline allowance is reset and the dialog marked
     * closed before any branch.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            Log.d(LOG_TAG, "click dlg select acc " + which);
            GlobalVariables.countAccessWithoutSync = 0;
            GlobalVariables.bGoogleAccSelectShow = false;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Log.d(LOG_TAG, "click add ");
                    GoogleHelper.startAddGoogleAccActivity(MainBaseActivity.this);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Log.d(LOG_TAG, "click cancel ");
                    MainBaseActivity.this.finish();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    Log.d(LOG_TAG, "click select");
                    String sGoogleAcc = GoogleHelper.loadSelectedItemGoogleAccDlg(MainBaseActivity.this);
                    Log.d(LOG_TAG, "sel acc = " + sGoogleAcc);
                    if (TextUtils.isEmpty(sGoogleAcc)) {
                        Log.e(LOG_TAG, "click select acc unkn");
                        MainBaseActivity.this.finish();
                        break;
                    }

                    // The inherited googleHelper may be null here; the singleton is used, and
                    // created if missing, before the selected account is set up and the add-user
                    // request anu is sent.
                    if (googleHelper == null) {
                        Log.d(LOG_TAG, "click googleHelper == null");
                        if (GoogleHelper.getInstance() == null) {
                            Log.d(LOG_TAG, "click getInstance == null");
                            new GoogleHelper(MainBaseActivity.this);
                            googleHelper = GoogleHelper.getInstance();
                            if (googleHelper == null) {
                                Log.e(LOG_TAG, "click select googleHelper = null");
                                MainBaseActivity.this.finish();
                                break;
                            }
                        } else {
                            googleHelper = GoogleHelper.getInstance();
                        }
                    }
                    googleHelper.initialGoogleHelper(sGoogleAcc);
                    selectedEmail = sGoogleAcc;
                    startSocketRequest("anu", "universal_key");
                    break;
            }
        }
    };

    private void damageUri() {
    }

    /**
     * Initializes the activity state.
     *
     * @param savedInstanceState Instance state.
     * @return True if the activity was successfully initialized.
     */
    private boolean initialize(Bundle savedInstanceState) {
        // Restores imageUri saved by onSaveInstanceState so a camera answer after recreation still
        // points at the photo; it returns true in every case.
        if (savedInstanceState != null)
            imageUri = savedInstanceState.getParcelable(KEY_IMAGE_URI);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_IMAGE_URI, imageUri); // a photo being taken or recognised outlives recreation
    }

    private boolean isValidLanguageSet() {
        return true;
    }

    private void socketConnectResult(int requestId, int resultCode, String response, JSONObject data) {
    }

    /**
     * Result formats passed to the editor by name: TEXT from the socket path, XML from the
     * fallback service and test mode, VCARD from vCard intents and QR codes.
     */
    protected enum RecognitionResultType {XML, JSON, TEXT, VCARD}

}
