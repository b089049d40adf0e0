package com.fenvidex.businesscardreader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;
import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.CloudOcrServer;
import stubs.VendorServer;

/** The main screen's jobs through MainBaseActivity, against the vendor and cloud OCR stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainScreenTest.PendingResultShadow.class)
public class MainScreenTest {
    private static final String EMAIL = "card.user@example.com";
    private static VendorServer vendor;
    private Application app;
    private MainBaseActivity main;
    private ActivityController<MainBaseActivity> mainController;

    @BeforeClass
    public static void startVendor() throws Exception {
        vendor = VendorServer.start(0);
    }

    @AfterClass
    public static void stopVendor() throws Exception {
        vendor.stop();
    }

    /** The host's part of Activity.createPendingResult, which Robolectric leaves out: what is sent reaches onActivityResult. */
    @Implements(Activity.class)
    public static class PendingResultShadow extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            String action = "pending-result-" + requestCode;
            ContextCompat.registerReceiver(activity, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent result) {
                    ((MainBaseActivity) activity).onActivityResult(requestCode, getResultCode(), result);
                }
            }, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
            return PendingIntent.getBroadcast(activity, requestCode, new Intent(data).setAction(action)
                    .setPackage(activity.getPackageName()), flags | PendingIntent.FLAG_MUTABLE);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's statics outlive a test: a fresh process's values
        MainBaseActivity.introShowed = false;
        MainBaseActivity.bDataFromVcard = false;
        GlobalVariables.lastTimeSyncSucc = 0;
        GlobalVariables.bGoogleAccSelectShow = false;
        Billing.countsToMinusOne();
        new GoogleHelper(Robolectric.buildActivity(Activity.class).get());
        Field roots = FileProvider.class.getDeclaredField("sCache"); // per process, but each test has its own files
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        setServers("localhost:" + vendor.getPort());
        vendor.setCredits(EMAIL, 0, 10);
    }

    @Test
    public void firstStartShowsIntroOnceThenAccountChooser() throws Exception {
        AccountManager.get(app).addAccountExplicitly(new Account(EMAIL, "com.google"), null, null);
        AccountManager.get(app).addAccountExplicitly(new Account("other@example.com", "com.google"), null, null);
        ActivityController<MainBaseActivity> controller = Robolectric.buildActivity(MainBaseActivity.class).setup();
        main = controller.get();
        Intent intro = shadowOf(main).getNextStartedActivityForResult().intent;
        IntroActivity introScreen = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        introScreen.findViewById(R.id.introStartBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(introScreen).getResultCode());
        controller.pause().stop();
        shadowOf(main).receiveResult(intro, Activity.RESULT_OK, null);
        controller.restart().resume();
        allow(2);
        chooser().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());

        MainBaseActivity.introShowed = false; // the app starts again
        controller = Robolectric.buildActivity(MainBaseActivity.class).setup();
        AlertDialog turned = chooser();
        main = controller.recreate().get(); // the phone is turned while the chooser shows
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog chooser = chooser();
        assertNotSame(turned, chooser);
        ListView list = chooser.getListView();
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(0);
        chooser.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "anu".equals(i.getStringExtra("req_code"))
                && i.getIntExtra("req_code_result", 0) == Activity.RESULT_OK));
        assertEquals(EMAIL, GoogleHelper.getEmailAccount());
    }

    @Test
    public void captureSyncsCreditsAndSetsOfflineAllowance() {
        int[][] cases = {{0, 0, 0}, {3, 10, 3}, {0, 12, 5}, {8, 10, 0}}; // used, total, allowance
        for (int[] c : cases) {
            vendor.setCredits(EMAIL, c[0], c[1]);
            GlobalVariables.lastTimeSyncSucc = 0;
            Billing.countsToMinusOne();
            start(null);
            Intent camera = capture(true);
            assertEquals(c[2], GlobalVariables.countAccessWithoutSync);
            if (c[1] == 0) {
                assertNull(camera);
                assertEquals(app.getString(R.string.no_credits), ShadowToast.getTextOfLatestToast());
            } else
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        }
    }

    @Test
    public void cameraPhotoIsRecognisedAndOpensEditScreen() throws Exception {
        start(null);
        Intent camera = capture(true);
        assertEquals("com.fenvidex.businesscardreader.fibrecrm.provider", photoUri(camera).getAuthority());
        setServers("localhost:" + closedPort(), "localhost:" + vendor.getPort());
        main = mainController.recreate().get(); // the phone is turned in the camera app
        takePhoto(camera);
        assertEquals(View.VISIBLE, main.findViewById(R.id.waitProgressBar).getVisibility());
        Intent edit = waitStarted();
        assertEquals(EditBaseCrmActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("TEXT", edit.getStringExtra("result_type"));
        assertTrue(edit.getStringExtra("result"), edit.getStringExtra("result").contains("Smith"));
    }

    @Test
    public void galleryPictureIsRecognisedButTinyFileRefused() throws Exception {
        start(null);
        Intent pick = capture(false);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file("tiny.png", png(8, 8, new String[0]))));
        assertEquals(app.getString(R.string.toast_cant_recognition), ShadowToast.getTextOfLatestToast());
        Uri card = file("card.png", cardPng());
        shadowOf(main).receiveResult(capture(false), Activity.RESULT_OK, new Intent().setData(card));
        Intent edit = waitStarted();
        assertTrue(edit.getStringExtra("result").contains("Smith"));
        assertEquals(1, Crm.getIntPrefsByKey(app, "last_type_scan"));
    }

    @Test
    public void fallbackServiceRecognisesWhenNoServerAnswers() throws Exception {
        CloudOcrServer cloud = new CloudOcrServer().start(0);
        try {
            start(null);
            for (String pwd : new String[]{"bcr-reader-pwd", "wrong"}) {
                Intent camera = capture(true);
                Crm.savePrefsByKey(app, "part_set1", String.format("{\"name\":\"Business Card Reader\",\"id\":\"bcr-reader\","
                        + "\"pwd\":\"%s\",\"url\":\"http://localhost:%d/\"}", pwd, cloud.getPort()));
                setServers("localhost:" + closedPort());
                takePhoto(camera);
                Intent[] service = new Intent[1];
                waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null);
                Robolectric.buildService(RecognitionService.class, service[0]).create().startCommand(0, 1);
                if (pwd.equals("wrong")) {
                    waitFor(() -> app.getString(R.string.abbyy_autorization_error).equals(ShadowToast.getTextOfLatestToast()));
                    break;
                }
                Intent edit = waitStarted();
                assertEquals("XML", edit.getStringExtra("result_type"));
                assertTrue(edit.getStringExtra("result"), edit.getStringExtra("result").matches("(?s)<\\?xml .*<field type=\"Name\"><value>[^<]*Smith.*"));
            }
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void cancelStopsRecognitionInProgress() throws Exception {
        start(null);
        Intent camera = capture(true);
        takePhoto(camera); // the only server is recognising
        main.cancelClick(null);
        waitFor(() -> main.findViewById(R.id.waitProgressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.takePhotoButton).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void vcardIntentOpensEditScreen() {
        String vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:John Smith\nEND:VCARD";
        start(new Intent(Intent.ACTION_SEND).setType("vcard_send").putExtra("vcard_send", vcard));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("VCARD", edit.getStringExtra("result_type"));
        assertEquals(vcard, edit.getStringExtra("result"));
        ActivityController<EditBaseCrmActivity> editor = Robolectric.buildActivity(EditBaseCrmActivity.class, edit).setup();
        editor.get().finish();
        editor.destroy();
        mainController.pause().resume(); // done with the sender's card: the app closes, no second editor
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void otherRequestsRepliesIgnoredAndReply013SyncsAgain() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(20000);
            setServers("localhost:" + server.getLocalPort());
            start(null);
            main.captureImageFromCamera(null);
            allow(1);
            Socket sync = server.accept();
            int toasts = ShadowToast.shownToastCount();
            app.sendBroadcast(new Intent(OCRServerManager.ACTION_RESULT).setPackage(app.getPackageName()).putExtra("req_id", -7)
                    .putExtra("req_code", "122").putExtra("req_resp", "forged").putExtra("req_code_result", 1));
            shadowOf(getMainLooper()).idle();
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals("122", answer(sync, 1, "013"));
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(app.getString(R.string.sync_in_progress), ShadowToast.getTextOfLatestToast());
            assertEquals("122", answer(server.accept(), 0, ""));
        }
    }

    private void start(Intent intent) {
        GoogleHelper.getInstance().initialGoogleHelper(EMAIL);
        mainController = Robolectric.buildActivity(MainBaseActivity.class, intent).setup();
        main = mainController.get();
    }

    private void setServers(String... servers) {
        for (int i = 0; i < 3; i++)
            Crm.savePrefsByKey(app, "loc_ip" + i, i < servers.length ? servers[i] : "");
    }

    /** Answers the pending permission dialog with "allow". */
    private void allow(int requestCode) {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission dialog
        main.onRequestPermissionsResult(requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    /** Taps a capture button (allowing the permissions when asked) and returns what the synced credits let it open. */
    private Intent capture(boolean camera) {
        boolean ask = app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
        if (camera)
            main.captureImageFromCamera(null);
        else
            main.captureImageFromGallery(null);
        if (ask)
            allow(1);
        waitFor(() -> Billing.getBillingPtr().getTotalCount() >= 0);
        return shadowOf(main).getNextStartedActivity();
    }

    private AlertDialog chooser() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Uri photoUri(Intent camera) {
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    /** The camera app writes the card photo to the file its URI shares (file_paths: bcr = external files) and returns. */
    private void takePhoto(Intent camera) throws Exception {
        Files.write(new File(app.getExternalFilesDir(null), photoUri(camera).getPath().substring(5)).toPath(), cardPng());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private Intent waitStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 60000; ; ) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertFalse("timed out", System.currentTimeMillis() > end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Reads one request in OCRServerManager's wire format, answers it and returns its code. */
    private static String answer(Socket socket, int code, String response) throws Exception {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String request = in.readUTF();
            in.readUTF();
            in.readUTF();
            in.skipNBytes(in.readInt());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(code);
            out.writeUTF(response);
            out.flush();
            return request;
        }
    }

    private Uri file(String name, byte[] bytes) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private static byte[] cardPng() {
        return png(900, 420, new String[]{"John Smith", "Sales Manager", "Acme Inc", "Phone +1 555 123 4567", "john@acme.com"});
    }

    private static byte[] png(int width, int height, String[] lines) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i], 40, 70 + i * 75, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
