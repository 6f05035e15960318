/*
 * Refreshes the server-listed guides and then syncs guides down for the given user and language on
 * a background thread, in that order. It posts RefreshAndSyncAllGuidesFinishedEvent once both
 * calls return.
 */
package com.garsavex.activities.guide;

import android.os.AsyncTask;

import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

public class RefreshAndSyncAllGuidesListTask extends AsyncTask<Void, Void, Void> {

    private long mUserId;
    private Language mLanguage;

    public RefreshAndSyncAllGuidesListTask(long userId, Language language) {
        mUserId = userId;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        GuideManager guideManager = GuideManager.getInstance();
        guideManager.refreshServerListedGuides(mUserId, mLanguage);
        guideManager.syncDown(mUserId, true, mLanguage);
        mLanguage = null;
        // Posted from the background thread after both calls return; each subscriber's handler
        // decides which thread it runs on.
        EventBus.getDefault().post(new RefreshAndSyncAllGuidesFinishedEvent());
        return null;
    }
}
