/*
 * Runs one package acquisition off the main thread. It forwards its constructor arguments to the
 * GuideManager singleton's acquirePackage in doInBackground, then drops its reference fields.
 */
package com.garsavex.guide;

import android.location.Location;
import android.os.AsyncTask;

import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.models.PackageDeal;

public class AcquirePackageTask extends AsyncTask<Void, Void, Void>
{
    private PackageDeal mListedPackage;
    private long mUserId;
    private boolean mIsBillable;
    private Location mLocation;
    private InAppPurchaseInformation mInAppPurchaseInformation;
    private int mDiscountCouponId;
    private long mVoucherId;

    public AcquirePackageTask ( PackageDeal listedPackage, long userId, boolean isBillable, Location location,
                                InAppPurchaseInformation inAppPurchaseInformation, int discountCouponId, long voucherId )
    {
        mListedPackage = listedPackage;
        mUserId = userId;
        mIsBillable = isBillable;
        mLocation = location;
        mInAppPurchaseInformation = inAppPurchaseInformation;
        mDiscountCouponId = discountCouponId;
        mVoucherId = voucherId;
    }

    @Override
    protected Void doInBackground ( Void... params )
    {
        // acquirePackage takes the arguments in a different order from the constructor: the
        // discount coupon and voucher ids come before the billable flag, and the purchase
        // information comes before the location.
        GuideManager.getInstance ().acquirePackage ( mListedPackage, mUserId, mDiscountCouponId, mVoucherId, mIsBillable,
                                                     mInAppPurchaseInformation, mLocation );
        // Clearing these after the call stops the finished task from holding the package, location
        // and purchase data. The user id, flag and ids stay set.
        mListedPackage = null;
        mLocation = null;
        mInAppPurchaseInformation = null;
        return null;
    }
}
