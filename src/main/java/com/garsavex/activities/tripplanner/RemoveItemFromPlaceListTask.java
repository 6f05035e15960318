/*
 * Removes either a point of interest or a place list item from a place list on a background
 * thread. The private constructor checks the list. Each public constructor chains to it, then
 * checks and stores its own target, so only one of mPoi and mPlaceListItem is set. In
 * doInBackground, a non-null mPoi selects the point-of-interest removal, and otherwise the item
 * removal runs. After the attempt, whether it finishes or a SQLException is logged, every field is
 * cleared.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;

/**
 * {@link android.os.AsyncTask} implementation that removes a {@link PlaceListItem} or a {@link ServerSideChapter}
 * from an existing {@link PlaceList}.
 * Executes {@code TripPlannerDataHelper#removeItemFromPlaceList(PlaceListItem, PlaceList, Language)} or
 * {@code TripPlannerDataHelper#removePoiFromPlaceList(ServerSideChapter, PlaceList)} on a background thread.
 */
public class RemoveItemFromPlaceListTask extends AsyncTask<Void, Void, Void> {

    /**
     * Set only by the point-of-interest constructor; doInBackground uses whether it is null to
     * choose which removal to run.
     */
    private ServerSideChapter mPoi;
    private PlaceListItem mPlaceListItem;
    private PlaceList mPlaceList;
    private Language mLanguage;

    /**
     * Both public constructors call this through this(...), so the list is checked before the item
     * or point of interest.
     */
    private RemoveItemFromPlaceListTask(@NonNull PlaceList placeList) {
        if (placeList == null) {
            throw new IllegalArgumentException("list must not be null!");
        }
        mPlaceList = placeList;
    }

    public RemoveItemFromPlaceListTask(@NonNull ServerSideChapter poi, @NonNull PlaceList placeList) {
        this(placeList);
        if (poi == null) {
            throw new IllegalArgumentException("poi must not be null!");
        }
        mPoi = poi;
    }

    public RemoveItemFromPlaceListTask(@NonNull PlaceListItem placeListItem,
                                       @NonNull PlaceList placeList, @Nullable Language language) {
        this(placeList);
        if (placeListItem == null) {
            throw new IllegalArgumentException("item must not be null!");
        }
        mPlaceListItem = placeListItem;
        // May be null; it is passed through unchanged to removeItemFromPlaceList.
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (mPoi != null) {
                TripPlannerDataHelper.removePoiFromPlaceList(mPoi, mPlaceList);
                TwLog.i(getClass(), "Removed " + mPoi + " from: " + mPlaceList);
            } else {
                TripPlannerDataHelper.removeItemFromPlaceList(mPlaceListItem, mPlaceList, mLanguage);
                TwLog.i(getClass(), "Removed " + mPlaceListItem + " from: " + mPlaceList);
            }
        } catch (SQLException sqle) {
            // Names whichever target was set, falling back to mPlaceListItem when mPoi is null.
            TwLog.w(getClass(), "Could not remove " + (mPoi != null ? mPoi : mPlaceListItem) + " from: "
                    + mPlaceList, sqle);
        }

        // Cleared after the attempt so the finished task keeps no references to the list, target
        // or language.
        mPlaceList = null;
        mPoi = null;
        mPlaceListItem = null;
        mLanguage = null;

        return null;
    }
}
