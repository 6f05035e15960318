/*
 * Wraps the GuideList from a successful refresh of server-listed guides and holds it by reference
 * for readers.
 */
package com.garsavex.guide;

public class RefreshServerListedGuidesSuccessfulEvent
{
    private final GuideList mGuideList;

    public RefreshServerListedGuidesSuccessfulEvent(final GuideList guideList)
    {
        mGuideList = guideList;
    }

    public GuideList getGuideList()
    {
        return mGuideList;
    }
}
