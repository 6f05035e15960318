/*
 * Background task that hands a pending silent sign-in and an identity provider to the account
 * manager, which completes the sign-in off the main thread.
 */
package com.garsavex.account;

import android.os.AsyncTask;

public class CompletePendingIdentityProviderSilentSignInTask extends AsyncTask<Void, Void, Void> {
    private PendingIdentityProviderSilentSignIn mSignIn;
    private IdentityProvider mProvider;

    public CompletePendingIdentityProviderSilentSignInTask(
            PendingIdentityProviderSilentSignIn signIn,
            IdentityProvider provider) {
        mSignIn = signIn;
        mProvider = provider;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().completePendingIdentityProviderSilentSignIn(mSignIn, mProvider);

        // Both references are released after the call so the executed task does not keep them
        // alive.
        mSignIn = null;
        mProvider = null;

        return null;
    }
}
