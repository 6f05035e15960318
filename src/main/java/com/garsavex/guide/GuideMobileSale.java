/*
 * Immutable record of one guide sale: guide id, location type, language, name, linked user id and
 * email, and the mobile sale id. All of these are set once in the constructor.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;
import com.garsavex.models.LocationType;

public final class GuideMobileSale
{
    private final int mGuideId;
    private final LocationType mLocationType;
    private final Language mLanguage;
    private final String mName;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final long mMobileSaleId;

    /**
     * The parameters put location type before language, which is the reverse of
     * GuideRestoredPurchase's constructor, so positional arguments need matching with care.
     */
    public GuideMobileSale ( int guideId, LocationType locationType, Language language, String name, long linkedUserId,
                             String linkedUserEmail, long mobileSaleId )
    {
        mGuideId = guideId;
        mLocationType = locationType;
        mLanguage = language;
        mName = name;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mMobileSaleId = mobileSaleId;
    }

    public int getGuideId ()
    {
        return mGuideId;
    }

    public Language getLanguage ()
    {
        return mLanguage;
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
}
