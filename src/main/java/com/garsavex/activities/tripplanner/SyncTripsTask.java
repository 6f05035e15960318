package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.garsavex.models.Language;

/**
 * A {@link AsyncTask} implementation that syncs the trips of a user by running
 * {@code TripPlannerDataHelper#syncTrips(long, boolean, Context, Language)} on a background thread.
 */
public final class SyncTripsTask extends AsyncTask<Void, Void, Void> {

    /**
     * Only the language and context are cleared after syncing; these primitives need no release.
     */
    private final boolean mForceSyncAll;
    private Language mLanguage;
    private long mUserId;
    private Context mContext;

    public SyncTripsTask(long userId, boolean forceSyncAll, @NonNull Context context, @NonNull Language language) {
        mUserId = userId;
        mForceSyncAll = forceSyncAll;
        mContext = context;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs synchronously on the background thread; any failure handling is left to syncTrips.
        TripPlannerDataHelper.syncTrips(mUserId, mForceSyncAll, mContext, mLanguage);

        // Dropping the Context after the sync keeps a finished task from holding an activity.
        mContext = null;
        mLanguage = null;

        return null;
    }
}
