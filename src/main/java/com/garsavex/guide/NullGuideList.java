/*
 * Null-object GuideList: both lists are empty, every query returns false, and getGuideDataModel
 * returns null. Callers can therefore query it without a null check on the list itself.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.Collections;
import java.util.List;

public final class NullGuideList implements GuideList
{
    @Override
    public long getUserId ()
    {
        // This fixed id equals Integer.MIN_VALUE widened to long, the same value that
        // NullPackageList returns.
        return -2147483648L;
    }

    @Override
    public List<GuideDataModel> getImmutableMyGuidesList ()
    {
        // Collections.emptyList is immutable, so trying to add to the returned list throws
        // UnsupportedOperationException.
        return Collections.emptyList ();
    }

    @Override
    public List<GuideDataModel> getImmutableOtherGuidesList ()
    {
        return Collections.emptyList ();
    }

    @Override
    public boolean isValue ( int guideId )
    {
        return false;
    }

    @Override
    public boolean isAccessible ( int guideId, long userId )
    {
        return false;
    }

    @Override
    public boolean isAcquired ( int guideId, long userId )
    {
        return false;
    }

    @Override
    public boolean isAccessible ( String googleProductId, long userId )
    {
        return false;
    }

    @Override
    public boolean isDownloaded ( int guideId, Language language )
    {
        return false;
    }

    @Override
    public boolean isPurchased ( int guideId, long userId )
    {
        return false;
    }

    @Override
    public GuideDataModel getGuideDataModel ( int guideId )
    {
        return null;
    }
}
