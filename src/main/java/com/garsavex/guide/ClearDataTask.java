/*
 * Clears stored data for one user id and language by calling GuideManager.clearData on an
 * AsyncTask worker thread, then drops the language reference.
 */
package com.garsavex.guide;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public class ClearDataTask extends AsyncTask<Void, Void, Void>
{
    private long mCurrentUserId;
    private Language mCurrentLanguage;

    public ClearDataTask ( long currentUserId, Language currentLanguage )
    {
        mCurrentUserId = currentUserId;
        mCurrentLanguage = currentLanguage;
    }

    @Override
    protected Void doInBackground ( Void... params )
    {
        GuideManager.getInstance ().clearData ( mCurrentUserId, mCurrentLanguage );
        mCurrentLanguage = null;
        return null;
    }
}
