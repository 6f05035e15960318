/*
 * Immutable holder that carries one GuideList, set once at construction.
 */
package com.garsavex.guide;

public final class GuideListUpdatedEvent
{
    private final GuideList mGuideList;

    public GuideListUpdatedEvent ( GuideList guideList )
    {
        mGuideList = guideList;
    }

    public GuideList getGuideList ()
    {
        return mGuideList;
    }
}
