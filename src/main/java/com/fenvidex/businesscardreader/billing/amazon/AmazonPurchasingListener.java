package com.fenvidex.businesscardreader.billing.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

// SKELETON: to be written (issue 5)
public class AmazonPurchasingListener implements PurchasingListener {
    public AmazonPurchasingListener(AmazonIapManager manager) { }
    public void onUserDataResponse(UserDataResponse response) { }
    public void onProductDataResponse(ProductDataResponse response) { }
    public void onPurchaseResponse(PurchaseResponse response) { }
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) { }
}
