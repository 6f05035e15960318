// Stand-in for the Samsung Apps in-app purchase SDK "Plasma" (not served).
package com.samsungapps.plasma;

public class PurchasedItemInformation {
    private final String mItemId;

    public PurchasedItemInformation(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
