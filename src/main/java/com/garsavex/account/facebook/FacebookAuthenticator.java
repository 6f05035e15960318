/*
 * Runs Facebook login for the app's Authenticator contract. Every outcome is reported by posting
 * an AuthenticationSuccessfulEvent or an AuthenticationFailedEvent on the default EventBus, not
 * returned. Each entry point first calls initialize, which starts the SDK once and registers this
 * object as the LoginManager callback through its own CallbackManager. Interactive sign-in either
 * reuses a current unexpired token or starts a read-permission login. The host must then pass its
 * activity result to onActivityResult, which the CallbackManager turns into onSuccess, onCancel or
 * onError.
 */
package com.garsavex.account.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link Authenticator} implementation for Facebook.
 */
public final class FacebookAuthenticator implements FacebookCallback<LoginResult>, Authenticator {

    /**
     * Permissions asked for by both interactive login paths, and echoed in their log lines.
     */
    public static final List<String> READ_PERMISSIONS = Arrays.asList(
            "public_profile",
            "user_friends",
            "email");
    /**
     * Created and registered with LoginManager in initialize, so onActivityResult depends on an
     * earlier authenticate or invalidate call on this same instance.
     */
    private transient CallbackManager mCallbackManager;

    /**
     * Idempotent: the SDK is started only if it is not yet initialized, using the application
     * context, and the callback is registered only on the first call per instance.
     */
    private void initialize(Context context) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context.getApplicationContext());
        }
        if (mCallbackManager == null) {
            mCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mCallbackManager, this);
        }
    }

    @Override
    public void invalidateSession(final Context context) {
        initialize(context);
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwLog.i(getClass(), "Received activity result for Facebook authentication.");
        // The CallbackManager returns false for results it does not recognise, such as another
        // request code, and those count as a plain failure. Recognised results arrive at
        // onSuccess, onCancel or onError instead.
        if(!mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            TwLog.w(getClass(), "Activity result could not be handled, authentication failed!");
            EventBus.getDefault().post(new AuthenticationFailedEvent(false));
        }
    }

    @Override
    public void authenticateForSignIn(final Activity activity) {
        initialize(activity);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The refresh runs in the background, and the check below still uses the token read just
        // before it.
        AccessToken.refreshCurrentAccessTokenAsync();
        if (accessToken != null && !accessToken.isExpired()) {
            TwLog.i(getClass(), "Already have a valid token, the user is authenticated.");
            EventBus.getDefault().post(
                    new AuthenticationSuccessfulEvent(new FacebookIdentityProvider(accessToken.getToken())));
        } else {
            TwLog.i(getClass(), "User not authenticated by Facebook. Attempting to authenticate for read with permissions: " + READ_PERMISSIONS);
            LoginManager.getInstance().logInWithReadPermissions(activity, READ_PERMISSIONS);
        }
    }

    @Override
    public void authenticateForSignIn(final Fragment fragment) {
        initialize(fragment.getActivity());
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            TwLog.i(getClass(), "Already have a valid token, the user is authenticated.");
            EventBus.getDefault().post(
                    new AuthenticationSuccessfulEvent(new FacebookIdentityProvider(accessToken.getToken())));
        } else {
            TwLog.i(getClass(), "User not authenticated by Facebook. Attempting to authenticate for read with permissions: " + READ_PERMISSIONS);
            LoginManager loginManager = LoginManager.getInstance();
            // Clearing any current token, possibly an expired one, makes the login below start
            // from no session.
            loginManager.logOut();
            loginManager.logInWithReadPermissions(fragment, READ_PERMISSIONS);
        }
    }

    @Override
    public void authenticateForSignInSilently(Context context) {
        initialize(context);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Unlike the interactive paths, any non-null token counts as success here without an
        // expiry check. No token gives a failure with the cancel flag false.
        String token = (accessToken != null) ? accessToken.getToken() : null;

        if (token != null) {
            EventBus.getDefault().post(
                    new AuthenticationSuccessfulEvent(new FacebookIdentityProvider(token)));
        } else {
            EventBus.getDefault().post(
                    new AuthenticationFailedEvent(false));
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        TwLog.i(getClass(), "Successfully authenticated with Facebook!");
        EventBus.getDefault().post(
                new AuthenticationSuccessfulEvent(
                        new FacebookIdentityProvider(loginResult.getAccessToken().getToken())));
    }

    @Override
    public void onCancel() {
        TwLog.i(getClass(), "The User cancelled the authentication!");
        // The flag passed is true only here, marking a user cancel; every other failure in this
        // class passes false.
        EventBus.getDefault().post(
                new AuthenticationFailedEvent(true));
    }

    @Override
    public void onError(FacebookException e) {
        TwLog.w(getClass(), "Facebook error while authenticating!", e);

        // Drop any existing session after an error
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            LoginManager.getInstance().logOut();
        }
        EventBus.getDefault().post(
                new AuthenticationFailedEvent(false));
    }
}
