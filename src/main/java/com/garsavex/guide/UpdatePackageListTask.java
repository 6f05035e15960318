/*
 * Runs GuideManager.updatePackageList for one user id and language on an AsyncTask background
 * thread, with no progress updates or result.
 */
package com.garsavex.guide;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public class UpdatePackageListTask extends AsyncTask<Void, Void, Void>
{
    private long mUserId;
    private Language mLanguage;

    public UpdatePackageListTask(final long userId, final Language language)
    {
        mUserId = userId;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(final Void... params)
    {
        GuideManager.getInstance().updatePackageList(mUserId, mLanguage);
        // Cleared after the call, so the finished task drops its Language reference.
        mLanguage = null;
        return null;
    }
}
