/*
 * Parses one product JSON entry in the constructor and exposes four of its fields through getters.
 * Any absent key reads as an empty string because optString is used. Text that is not a JSON
 * object makes the constructor throw JSONException, so no half-built instance exists.
 */
package com.fenvidex.businesscardreader.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as Play describes it (one JSON entry of getSkuDetails). */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String description;
    private final String priceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        title = o.optString("title");
        description = o.optString("description");
        priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
