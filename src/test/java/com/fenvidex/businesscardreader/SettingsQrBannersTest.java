/*
 * Robolectric tests drive the main screen through its settings menu, QR scan button, banner slot
 * and start-up dialogs, with an account e-mail saved so the screen starts as for a chosen account.
 * Each test builds the activity through main() and checks the newest alert dialog, the started
 * intents and the flag or banner views through small helpers. Tests pause and resume the
 * controller so the activity repeats its resume-time checks. State shared between tests lives in
 * preferences and in static fields of GlobalVariables, MainBaseActivity and Billing, which setUp
 * and tearDown reset. The banner download test serves generated PNG images from a local HTTP
 * server.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fenvidex.businesscardreader.billing.Billing;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/** The main screen's settings, QR scan, banners and dialogs, for a user whose account is chosen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsQrBannersTest {
    /**
     * Application context whose preferences the activity reads, so values saved here before main()
     * steer what the screen shows.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Saving an account e-mail makes every test start as for a user whose account is chosen.
        Crm.savePrefsByKey(app, "google_email", "ann@example.com");
        // Static fields outlive a single test in the same JVM, so they are set back here before
        // each test.
        GlobalVariables.bShowGDPRDlg = false;
        // Restarts the banner rotation, since the banner tests assert which banner appears on each
        // resume.
        GlobalVariables.lastReklamaShowItem = 0;
    }

    @After
    public void tearDown() {
        MainBaseActivity.bDataFromVcard = false;
        // Clears the credit counts set through credits(), so a later test does not see a
        // few-credits state it did not ask for.
        Billing.countsToMinusOne();
    }

    private static ActivityController<MainBaseActivity> main() {
        // setup() runs create, start, resume and visible, so any dialog the activity raises at
        // start-up already exists when the test inspects it.
        return Robolectric.buildActivity(MainBaseActivity.class).setup();
    }

    /** The message of the dialog on screen, null when none is showing. */
    private static String message() {
        // The latest dialog stays reachable after dismissal, so isShowing decides whether one is
        // really on screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs work the click posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void credits(int total, int used) {
        Billing.getBillingPtr().setTotalCount(total);
        Billing.getBillingPtr().setUsedCount(used);
    }

    private static void dismiss() {
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give their class name, while URL and store links have no component and
        // give their data string instead.
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private static int flag(Activity main, int id) {
        ImageButton flag = main.findViewById(id);
        // Gives the drawable resource the flag was built from, or 0 when the flag is hidden.
        return flag.getVisibility() == ImageButton.VISIBLE ? shadowOf(flag.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void settingsLanguageChoiceChangesTheFlags() {
        ActivityController<MainBaseActivity> controller = main();
        MainBaseActivity main = controller.get();
        // The settings menu item should start PreferencesActivity, and started() consumes that
        // intent.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesActivity.class.getName(), started(main));
        assertEquals(R.drawable.english, flag(main, R.id.flag1));
        assertEquals(0, flag(main, R.id.flag2));

        main.findViewById(R.id.flag1).performClick();
        // Builds the preferences screen from the intent the flag click queued; the test expects it
        // to open the language list dialog at once.
        Robolectric.buildActivity(PreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView languages = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Two more entries are ticked before the positive button saves the choice.
        languages.performItemClick(null, 5, 5);
        languages.performItemClick(null, 1, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        // The flags are only reread on resume, so the test pauses and resumes before checking
        // three flags in order.
        controller.pause().resume();
        assertEquals(R.drawable.english, flag(main, R.id.flag1));
        assertEquals(R.drawable.german, flag(main, R.id.flag2));
        assertEquals(R.drawable.russian, flag(main, R.id.flag3));
    }

    /** An NV21 camera frame of the given black and white picture; the camera's preview size is set to it. */
    private static byte[] frame(Camera camera, BitMatrix picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        Camera.Parameters parameters = camera.getParameters();
        // Setting the preview size keeps the size the camera reports in step with the frame built
        // here.
        parameters.setPreviewSize(w, h);
        camera.setParameters(parameters);
        // NV21 holds w*h luma bytes then w*h/2 chroma bytes; a 240 by 240 code gives 57600 + 28800
        // = 86400 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int i = 0; i < frame.length; i++)
            frame[i] = i < w * h && picture.get(i % w, i / w) ? 0 : (byte) 128;
        return frame;
    }

    @Test
    public void qrScanInMultiModeOpensTheVcardAndRejectsOtherFormats() throws Exception {
        // Multi mode selects the branch in which a scanned vCard opens the editor.
        Crm.savePrefsByKey(app, "typecrm", "multicrm");
        ActivityController<MainBaseActivity> controller = main();
        MainBaseActivity main = controller.get();
        main.findViewById(R.id.qrScanBtn).performClick();
        // The first scan shows a notice first; the second scan below expects no dialog at all.
        assertEquals(app.getString(R.string.dlg_qr_scan_free), message());
        press(AlertDialog.BUTTON_POSITIVE);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // A new int array is all zeros, which equals PERMISSION_GRANTED for every permission
        // asked.
        main.onRequestPermissionsResult(3, asked, new int[asked.length]); // all granted
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());

        String vcard = "BEGIN:VCARD\nVERSION:3.0\nN:Lee;Ann\nTEL:+15550100\nEND:VCARD";
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        Camera camera = Camera.open();
        // A blank 200 by 200 matrix holds no code, so the scanner must keep running rather than
        // finish.
        scanner.onPreviewFrame(frame(camera, new BitMatrix(200)), camera);
        assertFalse(scanner.isFinishing());
        // Encodes the vCard as a real 240 by 240 QR code, which the scanner should decode and
        // return as QR_CODE.
        scanner.onPreviewFrame(frame(camera, new QRCodeWriter().encode(vcard, BarcodeFormat.QR_CODE, 240, 240)), camera);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("QR_CODE", result.getStringExtra("format"));
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditBaseCrmActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(vcard, edit.getStringExtra("result"));
        assertEquals("VCARD", edit.getStringExtra("result_type"));
        // After the queue is cleared, a further resume must not open the editor again.
        shadowOf(main).clearNextStartedActivities();
        controller.pause().resume();
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.qrScanBtn).performClick();
        assertNull(message());
        scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // An EAN_13 result is rejected with a toast, and the static vCard flag stays false.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("content", "4006381333931").putExtra("format", "EAN_13"));
        assertEquals(app.getString(R.string.dont_qr_format), ShadowToast.getTextOfLatestToast());
        assertFalse(MainBaseActivity.bDataFromVcard);
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fresh TYPE_INT_RGB image is all black, and only its size matters to the banner checks.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Lists the banners (id, its file id + ".png", its URL https://ads.example/ + id) downloaded from base. */
    private void showBanners(String base, String... ids) {
        StringBuilder json = new StringBuilder();
        for (String id : ids)
            json.append(json.length() > 0 ? "," : "").append(String.format("{\"url\":\"https://ads.example/%s\","
                    + "\"file\":\"%s.png\",\"ver\":1,\"id\":\"%s\",\"download\":\"%s\"}", id, id, id, base));
        // Banners are switched on and the banner list is stored as JSON for the activity to read.
        Crm.savePrefsByKey(app, "reklama_en", true);
        Crm.savePrefsByKey(app, "reklama_file_name", "{\"banners\":[" + json + "]}");
    }

    private static void waitForFile(String name) throws InterruptedException {
        File file = new File(Utils.getReklamaFilePath(name));
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper so download
        // callbacks can run.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(file.exists());
    }

    @Test
    public void bannersAreDownloadedThenShownInTurnAndOpenTheirUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // b1 is 300 by 40 and every other banner 240 by 40; both keep height at most one sixth
            // of width.
            byte[] png = png(exchange.getRequestURI().getPath().endsWith("/b1.png") ? 300 : 240, 40);
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            showBanners("http://localhost:" + server.getAddress().getPort() + "/", "b1", "b2");
            ActivityController<MainBaseActivity> controller = main();
            ImageButton banner = controller.get().findViewById(R.id.advertising);
            assertNull(banner.getDrawable());
            // The test expects no drawable while only b2.png exists, then b2 and b1 on the next
            // two resumes.
            waitForFile("b2.png");
            controller.pause().resume();
            assertNull(banner.getDrawable());
            waitForFile("b1.png");
            controller.pause().resume();
            assertEquals("b2", banner.getTag());
            assertNotNull(banner.getDrawable());
            controller.pause().resume();
            assertEquals("b1", banner.getTag());
            banner.performClick();
            // Clicking the banner opens its listed URL as the intent's data.
            assertEquals("https://ads.example/b1", started(controller.get()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void bannerMustBeNarrowerThanTheScreenAndAtMostOneSixthAsHighAsWide() throws Exception {
        // The shorter side of the display is the width limit a banner must stay under.
        int screen = Math.min(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
        // 300 by 50 is exactly one sixth high and fits, 300 by 51 is too high, and the third is as
        // wide as the screen, not narrower.
        String[][] banners = {{"fits", "300", "50"}, {"tall", "300", "51"}, {"wide", "" + screen, "40"}};
        for (String[] b : banners)
            try (FileOutputStream out = new FileOutputStream(Utils.getReklamaFilePath(b[0] + ".png"))) {
                out.write(png(Integer.parseInt(b[1]), Integer.parseInt(b[2])));
            }
        showBanners("http://localhost:1/", "fits", "tall", "wide");
        ActivityController<MainBaseActivity> controller = main();
        ImageButton banner = controller.get().findViewById(R.id.advertising);
        assertNull(banner.getDrawable());
        assertEquals(View.GONE, banner.getVisibility());
        controller.pause().resume();
        assertNull(banner.getDrawable());
        controller.pause().resume();
        // Only the fitting banner is expected to show, after two resumes.
        assertEquals("fits", banner.getTag());
        assertNotNull(banner.getDrawable());
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Switching the show-banner setting off must hide the banner on the next resume.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.prefs_show_baner_key), false).apply();
        controller.pause().resume();
        assertNull(banner.getDrawable());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void dialogsGdprFewCreditsMinimumVersionAndBitrixReconnect() {
        MainBaseActivity main = main().get();
        assertEquals(app.getString(R.string.gdpr_message), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting stores 2 under gdprey, and 2 skips the dialog on later starts.
        assertEquals(2, Crm.getIntPrefsByKey(app, "gdprey"));
        Crm.savePrefsByKey(app, "gdprey", 0);
        main = main().get();
        // Declining GDPR finishes the activity.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());

        Crm.savePrefsByKey(app, "gdprey", 2);
        // 150 in all with 140 used leaves 10, within the few-credits limits.
        credits(150, 140);
        ActivityController<MainBaseActivity> controller = main();
        assertEquals(app.getString(R.string.dlgOfferBuyCredits), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(BillingActivity.class.getName(), started(controller.get()));
        controller.pause().resume();
        assertNull(message());

        // The value 159 raises the upgrade dialog, whose positive button opens the store page and
        // finishes; the later value 158 does not.
        Crm.savePrefsByKey(app, "minvaldvrs1", 159);
        main = main().get();
        assertEquals(app.getString(R.string.need_upgrade_apk), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.fenvidex.businesscardreader", started(main));
        assertTrue(main.isFinishing());

        Crm.savePrefsByKey(app, "minvaldvrs1", 158);
        Crm.savePrefsByKey(app, "typecrm", "bitrix24");
        // With saved account details for this CRM type, the test expects a reconnect dialog whose
        // positive button clears the stored user name and opens CRM preferences.
        Crm.saveCrmAccountInfo(app, "https://team.bitrix24.example", "ann", "pw", "", "", true);
        main = main().get();
        assertEquals(app.getString(R.string.dlg_bitrix_refresh_connect), message());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(CrmPreferencesActivity.class.getName(), started(main));
        assertEquals("", Crm.getCrmUserName(app));
    }

    /** GDPR: in a GDPR country until accepted, once a process; few credits: over 100 in all, at most 10 left, not corporate. */
    @Test
    public void gdprAndFewCreditsConditions() {
        // 101 in all with 91 used leaves 10, which is just within both limits.
        credits(101, 91);
        RuntimeEnvironment.setQualifiers("de-rDE");
        ActivityController<MainBaseActivity> controller = main();
        assertEquals(app.getString(R.string.gdpr_message), message());
        dismiss();
        controller.pause().resume();
        // Dismissing the GDPR dialog lets the credits offer show on the next resume.
        assertEquals(app.getString(R.string.dlgOfferBuyCredits), message());
        dismiss();

        // Each later check sets this flag to true again before expecting or ruling out the offer.
        Crm.savePrefsByKey(app, "canshowdlgltcr", true);
        GlobalVariables.bShowGDPRDlg = false;
        Crm.savePrefsByKey(app, "gdprey", 2);
        main();
        assertEquals(app.getString(R.string.dlgOfferBuyCredits), message());
        dismiss();

        Crm.savePrefsByKey(app, "canshowdlgltcr", true);
        Crm.savePrefsByKey(app, "gdprey", 0);
        RuntimeEnvironment.setQualifiers("en-rUS");
        // Outside a GDPR country, 11 left is over the limit, and 100 in all is not over 100, so
        // neither shows a dialog.
        credits(101, 90);
        main();
        assertNull(message());
        credits(100, 95);
        main();
        assertNull(message());
        credits(1000, 995);
        // A corporate key suppresses the offer even with only 5 of 1000 left.
        Crm.saveCorporateKey(app, "CORPKEY1");
        main();
        assertNull(message());
    }
}
