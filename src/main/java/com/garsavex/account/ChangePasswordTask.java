/*
 * Background task that passes the old password, the new password and a language to the account
 * manager's changePassword on the AsyncTask worker thread.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class ChangePasswordTask extends AsyncTask<Void, Void, Void> {
    private String mOldPassword;
    private String mNewPassword;
    private Language mLanguage;

    public ChangePasswordTask(String oldPassword, String newPassword, Language language) {
        mOldPassword = oldPassword;
        mNewPassword = newPassword;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().changePassword(mOldPassword, mNewPassword, mLanguage);

        // Drops the passwords and the language once the call returns, so the finished task no
        // longer references them.
        mOldPassword = null;
        mNewPassword = null;
        mLanguage = null;

        return null;
    }
}
