/*
 * Carries an added-to-trip count tied to a guide, a user, and either a place list item id or a
 * location id, and lets receivers test which request it answers through the isFor overloads.
 */
package com.garsavex.activities.tripplanner;

import java.util.UUID;

public class DeterminedAddedToTripCountEvent {

    private UUID mPlaceListItemId;

    private int mLocationId, mAddedToTripCount, mGuideId;

    private long mUserId;

    private DeterminedAddedToTripCountEvent(final int guideId, final long userId, final int addedToTripCount) {
        mGuideId = guideId;
        mUserId = userId;
        mAddedToTripCount = addedToTripCount;
    }

    public DeterminedAddedToTripCountEvent(final UUID placeListItemId, final int guideId,
                                           final long userId, final int addedToTripCount) {
        this(guideId, userId, addedToTripCount);
        mPlaceListItemId = placeListItemId;
    }

    public DeterminedAddedToTripCountEvent(final int locationId, final int guideId, final long userId, final int addedToTripCount) {
        this(guideId, userId, addedToTripCount);
        mLocationId = locationId;
    }

    public int getAddedToTripCount() {
        return mAddedToTripCount;
    }

    public boolean isFor(final UUID placeListItemId, final int guideId, final long userId) {
        // Requires a stored item id, so events built from a location id never match here.
        return mGuideId == guideId && mUserId == userId && mPlaceListItemId != null
                && mPlaceListItemId.equals(placeListItemId);
    }

    public boolean isFor(final int locationId, final int guideId, final long userId) {
        // Events built from an item id keep location id 0, so, for example, isFor(0, 5, 7) is true
        // for an item event with guide 5 and user 7.
        return mGuideId == guideId && mUserId == userId && mLocationId == locationId;
    }
}
