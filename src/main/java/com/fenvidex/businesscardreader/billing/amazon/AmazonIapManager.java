package com.fenvidex.businesscardreader.billing.amazon;

import com.fenvidex.businesscardreader.BillingActivity;

// SKELETON: to be written (issue 5)
public class AmazonIapManager {
    public interface AmazonIapManagerCallbackListener { void callback(PurchaseResult result, String resultJson); }

    public enum PurchaseResult { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED, LEFT_EVENT }

    public AmazonIapManager(BillingActivity activity, AmazonIapManagerCallbackListener listener) { }
}
