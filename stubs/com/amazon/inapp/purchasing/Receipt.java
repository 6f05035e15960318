// Stand-in for the Amazon in-app purchasing SDK v1 (not served; amazon-appstore-sdk 3.x is a different API).
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String mSku;

    public Receipt(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
