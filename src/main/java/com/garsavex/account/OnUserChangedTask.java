/*
 * Background task that tells the guide manager, then the trip planner data helper, that the
 * current user changed. Both get the user id, and the guide manager also gets the language.
 */
package com.garsavex.account;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

public class OnUserChangedTask extends AsyncTask<Void, Void, Void> {
    private Context mApplicationContext;
    private long mUserId;
    private Language mLanguage;

    public OnUserChangedTask(long userId, Language language, Context context) {
        mUserId = userId;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The two notifications run one after the other on the same worker thread, guide manager
        // first.
        GuideManager.getInstance().onUserChanged(mUserId, mLanguage);
        TripPlannerDataHelper.onUserChanged(mUserId);

        return null;
    }
}
