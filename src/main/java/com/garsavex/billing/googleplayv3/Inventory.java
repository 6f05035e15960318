package com.garsavex.billing.googleplayv3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SKU details and purchases known from an inventory query, keyed by SKU.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /**
     * Both lookups return null for a SKU that is not in the map.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        // A new list on each call, so callers may change it; its order follows the HashMap and is
        // not defined.
        return new ArrayList<>(mPurchaseMap.keySet());
    }
}
