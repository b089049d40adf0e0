package com.fenvidex.businesscardreader.billing.amazon;

import com.fenvidex.businesscardreader.BillingActivity;

/** Hands the Amazon Appstore's answers (AmazonPurchasingListener) to the billing screen. */
public class AmazonIapManager {
    /**
     * The Appstore's answers arrive on the UI thread, so the callback runs there too.
     */
    public interface AmazonIapManagerCallbackListener {
        void callback(PurchaseResult result, String resultJson);
    }

    /** A purchase's outcome: the Appstore's request status; LEFT_EVENT for any status this SDK does not name. */
    public enum PurchaseResult { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED, LEFT_EVENT }

    private final BillingActivity activity;
    private final AmazonIapManagerCallbackListener listener;

    public AmazonIapManager(BillingActivity activity, AmazonIapManagerCallbackListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Each flag tells the billing screen whether its Appstore request came back SUCCESSFUL.
     */
    void setUserDataReady(boolean ready) {
        activity.setIsAmazonGetUser(ready);
    }

    void setProductDataReady(boolean ready) {
        activity.setIsAmazonProductData(ready);
    }

    void setPurchaseUpdatesReady(boolean ready) {
        activity.setIsAmazonUpdatesResponse(ready);
    }

    /** receiptJson: the purchase's receipt (key "sku"), empty when there is none. */
    void purchaseDone(PurchaseResult result, String receiptJson) {
        listener.callback(result, receiptJson);
    }
}
