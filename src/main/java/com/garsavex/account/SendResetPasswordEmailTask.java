/*
 * Background task that asks the account manager to send a reset-password email to an address in a
 * given language, then clears both references.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class SendResetPasswordEmailTask extends AsyncTask<Void, Void, Void> {
    private String mEmail;
    private Language mLanguage;

    public SendResetPasswordEmailTask(String email, Language language) {
        mEmail = email;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().sendResetPasswordEmail(mEmail, mLanguage);

        mEmail = null;
        mLanguage = null;

        return null;
    }
}
