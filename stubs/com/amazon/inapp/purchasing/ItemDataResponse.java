// Stand-in for the Amazon in-app purchasing SDK v1 (not served; amazon-appstore-sdk 3.x is a different API).
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
    private final Map<String, Item> mItemData;

    public ItemDataResponse(Map<String, Item> itemData) {
        mItemData = itemData;
    }

    public Map<String, Item> getItemData() {
        return mItemData;
    }
}
