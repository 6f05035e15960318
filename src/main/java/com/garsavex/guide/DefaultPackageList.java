/*
 * Snapshot of packages for one user id, with lookup maps from coupon id and from product id to
 * PackageDataModel. The list, the promoted package and both maps are stored as passed, without
 * copies. Purchase checks look the package up and compare its linked user id with the given user
 * id, returning false when nothing is found.
 */
package com.garsavex.guide;

import java.util.List;
import java.util.Map;

public final class DefaultPackageList implements PackageList
{
    private final long mUserId;
    private final List<PackageDataModel> mPackages;
    private final PackageDataModel mPromotedPackage;
    private final Map<Integer, PackageDataModel> mCouponIdToPackageMap;
    private final Map<String, PackageDataModel> mProductIdToPackageMap;

    public DefaultPackageList ( long userId, List<PackageDataModel> packages, PackageDataModel promotedPackage,
                                Map<Integer, PackageDataModel> couponIdToPackageMap, Map<String, PackageDataModel> productIdToPackageMap )
    {
        mUserId = userId;
        mPackages = packages;
        mPromotedPackage = promotedPackage;
        mCouponIdToPackageMap = couponIdToPackageMap;
        mProductIdToPackageMap = productIdToPackageMap;
    }

    @Override
    public long getUserId ()
    {
        return mUserId;
    }

    @Override
    public List<PackageDataModel> getPackages ()
    {
        return mPackages;
    }

    @Override
    public PackageDataModel getPromotedPackage ()
    {
        return mPromotedPackage;
    }

    @Override
    public boolean isPurchased ( int couponId, long userId )
    {
        PackageDataModel dataModel = mCouponIdToPackageMap.get ( couponId );
        // For example, a package linked to user 12 gives true for 12 and false for any other id.
        // An unknown coupon id gives false.
        return dataModel != null && dataModel.getLinkedUserId () == userId;
    }

    @Override
    public boolean isPurchased ( String googleProductId, long userId )
    {
        PackageDataModel dataModel = mProductIdToPackageMap.get ( googleProductId );
        return dataModel != null && dataModel.getLinkedUserId () == userId;
    }

    @Override
    public boolean isKnownPackage ( int couponId )
    {
        // This uses containsKey, so a coupon id mapped to a null value still counts as known, even
        // though getPackageDataModel returns null for it.
        return mCouponIdToPackageMap.containsKey ( couponId );
    }

    @Override
    public PackageDataModel getPackageDataModel ( int couponId )
    {
        return mCouponIdToPackageMap.get ( couponId );
    }

    @Override
    public PackageDataModel getPackageDataModel ( String googleProductId )
    {
        return mProductIdToPackageMap.get ( googleProductId );
    }
}
