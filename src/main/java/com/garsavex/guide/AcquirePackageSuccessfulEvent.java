/*
 * Immutable value holder for a successful package acquisition: the coupon id, the user id and
 * email it was linked to, and a message string. All of these are set once in the constructor and
 * exposed through getters.
 */
package com.garsavex.guide;

public final class AcquirePackageSuccessfulEvent
{
    private final int mCouponId;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final String mMessage;

    public AcquirePackageSuccessfulEvent ( int couponId, long linkedUserId, String linkedUserEmail, String message )
    {
        mCouponId = couponId;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mMessage = message;
    }

    public int getCouponId ()
    {
        return mCouponId;
    }

    public long getLinkedUserId ()
    {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail ()
    {
        return mLinkedUserEmail;
    }

    public String getMessage ()
    {
        return mMessage;
    }
}
