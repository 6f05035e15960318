/*
 * Null-object PackageList: it has no packages and no promoted package. Every purchase and
 * known-package check returns false, and both lookups return null.
 */
package com.garsavex.guide;

import java.util.Collections;
import java.util.List;

public class NullPackageList implements PackageList
{
    @Override
    public long getUserId ()
    {
        // This is the same fixed id that NullGuideList returns.
        return -2147483648L;
    }

    @Override
    public List<PackageDataModel> getPackages ()
    {
        return Collections.emptyList ();
    }

    @Override
    public PackageDataModel getPromotedPackage ()
    {
        // Callers must handle null here, unlike getPackages, which returns an empty list.
        return null;
    }

    @Override
    public boolean isPurchased ( int couponId, long userId )
    {
        return false;
    }

    @Override
    public boolean isPurchased ( String googleProductId, long userId )
    {
        return false;
    }

    @Override
    public boolean isKnownPackage ( int couponId )
    {
        return false;
    }

    @Override
    public PackageDataModel getPackageDataModel ( int couponId )
    {
        return null;
    }

    @Override
    public PackageDataModel getPackageDataModel ( String googleProductId )
    {
        return null;
    }
}
