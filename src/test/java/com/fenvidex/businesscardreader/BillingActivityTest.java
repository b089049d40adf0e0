package com.fenvidex.businesscardreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.billing.utils.SkuDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import stubs.PlayBillingStandIn;
import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    /**
     * Only the account-switch test registers the second address. Every other test sees EMAIL as
     * the only account.
     */
    static final String EMAIL = "ann@mail.example", OTHER = "bob@mail.example";
    static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"100bizcards\",\"purchaseToken\":\"tok1\",\"developerPayload\":\"1\"}";

    Application app;
    VendorServer server;
    PlayBillingStandIn play;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server choose a free port, which getPort reads back afterwards.
        server = VendorServer.start(0);
        // Stores the local server's host and port under loc_ip0, so the screen's socket requests
        // go to the test server.
        Crm.savePrefsByKey(app, "loc_ip0", "localhost:" + server.getPort());
        addAccount(EMAIL);
        play = new PlayBillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), play);
        // Billing's counts are reached statically. They are reset before each test so that values
        // from a previous test cannot leak in.
        Billing.countsToMinusOne();
        // Initialises the account helper with EMAIL on a bare activity before the billing screen
        // starts. The screen then shows that account and can use its token.
        new GoogleHelper(Robolectric.buildActivity(Activity.class).get()).initialGoogleHelper(EMAIL);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    void addAccount(String email) {
        Account account = new Account(email, "com.google");
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        // The token is stored under the helper's token type as "token-" plus the address. The
        // account-switch test reads it back in that form.
        AccountManager.get(app).setAuthToken(account, GoogleHelper.TOKEN_TYPE, "token-" + email);
    }

    BillingActivity start() throws Exception {
        BillingActivity a = Robolectric.buildActivity(BillingActivity.class).setup().get();
        settle(a);
        return a;
    }

    /** Lets the screen's requests and the helper's threads finish (time passes for its timer). */
    static void settle(BillingActivity a) throws Exception {
        // Each round advances the looper clock 200 ms and sleeps 10 ms of real time for worker
        // threads. A round with a socket request running resets the quiet count to 0. The loop
        // ends after five quiet rounds in a row, or after 500 rounds (100 s of looper time), so a
        // stuck request cannot hang the test.
        for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
            quiet = a.isSocketRequestRunning ? 0 : quiet + 1;
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertToast(String expected) {
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    String str(int id) {
        return app.getString(id);
    }

    /** The screen's own log of how it handled an answer. */
    static boolean logged(String text) {
        // Matches by substring, so one fragment of a longer log message is enough.
        return ShadowLog.getLogsForTag("BusinessCardReader->BillingActivity").stream().anyMatch(log -> log.msg.contains(text));
    }

    static Intent startedMail(Activity a) {
        // The mail actions wrap the actual mail intent in EXTRA_INTENT. This call also removes the
        // started intent from the queue.
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void personalPageShowsServerCreditsAndAccount_corporatePageSwitches() throws Exception {
        BillingActivity a = start();
        // The server holds no credits for EMAIL in this test, so the total reads 0.
        assertEquals("0", text(a, R.id.totalCount));
        assertEquals(EMAIL, text(a, R.id.google_acc));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llCoupon).getVisibility());

        // The corporate tab hides the personal panel and shows the corporate one with its key
        // controls. The personal tab below reverses both.
        click(a, R.id.corpLayout);
        assertEquals(View.GONE, a.findViewById(R.id.llPersonal).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llCorp).getVisibility());
        assertTrue(text(a, R.id.needMorePlans).length() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnKeySeek).getVisibility());

        click(a, R.id.personalLayout);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llPersonal).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llCorp).getVisibility());
    }

    @Test
    public void buyIsUnpaid_ownPurchaseFailsSignatureCheck() throws Exception {
        BillingActivity a = start();
        click(a, R.id.BuyBtn);
        // Buying launches the purchase flow through an IntentSender with RC_REQUEST. The test
        // plays the flow's part itself by calling onActivityResult.
        assertEquals(BillingActivity.RC_REQUEST, shadowOf(a).getLastIntentSenderRequest().requestCode);
        // A cancelled flow adds nothing, leaving the total at 0 and the buy button enabled.
        a.onActivityResult(BillingActivity.RC_REQUEST, Activity.RESULT_CANCELED, null);
        settle(a);
        assertEquals("0", text(a, R.id.totalCount));
        assertTrue(a.findViewById(R.id.BuyBtn).isEnabled());

        play.addPurchase("100bizcards", PURCHASE, "c2lnbmF0dXJl");
        click(a, R.id.BuyBtn);
        a.onActivityResult(BillingActivity.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        settle(a);
        assertToast(str(R.string.fake_purchase_msg));
        assertTrue(logged("purchase signature is not valid"));
        assertEquals("0", text(a, R.id.totalCount));
    }

    @Test
    public void pastTheCheck_boughtAndPupReported() throws Exception {
        BillingActivity a = start();
        server.setCredits(EMAIL, 3, 100);
        // Bought is called directly, without the signature step. With the server holding 3 and 100
        // for EMAIL, the total shown after the purchase is sent is 100 - 3 = 97.
        assertTrue(Billing.getBillingPtr().Bought("100bizcards"));
        a.putPurchaseToSocket(Billing.getBuyCount(), "GPA.1", "100bizcards", "");
        settle(a);
        assertEquals("97", text(a, R.id.totalCount));
    }

    @Test
    public void couponEmptyRefused_couponSentAndRefusedByServer() throws Exception {
        BillingActivity a = start();
        // An empty coupon field is refused locally with a toast. The filled one goes to the
        // server, whose refusal shows the server-error toast.
        a.onCouponActivateClick(null);
        assertToast(str(R.string.coupon) + " " + str(R.string.is_enmpty));
        ((EditText) a.findViewById(R.id.edCoupon)).setText("SPRING25");
        a.onCouponActivateClick(null);
        settle(a);
        assertToast(str(R.string.server_error_activate_coupon));
    }

    @Test
    public void corporateKey_checkedSentRefused_seek_share_deactivate() throws Exception {
        BillingActivity a = start();
        click(a, R.id.corpLayout);
        click(a, R.id.btnKeyChange);
        assertToast(str(R.string.corporate_key) + " " + str(R.string.is_enmpty));
        EditText key = a.findViewById(R.id.key);
        key.setText("ab-12 Z");
        click(a, R.id.btnKeyChange);
        // Each rejected character is listed in the toast in order: for "ab-12 Z" that is a, b, the
        // dash and the space. Digits and the uppercase Z pass.
        assertToast(str(R.string.invalid_chars_in_key) + ": ab- ");
        key.setText("AB12Z");
        click(a, R.id.btnKeyChange);
        settle(a);
        assertToast("Key not found");
        // A key the server refused is not stored, so the user is still not corporate.
        assertFalse(Crm.isCorporateUser(a));

        click(a, R.id.btnKeySeek);
        settle(a);
        assertToast("No key for this account");

        // Once a key is saved, the share action mails it. The change button then clears both the
        // stored key and the field.
        Crm.saveCorporateKey(a, "KEY42");
        click(a, R.id.btnKeyShare);
        assertTrue(startedMail(a).getStringExtra(Intent.EXTRA_TEXT).contains("KEY42"));
        click(a, R.id.btnKeyChange);
        assertEquals("", Crm.getCorporateKey(a));
        assertEquals("", key.getText().toString());
    }

    @Test
    public void changeAccount_switchesResetsCountsSendsAnu() throws Exception {
        // Both accounts exist before the screen starts, so the chooser lists them, EMAIL first.
        // Item 1 selects OTHER, and the neutral button confirms the choice.
        addAccount(OTHER);
        server.setCredits(OTHER, 2, 9);
        BillingActivity a = start();
        a.onChangeAccClick(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OTHER, text(a, R.id.google_acc));
        assertEquals("token-" + OTHER, GoogleHelper.getInstance().getTokenMail());
        settle(a);
        // After the switch the screen sends the new-user request, whose reply is logged with
        // billing=1. The counts synced after it give 9 - 2 = 7.
        assertTrue(logged("ADD_NEW_USER result - billing=1"));
        assertEquals("7", text(a, R.id.totalCount)); // the new account's credits, synced after "anu"
    }

    @Test
    public void amazonBuild_responsesReachManagerAndCallback() throws Exception {
        // The installer is set to the Amazon Appstore before the application's onCreate runs, so
        // the app starts on the Amazon purchasing path.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        app.onCreate(); // installed from the Amazon Appstore, the app starts
        BillingActivity a = start();
        // listener holds the PurchasingListener that the test feeds SDK responses to by hand.
        PurchasingListener listener = com.amazon.device.iap.internal.d.e().a();
        click(a, R.id.BuyBtn);
        // Buying is refused with a toast until the user and product data have arrived.
        assertToast(str(R.string.toast_amazon_purchase_unavialable));
        UserData user = new UserDataBuilder().setUserId("u1").setMarketplace("US").build();

        listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL)
                .setUserData(user).build());
        listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(new HashMap<>()).setUnavailableSkus(new HashSet<>()).build());
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
                .setReceipts(new ArrayList<>()).build());
        // After successful user, product and purchase-update responses, buying is accepted and the
        // button stays disabled until a purchase response arrives.
        click(a, R.id.BuyBtn);
        assertFalse(a.findViewById(R.id.BuyBtn).isEnabled());

        listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU).build());
        // The status name is shown with underscores turned into spaces, so INVALID_SKU reads
        // "INVALID SKU". A failed purchase re-enables the button.
        assertToast(String.format(str(R.string.toast_amazon_purchase_unsuccessful), "INVALID SKU"));
        assertTrue(a.findViewById(R.id.BuyBtn).isEnabled());

        listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                .setUserData(user).setReceipt(new ReceiptBuilder().setReceiptId("r1").setSku("200bizcards").setProductType(ProductType.CONSUMABLE)
                        .setPurchaseDate(new Date()).build()).build());
        // A successful receipt for 200bizcards sets the buy count to 200.
        assertEquals(200, Billing.getBuyCount());
    }

    @Test
    public void contactMailAndCorporateLicenceLinkOpen() throws Exception {
        BillingActivity a = start();
        a.onContactEmailClick(null);
        assertEquals(str(R.string.about_contact_email), startedMail(a).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        a.onMagneticOneCorpLicUrlClick(null);
        assertEquals("https://www.vendor.example/corporate-license", shadowOf(a).getNextStartedActivity().getDataString());
    }

    void reply(BillingActivity a, String code, int result, String resp) throws Exception {
        // Fakes the result broadcast of the socket manager. req_id copies the manager's active id,
        // or 0 when there is no manager, so the reply matches the current request. req_code
        // selects how req_resp is parsed.
        a.sendBroadcast(new Intent(OCRServerManager.ACTION_RESULT).setPackage(a.getPackageName())
                .putExtra("req_id", a.oCRServerManager == null ? 0 : a.oCRServerManager.getActiveRecognId())
                .putExtra("req_code", code).putExtra("req_code_result", result).putExtra("req_resp", resp));
        settle(a);
    }

    @Test
    public void socketRepliesParsedPerRequestCode() throws Exception {
        BillingActivity a = start();
        // With the server stopped, the key request cannot connect and the screen shows a
        // temporary-failure toast.
        server.stop();
        a.getCorpKey(EMAIL, 1000, "GPA.2", "1000bcorp");
        settle(a);
        assertToast(str(R.string.toast_get_key_temporary_fail));

        click(a, R.id.corpLayout);
        ((EditText) a.findViewById(R.id.key)).setText("AB12Z");
        // The reply is a set of key=value lines. For code 122 the key typed in the field is saved
        // and accepted, and used, total, used_all and expire fill the corporate counters.
        reply(a, "122", -1, "key=12\nused=4\ntotal=50\nowner=true\nused_all=9\nexpire=2030-01-31\nbilling=1");
        assertEquals("AB12Z", Crm.getCorporateKey(a));
        assertToast(str(R.string.corp_key_accepted));
        assertEquals("4", text(a, R.id.usedCount));
        assertEquals("50", text(a, R.id.totalCorpCount));
        assertEquals("9", text(a, R.id.usedAllCount));
        assertEquals("2030-01-31", text(a, R.id.expireCorpKey));

        // A gck reply saves the returned key and sets the per-account flag for a done corporate
        // purchase to 1.
        reply(a, "gck", -1, "key=NEWKEY7\ntotal=1000");
        assertEquals("NEWKEY7", Crm.getCorporateKey(a));
        assertEquals(1, Crm.getIntPrefsByKey(a, "recognizeCorpBuyDone" + EMAIL));
        // An sck reply puts the found key into the key field.
        reply(a, "sck", -1, "key=SEEK9");
        assertEquals("SEEK9", text(a, R.id.key));

        // A usc reply with a coupon accepts it and stores total 30 and used 2 in Billing.
        reply(a, "usc", -1, "cupon=5\nused=2\ntotal=30\nbilling=1");
        assertToast(str(R.string.cupon_accepted));
        assertEquals(30, Billing.getBillingPtr().getTotalCount());
        assertEquals(2, Billing.getBillingPtr().getUsedCount());

        // A usc reply with billing=0 sets the billing type to "0" and shows the server-error
        // toast.
        reply(a, "usc", -1, "billing=0");
        assertEquals("0", CrmData.getBillingType());
        assertToast(str(R.string.server_error_activate_coupon));
    }

    static double price(BillingActivity a, String sku, String currency) throws Exception {
        // The price depends only on productId and price_currency_code. The single quotes and
        // unquoted keys are accepted by org.json's parser.
        Billing.skuDetails = new SkuDetails("{productId:'" + sku + "', price_currency_code:'" + currency + "'}");
        Method m = BillingActivity.class.getDeclaredMethod("getPricePurchaseFromNameProduct");
        m.setAccessible(true);
        return (Double) m.invoke(a);
    }

    static boolean skuAccepted(BillingActivity a, String description) throws Exception {
        Method m = BillingActivity.class.getDeclaredMethod("analizSku", SkuDetails.class);
        m.setAccessible(true);
        try {
            // A null description passes a null SkuDetails. A rejection reaches the test as an
            // InvocationTargetException that wraps what analizSku threw.
            m.invoke(a, description == null ? null : new SkuDetails(new org.json.JSONObject().put("description", description).toString()));
            return true;
        } catch (InvocationTargetException e) {
            return false;
        }
    }

    @Test
    public void priceFromProductName_andSkuDescriptionCheck() throws Exception {
        BillingActivity a = Robolectric.buildActivity(BillingActivity.class).get();
        // The price depends on both SKU and currency: 100bizcards in USD gives 15 and 1000bizcards
        // in INR gives 50. An unlisted SKU, a name without a count, or an empty currency gives 0.
        assertEquals(15.0, price(a, "100bizcards", "USD"), 0.001);
        assertEquals(50.0, price(a, "1000bizcards", "INR"), 0.001);
        assertEquals(0.0, price(a, "300bizcards", "USD"), 0.001);
        assertEquals(0.0, price(a, "bizcards", "USD"), 0.001);
        assertEquals(0.0, price(a, "100bizcards", ""), 0.001);

        // Descriptions that mention business cards with a number are accepted. Unrelated, empty or
        // null descriptions make analizSku throw.
        assertTrue(skuAccepted(a, "100 recognitions of business cards. Doesn't expire."));
        assertTrue(skuAccepted(a, "Up to 1000 business cards per year."));
        assertFalse(skuAccepted(a, "Gold coins"));
        assertFalse(skuAccepted(a, ""));
        assertFalse(skuAccepted(a, null));
    }
}
