/*
 * Hands a single PlaceList passed to execute to TripPlannerDataHelper.setDeleted on a background
 * thread, logging the outcome.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;

import java.sql.SQLException;
import java.util.Arrays;

public class DeletePlaceListTask extends AsyncTask<PlaceList, Void, Void> {

    @Override
    protected Void doInBackground(PlaceList... params) {
        PlaceList placeList = null;
        // Exactly one argument is accepted; no arguments, several, or a single null all log a
        // warning listing the arguments and change nothing.
        if (params != null && params.length == 1) {
            placeList = params[0];
        }

        if (placeList == null) {
            TwLog.w(getClass(), "Invalid parameters! Expected PlaceList, got: "
                    + Arrays.toString(params));
        } else try {
            TripPlannerDataHelper.setDeleted(placeList);
            TwLog.i(getClass(), "Deleted PlaceList: " + placeList);
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not delete PlaceList: " + placeList, e);
        }
        return null;
    }
}
