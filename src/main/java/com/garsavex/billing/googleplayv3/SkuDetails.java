/*
 * Parses a SKU details JSON string in the constructor into fields that cannot change. Invalid JSON
 * throws JSONException, and an absent key yields an empty string, or 0 for the amount.
 */
package com.garsavex.billing.googleplayv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of an in-app product, read from the SKU details JSON of the billing service.
 */
public class SkuDetails {

    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mCurrencyCode;
    private final double mUnformattedPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        final JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        mCurrencyCode = o.optString("price_currency_code");
        // Converts micros to whole units, e.g. 1990000 becomes 1.99. mPrice keeps the formatted
        // string, so only this value is suitable for arithmetic.
        mUnformattedPrice = o.optLong("price_amount_micros") / 1000000d;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public double getUnformattedPrice() {
        return mUnformattedPrice;
    }
}
