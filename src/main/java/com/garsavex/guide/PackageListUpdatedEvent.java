/*
 * Immutable holder that carries one PackageList, set once at construction.
 */
package com.garsavex.guide;

public final class PackageListUpdatedEvent
{
    private final PackageList mPackageList;

    public PackageListUpdatedEvent ( PackageList packageList )
    {
        mPackageList = packageList;
    }

    public PackageList getPackageList ()
    {
        return mPackageList;
    }
}
