/*
 * Holds one package sale as a read-only value: its name, coupon id, sale id, language, linked user
 * id and email, a notification text and a count of uses left. The constructor sets each value
 * once, and the getters only read them back. Because it is Serializable, the whole record can be
 * written to and restored from a Java serialization stream.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.io.Serializable;

public final class PackageMobileSale implements Serializable
{
    private final String mName;
    private final int mCouponId;
    private long mMobileSaleId;
    /**
     * This field is serialized along with the sale, so when it is non-null, Language must itself
     * be Serializable or writing this object fails with NotSerializableException.
     */
    private final Language mLanguage;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final String mNotification;
    private final int mUsesLeft;

    /**
     * Stores each argument exactly as given, with no null or range check, so validation is left to
     * the caller; for example, usesLeft may arrive as zero or negative.
     */
    public PackageMobileSale(final String name, final int couponId, final long mobileSaleId, final Language language, final long linkedUserId,
                             final String linkedUserEmail, final String notification, final int usesLeft)
    {
        mName = name;
        mCouponId = couponId;
        mMobileSaleId = mobileSaleId;
        mLanguage = language;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mNotification = notification;
        mUsesLeft = usesLeft;
    }

    public String getName()
    {
        return mName;
    }

    public long getMobileSaleId()
    {
        return mMobileSaleId;
    }

    public int getCouponId()
    {
        return mCouponId;
    }

    public long getLinkedUserId()
    {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail()
    {
        return mLinkedUserEmail;
    }

    public String getNotification()
    {
        return mNotification;
    }

    public int getUsesLeft()
    {
        return mUsesLeft;
    }

    public Language getLanguage()
    {
        return mLanguage;
    }
}
