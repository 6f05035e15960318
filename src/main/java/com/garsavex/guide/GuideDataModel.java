/*
 * Serializable, immutable description of one guide as held for a user: ids, language, location and
 * product types, name, linked user, value and deleted flags, four last-download dates and an
 * optional TransientGuide. Download state comes from the guide date alone, access and acquisition
 * come from the linked user id, and identity comes from the guide id plus the linked user id. The
 * name and keywords serve as the two filter strings for FilterHelper.
 */
package com.garsavex.guide;

import com.garsavex.database.GuideProductType;
import com.garsavex.helpers.FilterHelper;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.TransientGuide;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class GuideDataModel implements Serializable, FilterHelper.Filterable
{
    private final int mGuideId;
    private final Language mLanguage;
    private final LocationType mLocationType;
    private final GuideProductType mProductType;
    private final String mName;
    private final long mLinkedUserId;
    private final boolean mIsValue;
    private final boolean mIsDeleted;
    private final Date mLastDownloadedGuide;
    private final Date mLastDownloadedFacilities;
    private final Date mLastDownloadedStreetIndex;
    private final Date mLastDownloadedPhotos;
    /**
     * This holds the list that was passed in rather than a copy, and the getter returns that same
     * list.
     */
    private final List<String> mLinkedUserEmails;
    /**
     * This may be null; getSecondaryFilterString checks for null before reading the keywords.
     */
    private final TransientGuide mTransientGuide;

    public GuideDataModel ( int guideId, Language language, LocationType locationType, GuideProductType productType,
                            String name, long linkedUserId, boolean isValue, boolean isDeleted, Date lastDownloadedGuide,
                            Date lastDownloadedFacilities, Date lastDownloadedStreetIndex, Date lastDownloadedPhotos,
                            List<String> linkedUserEmails, TransientGuide transientGuide )
    {
        mGuideId = guideId;
        mLanguage = language;
        mLocationType = locationType;
        mProductType = productType;
        mName = name;
        mLinkedUserId = linkedUserId;
        mIsValue = isValue;
        mIsDeleted = isDeleted;
        mLastDownloadedGuide = lastDownloadedGuide;
        mLastDownloadedFacilities = lastDownloadedFacilities;
        mLastDownloadedStreetIndex = lastDownloadedStreetIndex;
        mLastDownloadedPhotos = lastDownloadedPhotos;
        mLinkedUserEmails = linkedUserEmails;
        mTransientGuide = transientGuide;
    }

    @Override
    public String toString ()
    {
        return "GuideDataModel{" +
                "mGuideId=" + mGuideId +
                ", mLanguage=" + mLanguage +
                ", mLocationType=" + mLocationType +
                ", mProductType=" + mProductType +
                ", mName='" + mName + '\'' +
                ", mLinkedUserId=" + mLinkedUserId +
                ", mIsValue=" + mIsValue +
                ", mIsDeleted=" + mIsDeleted +
                ", mLastDownloadedGuide=" + mLastDownloadedGuide +
                ", mLastDownloadedFacilities=" + mLastDownloadedFacilities +
                ", mLastDownloadedStreetIndex=" + mLastDownloadedStreetIndex +
                ", mLastDownloadedPhotos=" + mLastDownloadedPhotos +
                ", mLinkedUserEmails=" + mLinkedUserEmails +
                ", mTransientGuide=" + mTransientGuide +
                '}';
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

    public GuideProductType getProductType ()
    {
        return mProductType;
    }

    public String getName ()
    {
        return mName;
    }

    public long getLinkedUserId ()
    {
        return mLinkedUserId;
    }

    public boolean isValue ()
    {
        return mIsValue;
    }

    public boolean isDeleted ()
    {
        return mIsDeleted;
    }

    /**
     * Only the guide date counts here. The facilities, street index and photo dates play no part,
     * so a guide with only photos downloaded reports false.
     */
    public boolean isDownloaded ()
    {
        return mLastDownloadedGuide != null;
    }

    public boolean isAcquired ( long userId )
    {
        // This is true whenever the linked user id is anything other than
        // UNACQUIRED_GUIDE_LINKED_USER_ID (-1). For example, linked 0 or 42 gives true, and linked
        // -1 gives false.
        return mLinkedUserId != UNACQUIRED_GUIDE_LINKED_USER_ID;
    }

    // A linked user id of 0 makes the guide accessible to everyone
    public boolean isAccessible ( long userId )
    {
        // For example, linked user 42 gives true for 42 and false for 5. The unacquired value -1
        // matches only a caller who passes -1.
        return mLinkedUserId == 0L || mLinkedUserId == userId;
    }

    public Date getLastDownloadedGuide ()
    {
        return mLastDownloadedGuide;
    }

    public Date getLastDownloadedFacilities ()
    {
        return mLastDownloadedFacilities;
    }

    public Date getLastDownloadedStreetIndex ()
    {
        return mLastDownloadedStreetIndex;
    }

    public Date getLastDownloadedPhotos ()
    {
        return mLastDownloadedPhotos;
    }

    public List<String> getLinkedUserEmails ()
    {
        return mLinkedUserEmails;
    }

    public TransientGuide getTransientGuide ()
    {
        return mTransientGuide;
    }

    @Override
    public String getFilterString ()
    {
        return mName;
    }

    @Override
    public String getSecondaryFilterString ()
    {
        return mTransientGuide != null ? mTransientGuide.getKeywords () : null;
    }

    @Override
    public boolean equals ( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( o == null || getClass () != o.getClass () )
        {
            return false;
        }

        GuideDataModel dataModel = (GuideDataModel) o;

        // Equality uses only the guide id and linked user id. Two models of the same guide with
        // different languages or download dates are therefore equal.
        return mGuideId == dataModel.mGuideId && mLinkedUserId == dataModel.mLinkedUserId;
    }

    @Override
    public int hashCode ()
    {
        int result = mGuideId;
        // The 64-bit user id is folded into 32 bits by XOR of its two halves. For example, guide 3
        // with user 5 hashes to 31*3+5 = 98; with user -1 the fold gives 0, so the hash is 93.
        result = 31 * result + (int) ( mLinkedUserId ^ ( mLinkedUserId >>> 32 ) );
        return result;
    }

    /**
     * This is the linked user id for a guide no user has acquired; isAcquired tests against it.
     */
    public static final long UNACQUIRED_GUIDE_LINKED_USER_ID = -1;
}
