/*
 * Read-only view of a user's guides: two guide lists plus per-guide queries by guide id or product
 * id. It is implemented here by a map-backed list and by a list that is always empty.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.List;

public interface GuideList
{
    long getUserId ();

    List<GuideDataModel> getImmutableMyGuidesList ();

    List<GuideDataModel> getImmutableOtherGuidesList ();

    boolean isValue ( int guideId );

    boolean isAccessible ( int guideId, long userId );

    boolean isAcquired ( int guideId, long userId );

    boolean isAccessible ( String googleProductId, long userId );

    boolean isDownloaded ( int guideId, Language language );

    boolean isPurchased ( int guideId, long userId );

    GuideDataModel getGuideDataModel ( int guideId );
}
