/*
 * Background task that passes a user id, username, password and language to the account manager's
 * checkUserInput on the AsyncTask worker thread.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class CheckUserInputTask extends AsyncTask<Void, Void, Void> {
    private long mUserId;
    private String mUsername;
    private String mPassword;
    private Language mLanguage;

    public CheckUserInputTask(long userId, String username, String password, Language language) {
        mUserId = userId;
        mUsername = username;
        mPassword = password;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().checkUserInput(mUserId, mUsername, mPassword, mLanguage);

        // Resets every field after the call so the finished task holds no credentials; the id is
        // set to zero because a long cannot be null.
        mUserId = 0;
        mUsername = null;
        mPassword = null;
        mLanguage = null;

        return null;
    }
}
