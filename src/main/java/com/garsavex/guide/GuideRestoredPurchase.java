/*
 * Immutable record of a restored guide purchase. It holds guide id, language, location type, name,
 * linked user id and email, and mobile sale id, plus the purchase date.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;
import com.garsavex.models.LocationType;

import java.util.Date;

public class GuideRestoredPurchase
{
    private final int mGuideId;
    private final Language mLanguage;
    private final LocationType mLocationType;
    private final String mName;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final long mMobileSaleId;
    private final Date mPurchaseDate;

    /**
     * Here language comes before location type, the opposite order to GuideMobileSale's
     * constructor.
     */
    public GuideRestoredPurchase ( int guideId, Language language, LocationType locationType, String name,
                                   long linkedUserId, String linkedUserEmail, long mobileSaleId, Date purchaseDate )
    {
        mGuideId = guideId;
        mLanguage = language;
        mLocationType = locationType;
        mName = name;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mMobileSaleId = mobileSaleId;
        mPurchaseDate = purchaseDate;
    }

    public int getGuideId ()
    {
        return mGuideId;
    }

    public LocationType getLocationType ()
    {
        return mLocationType;
    }

    public String getName ()
    {
        return mName;
    }

    public long getLinkedUserId ()
    {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail ()
    {
        return mLinkedUserEmail;
    }

    public long getMobileSaleId ()
    {
        return mMobileSaleId;
    }

    public Date getPurchaseDate ()
    {
        // This returns the Date instance that was given to the constructor. Date is mutable, so
        // changing that instance changes what this record reports.
        return mPurchaseDate;
    }
}
