/*
 * No-op Authenticator. Each method only writes an info log entry naming the call; no sign-in
 * starts and no session changes.
 */
package com.garsavex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garsavex.helpers.TwLog;

/**
 * It has no fields, so instances carry no state when serialized through Authenticator.
 */
public class NullAuthenticator implements Authenticator {
    @Override
    public void authenticateForSignIn(Activity activity) {
        TwLog.i(getClass(), "authenticateForSignIn called.");
    }

    @Override
    public void authenticateForSignIn(Fragment fragment) {
        TwLog.i(getClass(), "authenticateForSignIn called.");
    }

    @Override
    public void authenticateForSignInSilently(Context context) {
        TwLog.i(getClass(), "authenticateForSignInSilently called.");
    }

    @Override
    public void invalidateSession(Context context) {
        TwLog.i(getClass(), "invalidateSession called.");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode, resultCode and data are ignored; only the fact of the call is logged.
        TwLog.i(getClass(), "onActivityResult called.");
    }
}
