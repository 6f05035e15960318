/*
 * Background task that passes a user id, a code, a new password and a language to the account
 * manager's resetPassword on the AsyncTask worker thread.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class ResetPasswordTask extends AsyncTask<Void, Void, Void> {
    private long mUserId;
    private String mCode;
    private String mPassword;
    private Language mLanguage;

    public ResetPasswordTask(long userId, String code, String password, Language language) {
        mUserId = userId;
        mCode = code;
        mPassword = password;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().resetPassword(mUserId, mCode, mPassword, mLanguage);

        // Clears every input afterwards and sets the id to zero, so the finished task keeps
        // neither the code nor the password.
        mUserId = 0;
        mCode = null;
        mPassword = null;
        mLanguage = null;

        return null;
    }
}
