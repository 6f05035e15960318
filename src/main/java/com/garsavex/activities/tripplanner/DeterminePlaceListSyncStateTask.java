/*
 * Looks up the ids of place lists with unsynced changes for one guide and user on a background
 * thread and posts them in a PlaceListSyncStateDeterminedEvent; a SQLException is logged as an
 * error and no event is posted.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;

public final class DeterminePlaceListSyncStateTask extends AsyncTask<Void, Void, Void> {

    private final int mGuideId;

    private final long mUserId;

    public DeterminePlaceListSyncStateTask(final int guideId, final long userId) {
        mGuideId = guideId;
        mUserId = userId;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        try {
            EventBus.getDefault().post(new PlaceListSyncStateDeterminedEvent(
                    TripPlannerDataHelper.getUnsyncedPlaceListIds(mGuideId, mUserId)));
        } catch (SQLException exc) {
            TwLog.e(getClass(), "Could not determine PlaceListSyncStates!", exc);
        }
        return null;
    }
}
