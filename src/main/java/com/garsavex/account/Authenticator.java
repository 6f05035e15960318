/*
 * Contract for authenticators: an interactive sign-in started from an activity or a support
 * fragment, a silent sign-in from a context, session invalidation, and a hook for activity
 * results.
 */
package com.garsavex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * Extends Serializable, so each implementation and the fields it holds must be serializable.
 */
public interface Authenticator extends Serializable {
    void authenticateForSignIn(Activity activity);
    void authenticateForSignIn(Fragment fragment);
    void authenticateForSignInSilently(Context context);
    void invalidateSession(Context context);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
