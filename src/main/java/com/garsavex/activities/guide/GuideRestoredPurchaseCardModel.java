/*
 * Card model that wraps a GuideRestoredPurchase and exposes it unchanged through its getter.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideRestoredPurchase;

public class GuideRestoredPurchaseCardModel implements RestoredPurchaseCardModel {

    private final GuideRestoredPurchase mGuideRestoredPurchase;

    public GuideRestoredPurchaseCardModel(GuideRestoredPurchase guideRestoredPurchase) {
        mGuideRestoredPurchase = guideRestoredPurchase;
    }

    public GuideRestoredPurchase getGuideRestoredPurchase() {
        return mGuideRestoredPurchase;
    }
}
