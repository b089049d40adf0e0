package com.fenvidex.businesscardreader.billing.utils;

// SKELETON
public class Inventory {
    public Purchase getPurchase(String sku) { return null; }
    public SkuDetails getSkuDetails(String sku) { return null; }
}
