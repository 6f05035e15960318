/*
 * Asks TripPlannerDataHelper.determineAddedToTripCount, on a background thread, about either a
 * place list item id or a location id within one guide and user; this task itself returns and
 * posts nothing.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.UUID;

public class DetermineAddedToTripCountTask extends AsyncTask<Void, Void, Void> {

    private UUID mPlaceListItemId;

    private int mLocationId;

    private int mGuideId;

    private long mUserId;

    /**
     * Both public constructors go through here; no argument is validated.
     */
    private DetermineAddedToTripCountTask(final int guideId, final long userId) {
        mGuideId = guideId;
        mUserId = userId;
    }

    public DetermineAddedToTripCountTask(final UUID placeListItemId, final int guideId,
                                         final long userId) {
        this(guideId, userId);
        mPlaceListItemId = placeListItemId;
    }

    public DetermineAddedToTripCountTask(final int locationId, final int guideId, final long userId) {
        this(guideId, userId);
        mLocationId = locationId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The UUID is used when set, otherwise the location id, so a task built with a null
            // UUID queries location id 0.
            if (mPlaceListItemId != null) TripPlannerDataHelper.determineAddedToTripCount(
                    mPlaceListItemId, mGuideId, mUserId);
            else TripPlannerDataHelper.determineAddedToTripCount(mLocationId, mGuideId, mUserId);
        } catch (SQLException exc) {
            TwLog.w(getClass(), "Could not determine added to trip count for "
                    + (mPlaceListItemId != null ? mPlaceListItemId : mLocationId) + ".");
        }

        // Fields are reset after the query in every case.
        mPlaceListItemId = null;
        mLocationId = 0;
        mGuideId = 0;
        mUserId = 0;

        return null;
    }
}
