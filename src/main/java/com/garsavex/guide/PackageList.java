/*
 * Read-only view of a user's packages, with lookups by coupon id or by product id. It is
 * implemented here by a map-backed list and by an empty null list.
 */
package com.garsavex.guide;

import java.util.List;

public interface PackageList
{
    long getUserId ();

    List<PackageDataModel> getPackages ();

    PackageDataModel getPromotedPackage ();

    boolean isPurchased ( int couponId, long userId );

    boolean isPurchased ( String googleProductId, long userId );

    boolean isKnownPackage ( int couponId );

    PackageDataModel getPackageDataModel ( int couponId );

    PackageDataModel getPackageDataModel ( String googleProductId );
}
