package com.fenvidex.businesscardreader;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    private Application app;
    private File dir;
    private File today;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dir = new File(Log.FULL_STORAGE_PATH);
        today = new File(dir, Log.getDate() + ".log");
        for (File f : dir.isDirectory() ? dir.listFiles() : new File[]{dir}) // a file: see the mail test
            f.delete();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static Set<String> entries(File zip) throws Exception {
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                names.add(e.getName());
        }
        return names;
    }

    /** The user allows what the main screen asks for before its camera, storage among it. */
    private void grantStorage() {
        Crm.savePrefsByKey(app, "google_email", "user@example.com");
        MainBaseActivity main = Robolectric.buildActivity(MainBaseActivity.class).setup().get();
        main.captureImageFromCamera(null);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(WRITE_EXTERNAL_STORAGE));
        shadowOf(app).grantPermissions(asked);
        shadowOf(main).clearNextStartedActivities(); // the intro and the permission dialog
    }

    @Test
    public void logAppendsToDayFileOnlyWithStoragePermission() throws Exception {
        Log.d("T", "before");
        assertFalse(today.exists());
        grantStorage();
        Log.i("T", "first");
        Log.e("T", "second", 1);
        Log.d("T", "filtered", Log.curLogLevel + 1);
        assertTrue(Log.FULL_STORAGE_PATH.endsWith("/BCR/Logs/"));
        String text = read(today);
        assertTrue(text, text.contains("] i:T->first\n") && text.endsWith("] e:T->second\n")
                && !text.contains("filtered"));
    }

    @Test
    public void sendLogsByEmailAttachesArchiveAndAccount() throws Exception {
        grantStorage();
        Crm.savePrefsByKey(app, "google_email", "user@example.com");
        Log.d("T", "hello");
        assertTrue(new File(dir, "1_158_srv_fibrecrm.zip").createNewFile()); // an earlier upload's archive
        Activity activity = Robolectric.setupActivity(Activity.class);
        Log.sendLogsByEmail(activity);
        Log.sendLogsByEmail(activity); // the same day: the archive is replaced
        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            File zip = new File(dir, Log.getDate() + ".zip.doc");
            assertEquals(Uri.parse("file://" + zip), mail.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(
                    "\nAccount for sync credits : user@example.com\nCRM : fibrecrm\n"));
            assertEquals(new HashSet<>(Arrays.asList(today.getName(), "device_info.txt")), entries(zip));
        }
        for (File f : dir.listFiles())
            f.delete();
        assertTrue(dir.delete() && dir.createNewFile()); // no log folder can be made: nothing is sent
        Log.sendLogsByEmail(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resumeUploadsRequestedLogsUnderLogsFolder() throws Exception {
        grantStorage();
        Log.d("T", "hello");
        Crm.savePrefsByKey(app, "log_pref", "srv");
        int before = AmazonUtil.getTransferUtility(app).getTransfersWithType(TransferType.UPLOAD).size();
        Robolectric.buildActivity(MainBaseActivity.class).setup().pause().resume(); // resumed again during the upload
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown); // runs after every upload task the resumes started
        assertTrue(queued.await(30, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals("", Crm.getPrefsByKey(app, "log_pref"));
        List<TransferObserver> uploads = AmazonUtil.getTransferUtility(app).getTransfersWithType(TransferType.UPLOAD);
        assertEquals(before + 1, uploads.size());
        TransferObserver upload = uploads.get(uploads.size() - 1);
        File zip = new File(upload.getAbsoluteFilePath());
        assertEquals(GlobalVariables.bucketName, upload.getBucket());
        assertEquals(Constants.BUCKET_SUB_DIR_LOGS + zip.getName(), upload.getKey());
        assertTrue(zip.getName(), zip.getName().matches("\\d+_158_srv_[^_]*_fibrecrm\\.zip"));
        assertEquals(new HashSet<>(Arrays.asList(today.getName(), "device_info.txt")), entries(zip));
        Map<String, Object> map = new HashMap<>();
        AmazonUtil.fillMap(map, upload, true);
        assertEquals(upload.getId(), map.get("id"));
        assertEquals(zip.getPath(), map.get("fileName"));
        assertEquals("0%", map.get("percentage"));
        assertEquals("0.00 KB/" + AmazonUtil.getBytesString(zip.length()), map.get("bytes"));

        Log.UploadAmazonListener listener = new Log.UploadAmazonListener();
        listener.onProgressChanged(7, 5, 10);
        listener.onStateChanged(7, TransferState.COMPLETED);
        listener.onError(7, new Exception("offline"));
        String text = read(today);
        assertTrue(text.contains("(bytesCurrent) logs: 5 (bytesTotal): 10\n")
                && text.contains("onStateChanged logs COMPLETED\n") && text.contains("upload logs: 7 offline\n"));
    }

    @Test
    public void deviceInfoHoldsDeviceAppBillingAndCrmLines() throws Exception {
        Crm.savePrefsByKey(app, "google_email", "user@example.com");
        Crm.savePrefsByKey(app, "notif_1d", "push-token");
        Log.storageOnSdCardDeviceInfo(app, "");
        String path = Log.storageOnSdCardDeviceInfo(app, null);
        assertEquals(Log.FULL_STORAGE_PATH + "device_info.txt", path);
        String text = read(new File(path));
        Billing billing = Billing.getBillingPtr();
        for (String line : new String[]{"BUILD_VERSION - 1.58", "CRM_TYPE - fibrecrm", "MODEL - " + Build.MODEL,
                "SDK - " + Build.VERSION.SDK_INT, "Billing - 1", "Email - user@example.com", "Crd - -/-/-/-",
                "UsRcgn - " + billing.getUsedCount() + "_" + billing.getTotalCount(), "Notif=push-token", "Leed - false"})
            assertTrue(line, text.contains("\n" + line + "\n"));
        assertEquals(text.indexOf("MODEL"), text.lastIndexOf("MODEL")); // rewritten, not appended
    }

    @Test
    public void clearOldLogsKeepsLogFilesUpToTheAge() throws Exception {
        long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
        assertTrue(dir.mkdirs() || dir.isDirectory());
        String[] names = {"kept.log", "OLD.LOG", "KEPT.LOG", "fresh.zip", "device_info.txt"};
        long[] ages = {3 * day + day / 2, 4 * day + 1000, 0, 0, 0};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            assertTrue(f.createNewFile() && f.setLastModified(now - ages[i]));
        }
        Log.clearOldLogs(3);
        assertEquals(new HashSet<>(Arrays.asList("kept.log", "KEPT.LOG")), new HashSet<>(Arrays.asList(dir.list())));
        assertEquals("log", Log.getFileExt("a.b.log"));
        assertEquals("noext", Log.getFileExt("noext"));
    }

    @Test
    public void addTokenAcceptsOnlyLaterUnexpiredToken() throws Exception {
        Field expiration = AmazonUtil.class.getDeclaredField("expirationTime");
        expiration.setAccessible(true);
        expiration.setLong(null, 0);
        assertFalse(AmazonUtil.expirationToken());
        long later = System.currentTimeMillis() + 3600000;
        assertFalse(AmazonUtil.addToken(app, "expired", System.currentTimeMillis() - 1000));
        assertFalse(AmazonUtil.expirationToken());
        try {
            AmazonUtil.addToken(app, "token", later);
            fail("Cognito is out of reach here");
        } catch (AmazonClientException offline) {
            // the token was taken, but the refresh that follows fails offline
        }
        assertFalse(AmazonUtil.expirationToken());
        try {
            AmazonUtil.addToken(app, "token", later);
            fail("the same token is tried again");
        } catch (AmazonClientException offline) {
            // not rejected: the failed refresh stored no expiry
        }
        expiration.setLong(null, later);
        assertTrue(AmazonUtil.expirationToken());
        assertFalse(AmazonUtil.addToken(app, "same", later));
    }

    @Test
    public void amazonUtilFileAndSizeHelpers() throws Exception {
        assertEquals("0.10 KB", AmazonUtil.getBytesString(100));
        assertEquals("0.59 MB", AmazonUtil.getBytesString(600 * 1024));
        assertEquals("", AmazonUtil.getBytesString(512L << 40));

        File src = new File(app.getCacheDir(), "card.jpg");
        Files.write(src.toPath(), "image".getBytes());
        File copy = AmazonUtil.copyContentUriToFile(app, Uri.fromFile(src));
        assertEquals("image", read(copy));
        assertEquals(app.getDir("SampleImagesDir", 0), copy.getParentFile());
        assertNotEquals(copy, AmazonUtil.copyContentUriToFile(app, Uri.fromFile(src)));
        boolean[] closed = {false};
        Uri content = Uri.parse("content://cards/1");
        shadowOf(app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("card".getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        assertEquals("card", read(AmazonUtil.copyContentUriToFile(app, content)));
        assertTrue(closed[0]);

        grantStorage();
        AmazonUtil.deleteFile(app, "logs/old.zip");
        String text = read(today);
        assertTrue(text.contains("deleteFile - " + GlobalVariables.bucketName + "   logs/old.zip\n")
                && text.contains("AmazonDeleteFile - error"));
    }
}
