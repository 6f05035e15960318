/*
 * Runs GuideManager's refresh of server-listed packages for one user and language on an AsyncTask
 * background thread, with no progress updates or result.
 */
package com.garsavex.guide;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public class RefreshServerListedPackagesTask extends AsyncTask<Void, Void, Void>
{
    private long mUserId;
    private Language mLanguage;

    public RefreshServerListedPackagesTask(final long userId, final Language language)
    {
        mUserId = userId;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(final Void... params)
    {
        GuideManager.getInstance().refreshServerListedPackages(mUserId, mLanguage);
        // Cleared once the call returns, so the finished task no longer holds the Language.
        mLanguage = null;
        return null;
    }
}
