/*
 * Parses a purchase JSON string once, in the constructor, into fields that cannot change.
 * Malformed JSON throws JSONException, while a missing key becomes an empty string or 0 through
 * the opt accessors.
 */
package com.garsavex.billing.googleplayv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data JSON of the billing service.
 */
public class Purchase {

    private final String mSku;
    private final String mOrderId;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        final JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mOrderId = o.optString("orderId");
        // A missing or non-numeric purchaseTime gives 0.
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        // Reads "token" first and falls back to "purchaseToken"; if neither key is present, the
        // token is the empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku + " (order " + mOrderId + ")";
    }
}
