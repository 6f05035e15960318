/*
 * Writes a place list to the data store on a background thread. It calls
 * TripPlannerDataHelper.updatePlaceList with the list and a map from changed data types to their
 * string values. The one-argument constructor supplies an empty map. A SQLException is logged, and
 * both fields are cleared afterwards.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListDataType;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;

/**
 * {@link android.os.AsyncTask} implementation that updates a {@link PlaceList} in the data store.
 * Executes {@code TripPlannerDataHelper#updatePlaceList(PlaceList, Map)} on a background thread.
 */
public class UpdatePlaceListTask extends AsyncTask<Void, Void, Void> {

    private PlaceList mPlaceList;
    private Map<PlaceListDataType, String> mUpdatedTypes;

    public UpdatePlaceListTask(@NonNull PlaceList placeList) {
        // The explicit type arguments make the immutable empty map match Map<PlaceListDataType,
        // String> in this constructor call.
        this(placeList, Collections.<PlaceListDataType, String>emptyMap());
    }

    public UpdatePlaceListTask(
            @NonNull PlaceList placeList,
            @NonNull Map<PlaceListDataType, String> updatedTypes) {
        mPlaceList = placeList;
        // Stored without copying, unlike the type list in UpdatePlaceListItemDataTask, so changes
        // the caller makes before the background call runs are passed along.
        mUpdatedTypes = updatedTypes;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            TripPlannerDataHelper.updatePlaceList(mPlaceList, mUpdatedTypes);

        } catch (SQLException sqle) {
            TwLog.w(getClass(), "Could not update PlaceList: " + mPlaceList, sqle);
        }

        mPlaceList = null;
        mUpdatedTypes = null;

        return null;
    }
}
