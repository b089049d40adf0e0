package com.fenvidex.businesscardreader.billing.utils;

// SKELETON
public class SkuDetails {
    public String getSku() { return ""; }
    public String getTitle() { return ""; }
    public String getPriceCurrencyCode() { return ""; }
    public String getDescription() { return ""; }
}
