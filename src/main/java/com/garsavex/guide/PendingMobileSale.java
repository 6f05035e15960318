/*
 * Snapshots an AddMobileSaleRequest into a Serializable record of a sale that has not been
 * confirmed yet. The constructor copies each request value once, and the getters expose them
 * read-only. The record is also stamped with its own wall-clock creation time.
 */
package com.garsavex.guide;

import android.location.Location;

import com.garsavex.models.MobilePurchaseType;
import com.garsavex.network.api.AddMobileSaleRequest;

import java.io.Serializable;
import java.util.UUID;

public final class PendingMobileSale implements Serializable
{
    private final UUID mRequestId;
    private final float mPricePoint;
    /**
     * These are boxed Booleans rather than boolean, so an unset value from the request stays null
     * and must be checked before it is unboxed.
     */
    private final Boolean mIsBillable;
    private final Boolean mIsUpgrade;
    private final int mDiscountCouponId;
    private final String mOrderId;
    private final String mPurchaseToken;
    private final String mInAppPurchaseId;
    private final int mContentPartnerProductId;
    private final String mIsoCurrency;
    private final int mCouponId;
    private final int mLocationId;
    private final MobilePurchaseType mMobilePurchaseType;
    private final Location mLocation;
    private final long mUserId;
    private final long mVoucherId;
    /**
     * Set by the field initializer before the constructor body runs, so it marks when this
     * snapshot was built, not when the request was. Deserialization restores the stored value
     * instead of rerunning the initializer, so a copy read back later still reports the original
     * time.
     */
    private final long mCreatedMilliseconds = System.currentTimeMillis();

    /**
     * Reads each getter of the request once, so the snapshot holds whatever the request returned
     * at construction time. A null request throws NullPointerException on the first getter call.
     */
    public PendingMobileSale(final AddMobileSaleRequest addMobileSaleRequest)
    {
        mRequestId = addMobileSaleRequest.getRequestId();
        mPricePoint = addMobileSaleRequest.getPricePoint();
        mIsBillable = addMobileSaleRequest.getIsBillable();
        mIsUpgrade = addMobileSaleRequest.getIsUpgrade();
        mDiscountCouponId = addMobileSaleRequest.getDiscountCouponId();
        mOrderId = addMobileSaleRequest.getOrderId();
        mPurchaseToken = addMobileSaleRequest.getPurchaseToken();
        mInAppPurchaseId = addMobileSaleRequest.getInAppPurchaseId();
        mContentPartnerProductId = addMobileSaleRequest.getContentPartnerProductId();
        mIsoCurrency = addMobileSaleRequest.getIsoCurrency();
        mCouponId = addMobileSaleRequest.getCouponId();
        mLocationId = addMobileSaleRequest.getLocationId();
        mMobilePurchaseType = addMobileSaleRequest.getMobilePurchaseType();
        mLocation = addMobileSaleRequest.getLocation();
        mUserId = addMobileSaleRequest.getUserId();
        mVoucherId = addMobileSaleRequest.getVoucherId();
    }

    public UUID getRequestId()
    {
        return mRequestId;
    }

    public float getPricePoint()
    {
        return mPricePoint;
    }

    public Boolean getIsBillable()
    {
        return mIsBillable;
    }

    public Boolean getIsUpgrade()
    {
        return mIsUpgrade;
    }

    public int getDiscountCouponId()
    {
        return mDiscountCouponId;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }

    public String getInAppPurchaseId()
    {
        return mInAppPurchaseId;
    }

    public int getContentPartnerProductId()
    {
        return mContentPartnerProductId;
    }

    public String getIsoCurrency()
    {
        return mIsoCurrency;
    }

    public int getCouponId()
    {
        return mCouponId;
    }

    public int getLocationId()
    {
        return mLocationId;
    }

    public MobilePurchaseType getMobilePurchaseType()
    {
        return mMobilePurchaseType;
    }

    public Location getLocation()
    {
        return mLocation;
    }

    public long getUserId()
    {
        return mUserId;
    }

    public long getVoucherId()
    {
        return mVoucherId;
    }

    /**
     * Epoch milliseconds from System.currentTimeMillis, which follows the device clock, so the
     * value shifts if that clock is changed.
     */
    public long getCreatedMilliseconds()
    {
        return mCreatedMilliseconds;
    }
}
