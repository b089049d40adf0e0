package com.fenvidex.businesscardreader.billing.utils;

import java.util.HashMap;
import java.util.Map;

/** The purchases owned and the product details known, by SKU. */
public class Inventory {
    /**
     * Package-visible so classes in this package can fill both maps; the getters return null for
     * an unknown SKU.
     */
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
