/*
 * Background task that calls the account manager's refreshUserData with a language off the main
 * thread, then clears that reference.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class RefreshUserDataTask extends AsyncTask<Void, Void, Void> {
    private Language mLanguage;

    public RefreshUserDataTask(Language language) {
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().refreshUserData(mLanguage);

        mLanguage = null;

        return null;
    }
}
