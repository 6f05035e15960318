/*
 * Supplies the purchase date of a restored-purchase card model through the ObjectPropertyExtractor
 * interface, reading it from the guide purchase or package purchase that the card wraps.
 */
package com.garsavex.helpers;

import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.RestoredPurchaseCardModel;

import java.util.Date;

public class RestoredPurchaseCardModelDateExtractor implements ObjectPropertyExtractor<RestoredPurchaseCardModel, Date> {

    @Override
    public Date extract(RestoredPurchaseCardModel object) {
        // A null card or any other subtype fails both instanceof checks and yields null, so
        // callers must accept null dates.
        if (object instanceof GuideRestoredPurchaseCardModel) {
            return ((GuideRestoredPurchaseCardModel) object).getGuideRestoredPurchase().getPurchaseDate();
        } else if (object instanceof PackageRestoredPurchaseCardModel) {
            return ((PackageRestoredPurchaseCardModel) object).getPackageRestoredPurchase().getPurchaseDate();
        } else {
            return null;
        }
    }
}
