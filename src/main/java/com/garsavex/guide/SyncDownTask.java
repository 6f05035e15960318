/*
 * Runs GuideManager.syncDown for one user on an AsyncTask background thread, passing the force
 * flag and the language straight through.
 */
package com.garsavex.guide;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public class SyncDownTask extends AsyncTask<Void, Void, Void>
{
    private long mUserId;
    private boolean mForce;
    private Language mLanguage;

    public SyncDownTask(final long userId, final boolean force, final Language language)
    {
        mUserId = userId;
        mForce = force;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(final Void... params)
    {
        GuideManager.getInstance().syncDown(mUserId, mForce, mLanguage);
        // Only the Language is dropped afterwards; the user id and force flag are primitives, so
        // nothing else is held.
        mLanguage = null;
        return null;
    }
}
