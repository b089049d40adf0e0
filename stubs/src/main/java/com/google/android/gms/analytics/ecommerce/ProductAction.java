package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Analytics v4 e-commerce product action. */
public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";
    private final Map<String, String> fields = new HashMap<String, String>();

    public ProductAction(String action) { fields.put("&pa", action); }
    public ProductAction setTransactionId(String id) { fields.put("&ti", id); return this; }
    public ProductAction setTransactionAffiliation(String affiliation) { fields.put("&ta", affiliation); return this; }

    public Map<String, String> build() { return new HashMap<String, String>(fields); }
}
