/*
 * Signs in without showing any UI or contacting a server. Every sign-in entry point posts an
 * AuthenticationSuccessfulEvent on the default EventBus straight away. That event carries a new
 * GarsavexIdentityProvider built from the password given at construction. Invalidating the session
 * is left to the NetworkManager singleton, and activity results are only logged.
 */
package com.garsavex.account.garsavex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.NetworkManager;

import de.greenrobot.event.EventBus;

public class GarsavexAuthenticator implements Authenticator{

    private final String mPassword;

    public GarsavexAuthenticator(String password){
        mPassword = password;
    }

    @Override
    public void authenticateForSignIn(Activity activity) {
        // The activity argument is not used, and the event is posted from the calling thread. The
        // Fragment and silent variants below do exactly the same.
        EventBus.getDefault().post(
                new AuthenticationSuccessfulEvent(new GarsavexIdentityProvider(mPassword)));
    }

    @Override
    public void authenticateForSignIn(Fragment fragment) {
        EventBus.getDefault().post(
                new AuthenticationSuccessfulEvent(new GarsavexIdentityProvider(mPassword)));
    }

    @Override
    public void authenticateForSignInSilently(Context context) {
        EventBus.getDefault().post(
                new AuthenticationSuccessfulEvent(new GarsavexIdentityProvider(mPassword)));
    }

    @Override
    public void invalidateSession(Context context) {
        NetworkManager.getInstance().clearSession();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwLog.i(getClass(), "onActivityResult called.");
    }
}
