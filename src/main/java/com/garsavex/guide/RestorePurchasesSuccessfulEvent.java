/*
 * Reports a successful purchase restore as two separate lists: one of restored guide purchases and
 * one of PackageRestoredPurchase records. Both lists are kept by reference exactly as passed in,
 * so their contents, and whether they are null or empty, are up to whoever builds the event.
 */
package com.garsavex.guide;

import java.util.List;

public class RestorePurchasesSuccessfulEvent
{
    private final List<GuideRestoredPurchase> mGuideRestoredPurchases;
    private final List<PackageRestoredPurchase> mPackageRestoredPurchases;

    public RestorePurchasesSuccessfulEvent(final List<GuideRestoredPurchase> guideRestoredPurchases,
                                           final List<PackageRestoredPurchase> packageRestoredPurchases)
    {
        mGuideRestoredPurchases = guideRestoredPurchases;
        mPackageRestoredPurchases = packageRestoredPurchases;
    }

    public List<GuideRestoredPurchase> getGuideRestoredPurchases()
    {
        return mGuideRestoredPurchases;
    }

    public List<PackageRestoredPurchase> getPackageRestoredPurchases()
    {
        return mPackageRestoredPurchases;
    }
}
