/*
 * Turns Amazon Appstore IAP callbacks into AmazonIapManager calls. The three data responses become
 * ready flags, and a purchase response becomes a PurchaseResult plus its receipt JSON.
 * isSuccessful logs each data response and compares its status by name, so one helper serves the
 * different status enums.
 */
package com.fenvidex.businesscardreader.billing.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.fenvidex.businesscardreader.Log;

/** The Amazon Appstore's answers (on the UI thread), passed to the AmazonIapManager. */
public class AmazonPurchasingListener implements PurchasingListener {
    private static final String LOG_TAG = "AmazonPurchasingListener";

    private final AmazonIapManager manager;

    public AmazonPurchasingListener(AmazonIapManager manager) {
        this.manager = manager;
    }

    /**
     * Compared by name because each response type has its own status enum.
     */
    private static boolean isSuccessful(String response, Enum<?> status) {
        Log.d(LOG_TAG, response + " " + status, 3);
        return "SUCCESSFUL".equals(status.name());
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        manager.setUserDataReady(isSuccessful("onUserDataResponse", response.getRequestStatus()));
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        manager.setProductDataReady(isSuccessful("onProductDataResponse", response.getRequestStatus()));
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        manager.setPurchaseUpdatesReady(isSuccessful("onPurchaseUpdatesResponse", response.getRequestStatus()));
    }

    /** The receipt goes on to the screen, which grants the credits; a successful purchase is then fulfilled. */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Log.d(LOG_TAG, "onPurchaseResponse " + response.getRequestStatus(), 3);
        AmazonIapManager.PurchaseResult result;
        try {
            // Statuses map to PurchaseResult by identical name. valueOf throws for a name
            // PurchaseResult lacks, and that case becomes LEFT_EVENT.
            result = AmazonIapManager.PurchaseResult.valueOf(response.getRequestStatus().name());
        } catch (IllegalArgumentException e) {
            result = AmazonIapManager.PurchaseResult.LEFT_EVENT;
        }
        Receipt receipt = response.getReceipt();
        // The manager is told before fulfillment is reported, so the screen handles the receipt
        // first.
        manager.purchaseDone(result, receipt == null ? "" : receipt.toJSON().toString());
        if (result == AmazonIapManager.PurchaseResult.SUCCESSFUL)
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
    }
}
