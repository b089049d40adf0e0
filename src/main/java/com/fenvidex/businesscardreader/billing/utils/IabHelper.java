/*
 * Wraps Play's IInAppBillingService binder in a sequence of steps. startSetup binds and keeps the
 * service only if in-app billing is supported. queryInventory or its async form reads owned
 * purchases and product details. launchPurchaseFlow opens Play's screen and stores the request
 * code and listener that handleActivityResult later uses. consumeAsync uses up a purchase. The
 * volatile service field is shared between the main thread and worker threads, and service() turns
 * its absence into an IabException with BILLING_UNAVAILABLE. dispose unbinds and clears the state.
 */
package com.fenvidex.businesscardreader.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.fenvidex.businesscardreader.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Play's in-app billing (API 3) for consumable items: binds Play's billing service, reads the
 * owned purchases and product details, runs the purchase flow and consumes purchases. Listeners
 * are called on the UI thread; a helper whose setup failed reports a failure to them. The caller
 * checks the purchases' signatures (Security) itself.
 */
public class IabHelper {
    private static final String LOG_TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * Play's response codes are non-negative, while the helper's own codes are negative, so the
     * two sets do not clash.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    /**
     * Volatile because worker threads read it while the main thread sets it on connect and clears
     * it on disconnect.
     */
    private volatile IInAppBillingService service;
    /**
     * Kept so dispose can unbind. It is null when binding failed or setup never started.
     */
    private ServiceConnection serviceConn;
    /**
     * Request code of the pending purchase. handleActivityResult only accepts a result carrying
     * this code.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /** base64PublicKey: the app's key, which the caller's Security check uses. */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context is used, so the binding is not tied to one activity.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void logDebug(String msg) {
        if (debugLog)
            Log.d(LOG_TAG, msg);
    }

    /** Binds Play's billing service and checks that it sells in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                // Starts as BILLING_UNAVAILABLE, so a null binder reports that code.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (connected != null)
                        response = connected.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // The binder is kept only when in-app items are supported. Otherwise service()
                // keeps throwing BILLING_UNAVAILABLE.
                service = response == BILLING_RESPONSE_RESULT_OK ? connected : null;
                logDebug("setup response " + response);
                listener.onIabSetupFinished(new IabResult(response, "Setup of in-app billing"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then fail through service() until onServiceConnected runs again.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When binding fails, the listener is called at once, on the caller's thread, with
        // BILLING_UNAVAILABLE.
        if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE)) {
            serviceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IInAppBillingService service() throws IabException {
        if (service == null)
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not set up.");
        return service;
    }

    /** The owned in-app purchases and, when asked, the details of those and of moreSkus. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        try {
            Inventory inv = new Inventory();
            String continueToken = null;
            do {
                // Play returns owned items in pages. A non-empty INAPP_CONTINUATION_TOKEN asks for
                // the next page, and the loop ends when none comes back.
                Bundle owned = service().getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                check(owned, "getPurchases");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are parallel by index. A purchase for a sku already
                // seen replaces the earlier one in the map.
                for (int i = 0; i < data.size(); i++) {
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                    inv.purchases.put(purchase.getSku(), purchase);
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));

            // Details are asked for the owned skus plus moreSkus. With nothing to ask about, the
            // details call is skipped.
            ArrayList<String> skus = new ArrayList<String>(inv.purchases.keySet());
            if (moreSkus != null)
                skus.addAll(moreSkus);
            if (querySkuDetails && !skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle details = service().getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
                check(details, "getSkuDetails");
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    SkuDetails sku = new SkuDetails(json);
                    inv.skuDetails.put(sku.getSku(), sku);
                }
            }
            return inv;
        } catch (IabException e) {
            // An IabException keeps its own code. Anything else, such as a missing list or
            // unparsable JSON, becomes IABHELPER_BAD_RESPONSE.
            throw e;
        } catch (Exception e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "queryInventory: " + e.getMessage());
        }
    }

    private static void check(Bundle reply, String call) throws IabException {
        // A reply without RESPONSE_CODE reads as 0, which counts as OK.
        int response = reply.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new IabException(response, call + " failed");
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Runs the blocking binder calls off the main thread and posts the outcome back to it. inv
        // is null when the query failed.
        new Thread(() -> {
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inv = null;
            try {
                inv = queryInventory(true, null);
            } catch (IabException e) {
                result = e.getResult();
            }
            final IabResult finalResult = result;
            final Inventory finalInv = inv;
            uiHandler.post(() -> listener.onQueryInventoryFinished(finalResult, finalInv));
        }).start();
    }

    /** Opens Play's purchase screen for sku; its answer comes through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) {
        try {
            Bundle buyIntent = service().getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            check(buyIntent, "getBuyIntent");
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // Stored only once Play has returned a buy intent. handleActivityResult matches the
            // activity result on them.
            this.requestCode = requestCode;
            purchaseListener = listener;
            logDebug("launchPurchaseFlow " + sku);
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IabException e) {
            listener.onIabPurchaseFinished(e.getResult(), null);
        } catch (Exception e) {
            // The listener is cleared here because this failure can come after it was stored, when
            // starting the purchase screen throws.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "launchPurchaseFlow: " + e.getMessage()), null);
        }
    }

    /** The purchase screen's answer; false when the result is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving with no purchase pending, is left to
        // the caller.
        if (requestCode != this.requestCode || purchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener is called, so each purchase flow is answered once.
        purchaseListener = null;
        // A missing RESPONSE_CODE extra counts as OK. A null data Intent counts as a bad response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Any result code other than RESULT_OK is reported as a user cancel, whatever Play's
        // response code is.
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled"), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK || purchaseData == null || signature == null) {
            // An OK code with missing data or signature is reported as IABHELPER_BAD_RESPONSE, not
            // as success.
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Purchase not completed"), null);
        } else {
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"),
                        new Purchase(purchaseData, signature));
            } catch (Exception e) {
                // An exception here, such as one from parsing purchaseData, is reported as
                // IABHELPER_BAD_RESPONSE with no purchase.
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
            }
        }
        return true;
    }

    /** Consumes the purchase (the credits are used up), so that the item can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(() -> {
            IabResult result;
            try {
                // Play's response code is passed on as is, so the listener must check it for
                // success. The call blocks, hence the worker thread.
                int response = service().consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
                result = new IabResult(response, "Consume of " + purchase.getSku());
            } catch (IabException e) {
                result = e.getResult();
            } catch (Exception e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "consume: " + e.getMessage());
            }
            final IabResult finalResult = result;
            uiHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
        }).start();
    }

    public void dispose() {
        // Unbinds only a connection that bindService accepted. Clearing service and the pending
        // listener makes later calls fail with BILLING_UNAVAILABLE, and handleActivityResult then
        // ignores a late purchase result.
        if (serviceConn != null)
            context.unbindService(serviceConn);
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }
}
