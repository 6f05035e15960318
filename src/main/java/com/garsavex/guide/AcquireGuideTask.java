/*
 * Runs one guide acquisition off the main thread. It hands its constructor arguments to the
 * GuideManager singleton's acquireGuide in doInBackground and holds them only until that call
 * returns.
 */
package com.garsavex.guide;

import android.location.Location;
import android.os.AsyncTask;

import com.garsavex.account.User;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.models.TransientGuide;

public class AcquireGuideTask extends AsyncTask<Void, Void, Void>
{
    private TransientGuide mListedGuide;
    private User mCurrentUser;
    private boolean mIsValue;
    private Location mLocation;
    private InAppPurchaseInformation mInAppPurchaseInformation;
    private int mCouponId;
    private int mDiscountCouponId;

    public AcquireGuideTask ( TransientGuide listedGuide, User currentUser, boolean isValue, Location location,
                              InAppPurchaseInformation inAppPurchaseInformation, int couponId, int discountCouponId )
    {
        mListedGuide = listedGuide;
        mCurrentUser = currentUser;
        mIsValue = isValue;
        mLocation = location;
        mInAppPurchaseInformation = inAppPurchaseInformation;
        mCouponId = couponId;
        mDiscountCouponId = discountCouponId;
    }

    @Override
    protected Void doInBackground ( Void... params )
    {
        // This runs on the AsyncTask worker thread, and the arguments go through in the same order
        // the constructor received them.
        GuideManager.getInstance ().acquireGuide ( mListedGuide, mCurrentUser, mIsValue, mLocation,
                                                   mInAppPurchaseInformation, mCouponId, mDiscountCouponId );

        // The reference fields are cleared after the call so the finished task no longer holds the
        // guide, user, location and purchase data. The primitive flag and coupon ids stay set.
        mListedGuide = null;
        mCurrentUser = null;
        mLocation = null;
        mInAppPurchaseInformation = null;
        return null;
    }
}
