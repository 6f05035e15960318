/*
 * Background task that asks the account manager to extend the session. It passes a force-sign-in
 * flag, the foreground and online state, and a language.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public class ExtendSessionTask extends AsyncTask<Void, Void, Void> {
    private boolean mForceSignIn;
    private boolean mIsInForeground;
    private boolean mIsOnline;
    private Language mLanguage;

    public ExtendSessionTask(boolean forceSignIn, boolean isInForeground, boolean isOnline, Language language) {
        mForceSignIn = forceSignIn;
        mIsInForeground = isInForeground;
        mIsOnline = isOnline;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().extendSession(mForceSignIn, mIsInForeground, mIsOnline, mLanguage);

        // Only the language reference is dropped after the call; the three flags are primitives
        // and keep their values.
        mLanguage = null;

        return null;
    }
}
