/*
 * Asks GuideManager, on an AsyncTask background thread, to retry pending mobile sales for the
 * given current user and language.
 */
package com.garsavex.guide;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public class RetryPendingMobileSalesTask extends AsyncTask<Void, Void, Void>
{
    private long mCurrentUserId;
    private Language mLanguage;

    public RetryPendingMobileSalesTask(final long currentUserId, final Language language)
    {
        mCurrentUserId = currentUserId;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(final Void... params)
    {
        GuideManager.getInstance().retryPendingMobileSales(mCurrentUserId, mLanguage);
        // Released after the retry returns; the user id is a primitive and needs no clearing.
        mLanguage = null;
        return null;
    }
}
