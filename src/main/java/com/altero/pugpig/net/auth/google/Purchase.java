/*
 * Keeps the exact JSON text the store sent beside its parsed form, because the signature covers
 * that text; the getters read from the parsed form.
 */
package com.altero.pugpig.net.auth.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    /**
     * Throws JSONException when the text is not a JSON object, so no Purchase exists for
     * unreadable data.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        // A missing field reads as an empty string, not null.
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
