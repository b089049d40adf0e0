/*
 * Parses one purchase JSON string in the constructor and keeps both the raw text and the
 * signature, so that the exact signed text can later be checked against the signature while the
 * getters serve the parsed fields. Any absent key reads as an empty string because optString is
 * used. Text that is not a JSON object makes the constructor throw JSONException.
 */
package com.fenvidex.businesscardreader.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Play reports it: its JSON and the signature over that JSON. */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String orderId;
    private final String developerPayload;
    final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        originalJson = jsonPurchaseInfo;
        this.signature = signature;
        sku = o.optString("productId");
        orderId = o.optString("orderId");
        developerPayload = o.optString("developerPayload");
        // The token is taken from "token" and, when that key is absent, from "purchaseToken". With
        // neither key present it is the empty string.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
