/*
 * Background task that asks the account manager to set a password in a given language, then drops
 * the password and language references.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class SetPasswordTask extends AsyncTask<Void, Void, Void> {
    private String mPassword;
    private Language mLanguage;

    public SetPasswordTask(String password, Language language) {
        mPassword = password;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().setPassword(mPassword, mLanguage);

        mPassword = null;
        mLanguage = null;

        return null;
    }
}
