/*
 * Snapshot of guides for one user id that answers per-guide questions. Each query looks the guide
 * up by guide id or product id, then asks the found GuideDataModel. Every query returns false when
 * the lookup finds nothing. The two lists are copied into unmodifiable lists, while both maps are
 * kept exactly as passed.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultGuideList implements GuideList
{
    private final long mUserId;
    private final Map<String, GuideDataModel> mProductIdToGuideMap;
    private final Map<Integer, GuideDataModel> mGuideIdToGuideMap;
    private final List<GuideDataModel> mOtherGuides;
    private final List<GuideDataModel> mMyGuides;

    public DefaultGuideList ( long userId, List<GuideDataModel> otherGuides, List<GuideDataModel> myGuides,
                              Map<Integer, GuideDataModel> guideIdToGuideMap, Map<String, GuideDataModel> productIdToGuideMap )
    {
        mUserId = userId;
        mProductIdToGuideMap = productIdToGuideMap;
        mGuideIdToGuideMap = guideIdToGuideMap;
        // Because the lists are copied before being wrapped, later changes to the caller's lists
        // do not show through the getters. The wrapped lists reject any modification.
        mOtherGuides = Collections.unmodifiableList ( new ArrayList<> ( otherGuides ) );
        mMyGuides = Collections.unmodifiableList ( new ArrayList<> ( myGuides ) );
    }

    @Override
    public long getUserId ()
    {
        return mUserId;
    }

    @Override
    public List<GuideDataModel> getImmutableMyGuidesList ()
    {
        return mMyGuides;
    }

    @Override
    public List<GuideDataModel> getImmutableOtherGuidesList ()
    {
        return mOtherGuides;
    }

    @Override
    public boolean isValue ( int guideId )
    {
        GuideDataModel dataModel = mGuideIdToGuideMap.get ( guideId );
        return dataModel != null && dataModel.isValue ();
    }

    @Override
    public boolean isAccessible ( int guideId, long userId )
    {
        GuideDataModel dataModel = mGuideIdToGuideMap.get ( guideId );
        return dataModel != null && dataModel.isAccessible ( userId );
    }

    @Override
    public boolean isAcquired ( int guideId, long userId )
    {
        GuideDataModel dataModel = mGuideIdToGuideMap.get ( guideId );
        return dataModel != null && dataModel.isAcquired ( userId );
    }

    @Override
    public boolean isAccessible ( String googleProductId, long userId )
    {
        GuideDataModel dataModel = mProductIdToGuideMap.get ( googleProductId );
        return dataModel != null && dataModel.isAccessible ( userId );
    }

    @Override
    public boolean isDownloaded ( int guideId, Language language )
    {
        GuideDataModel dataModel = mGuideIdToGuideMap.get ( guideId );
        // The stored language must be the very same reference as the argument, since it is
        // compared with ==, and a guide download date must be set. A model held in another
        // language gives false.
        return dataModel != null && dataModel.getLanguage () == language && dataModel.isDownloaded ();
    }

    @Override
    public boolean isPurchased ( int guideId, long userId )
    {
        GuideDataModel dataModel = mGuideIdToGuideMap.get ( guideId );
        // This needs both the value flag and a linked user equal to userId. For example, a value
        // guide linked to user 7 gives true for 7 and false for 8. A guide with the flag unset
        // gives false for everyone.
        return dataModel != null && dataModel.isValue () && dataModel.getLinkedUserId () == userId;
    }

    @Override
    public GuideDataModel getGuideDataModel ( int guideId )
    {
        return mGuideIdToGuideMap.get ( guideId );
    }
}
