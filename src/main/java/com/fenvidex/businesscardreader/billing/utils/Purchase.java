package com.fenvidex.businesscardreader.billing.utils;

// SKELETON
public class Purchase {
    public String getSku() { return ""; }
    public String getOrderId() { return ""; }
    public String getOriginalJson() { return ""; }
    public String getSignature() { return ""; }
    public String getDeveloperPayload() { return ""; }
}
