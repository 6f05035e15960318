/*
 * Wraps one restored package purchase as a restored-purchase card model, holding it unchanged for
 * retrieval through its getter.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.PackageRestoredPurchase;

/**
 * Restored package model
 */
public class PackageRestoredPurchaseCardModel implements RestoredPurchaseCardModel {

    private final PackageRestoredPurchase mPackageRestoredPurchase;

    public PackageRestoredPurchaseCardModel(PackageRestoredPurchase packageRestoredPurchase) {
        mPackageRestoredPurchase = packageRestoredPurchase;
    }

    public PackageRestoredPurchase getPackageRestoredPurchase() {
        return mPackageRestoredPurchase;
    }
}
