/*
 * Saves changes to selected data types of one place list item on a background thread. It passes
 * the item and the changed types to TripPlannerDataHelper.updatePlaceListItemData. A SQLException
 * is logged rather than rethrown, and both fields are cleared afterwards either way.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link android.os.AsyncTask} implementation that updates metadata of a {@link PlaceListItem}.
 * Executes {@code TripPlannerDataHelper#updatePlaceListItemData(PlaceListItem, List)} on a background thread.
 */
public class UpdatePlaceListItemDataTask extends AsyncTask<Void, Void, Void> {

    private PlaceListItem mPlaceListItem;
    private List<PlaceListItemDataType> mUpdatedTypes;

    public UpdatePlaceListItemDataTask(
            @NonNull PlaceListItem placeListItem,
            @NonNull List<PlaceListItemDataType> updatedTypes) {
        mPlaceListItem = placeListItem;
        // Copied into a new list, so changes the caller makes to its own list afterwards do not
        // affect what the background call receives.
        mUpdatedTypes = new ArrayList<>(updatedTypes);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            TripPlannerDataHelper.updatePlaceListItemData(mPlaceListItem, mUpdatedTypes);

        } catch (SQLException sqle) {
            TwLog.w(getClass(), "Could not update data for " + mPlaceListItem + "!", sqle);
        }

        // Released after the call so the finished task holds neither the item nor the type list.
        mPlaceListItem = null;
        mUpdatedTypes = null;

        return null;
    }
}
