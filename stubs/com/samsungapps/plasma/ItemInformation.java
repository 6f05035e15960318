// Stand-in for the Samsung Apps in-app purchase SDK "Plasma" (not served).
package com.samsungapps.plasma;

public class ItemInformation {
    private final String mItemId;

    public ItemInformation(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
