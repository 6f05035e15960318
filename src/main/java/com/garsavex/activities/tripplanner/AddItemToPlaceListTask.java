/*
 * Adds either a place list item or a POI to a place list on a background thread through
 * TripPlannerDataHelper, logging success or a SQLException. Each public constructor stores the
 * list plus exactly one of the two sources, and doInBackground picks the helper call by which
 * source is non-null. No result is returned or posted.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;

public class AddItemToPlaceListTask extends AsyncTask<Void, Void, Void> {

    private PlaceListItem mPlaceListItem;

    private ServerSideChapter mPoi;

    private PlaceList mPlaceList;

    /**
     * Both public constructors go through here, so a null list fails at construction rather than
     * later on the background thread.
     */
    private AddItemToPlaceListTask(final PlaceList placeList) {
        if (placeList == null) throw new IllegalArgumentException("list must not be null!");
        mPlaceList = placeList;
    }

    public AddItemToPlaceListTask(final PlaceListItem placeListItem, final PlaceList placeList) {
        this(placeList);
        if (placeListItem == null)
            throw new IllegalArgumentException("item must not be null!");
        mPlaceListItem = placeListItem;
    }

    public AddItemToPlaceListTask(final ServerSideChapter poi, final PlaceList placeList) {
        this(placeList);
        if (poi == null)
            throw new IllegalArgumentException("poi must not be null!");
        mPoi = poi;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Only one of mPlaceListItem and mPoi is ever set, so a non-null item selects the item
            // path and otherwise the POI path runs.
            if (mPlaceListItem != null) {
                TripPlannerDataHelper.addItemToPlaceList(mPlaceListItem, mPlaceList);
                TwLog.i(getClass(), "Added PlaceListItem " + mPlaceListItem
                        + " to PlaceList: " + mPlaceList);
            } else {
                TripPlannerDataHelper.addPoiToPlaceList(mPoi, mPlaceList);
                TwLog.i(getClass(), "Added POI " + mPoi + " to PlaceList: " + mPlaceList);
            }
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not add "
                    + (mPlaceListItem != null ? mPlaceListItem : mPoi) + " to PlaceList: "
                    + mPlaceList, e);
        }

        // References are dropped after the work, whether it succeeded or failed, so the finished
        // task holds no models.
        mPlaceList = null;
        mPlaceListItem = null;
        mPoi = null;
        return null;
    }
}
