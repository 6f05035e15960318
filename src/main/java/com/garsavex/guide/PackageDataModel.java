/*
 * Description of one package deal for a user: coupon id, language, name, linked user and emails,
 * notification text, remaining uses, the PackageDeal and a promoted flag. All of these are fixed
 * at construction. Acquisition is read from the linked user id, and identity comes from the coupon
 * id plus the linked user id.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;

import java.util.List;

public class PackageDataModel
{
    private final int mCouponId;
    private final Language mLanguage;
    private final String mName;
    private final long mLinkedUserId;
    /**
     * This holds the list that was passed in rather than a copy, and the getter returns that same
     * list.
     */
    private final List<String> mLinkedUserEmails;
    private final String mNotification;
    private final int mUsesLeft;
    private final PackageDeal mPackageDeal;
    private final boolean mIsPromoted;

    public PackageDataModel ( int couponId, Language language, String name, long linkedUserId,
                              List<String> linkedUserEmails, String notification,
                              int usesLeft, PackageDeal packageDeal, boolean isPromoted )
    {
        mCouponId = couponId;
        mLanguage = language;
        mName = name;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmails = linkedUserEmails;
        mNotification = notification;
        mUsesLeft = usesLeft;
        mPackageDeal = packageDeal;
        mIsPromoted = isPromoted;
    }

    public int getCouponId ()
    {
        return mCouponId;
    }

    public Language getLanguage ()
    {
        return mLanguage;
    }

    public String getName ()
    {
        return mName;
    }

    public long getLinkedUserId ()
    {
        return mLinkedUserId;
    }

    public List<String> getLinkedUserEmails ()
    {
        return mLinkedUserEmails;
    }

    public String getNotification ()
    {
        return mNotification;
    }

    public int getUsesLeft ()
    {
        return mUsesLeft;
    }

    public PackageDeal getPackageDeal ()
    {
        return mPackageDeal;
    }

    public boolean isPromoted ()
    {
        return mIsPromoted;
    }

    public boolean isAcquired ()
    {
        // The int constant -1 widens to the long -1 for this comparison. For example, linked user
        // 0 or 12 gives true, and -1 gives false.
        return mLinkedUserId != UNACQUIRED_PACKAGE_LINKED_USER_ID;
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

        PackageDataModel that = (PackageDataModel) o;

        // Name, uses left and every other field are left out of equality. Two models of the same
        // coupon and user with different uses left are therefore equal.
        return mCouponId == that.mCouponId && mLinkedUserId == that.mLinkedUserId;
    }

    @Override
    public int hashCode ()
    {
        int result = mCouponId;
        // This uses the same folding as GuideDataModel. For example, coupon 4 with user 12 hashes
        // to 31*4+12 = 136.
        result = 31 * result + (int) ( mLinkedUserId ^ ( mLinkedUserId >>> 32 ) );
        return result;
    }

    public static final int UNACQUIRED_PACKAGE_LINKED_USER_ID = -1;
}
