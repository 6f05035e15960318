/*
 * Runs Google Sign-In through a GoogleApiClient and reports outcomes as
 * AuthenticationSuccessfulEvent or AuthenticationFailedEvent posts on the default EventBus,
 * carrying the account's ID token. Each public entry point calls initialize, which builds the
 * sign-in options and client once and starts a connection when none is up or in progress. Work
 * that needs a connected client runs at once if the client is connected. Otherwise it waits in a
 * single pending slot that onConnected runs or onConnectionFailed discards. Interactive sign-in
 * signs out, launches the sign-in intent, and finishes when the host forwards the result to
 * onActivityResult.
 */
package com.garsavex.account.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.garsavex.R;
import com.garsavex.account.AuthenticationFailedEvent;
import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

public class GoogleAuthenticator implements Authenticator, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * Request code used when starting the sign-in activity; onActivityResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 1;

    private transient GoogleApiClient mApiClient;
    private transient GoogleSignInOptions mSignInOptions;

    /**
     * One slot only: a second call made before the client connects replaces the first. So
     * authenticateForSignIn followed by invalidateSession leaves just the sign-out to run.
     */
    private transient volatile Runnable mPendingRunnable;
    /**
     * Set by the authenticate calls and cleared by invalidateSession, by onConnected when it runs
     * pending work, and by onConnectionFailed. A connection failure reports an event only while
     * this is set.
     */
    private transient volatile boolean mIsAuthenticating;

    /**
     * The options request an ID token for the client id in the string resource, plus the email.
     * They must exist before the client is built, because the client is configured with them.
     */
    private void initialize(Context context) {

        if (mSignInOptions == null) {
            mSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(context.getString(R.string.google_identity_server_client_id))
                    .requestEmail()
                    .build();
        }

        if (mApiClient == null) {
            mApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, mSignInOptions)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // Called on first build; a client left disconnected is connected again below.
            mApiClient.connect();
        } else if (!mApiClient.isConnected() && !mApiClient.isConnecting()) {
            mApiClient.connect();
        }
    }

    @Override
    public void authenticateForSignIn(final Activity activity) {
        initialize(activity);
        setAuthenticating(true);
        // Launches the sign-in activity once sign-out completes, whatever the returned status.
        final ResultCallback<Status> callback = new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mApiClient);
                activity.startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
            }
        };

        // Signing out first clears the account chosen earlier, so the sign-in intent starts
        // without it.
        if (mApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mApiClient).
                    setResultCallback(callback);
        } else {
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    Auth.GoogleSignInApi.signOut(mApiClient).
                            setResultCallback(callback);
                }
            });
        }
    }

    @Override
    public void authenticateForSignIn(final Fragment fragment) {
        initialize(fragment.getActivity());
        setAuthenticating(true);
        final ResultCallback<Status> callback = new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mApiClient);
                fragment.startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
            }
        };
        if (mApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mApiClient).
                    setResultCallback(callback);
        } else {
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    Auth.GoogleSignInApi.signOut(mApiClient).
                            setResultCallback(callback);
                }
            });
        }
    }

    @Override
    public void authenticateForSignInSilently(final Context context) {
        initialize(context);
        setAuthenticating(true);

        // Same run-now-or-defer pattern as the interactive paths; the deferred form runs from
        // onConnected.
        if (mApiClient.isConnected()) {
            signInSilently();
        } else {
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    signInSilently();
                }
            });
        }
    }

    private void signInSilently() {
        OptionalPendingResult<GoogleSignInResult> optionalPendingResult =
                Auth.GoogleSignInApi.silentSignIn(mApiClient);
        // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
        // and the GoogleSignInResult will be available instantly.
        if (optionalPendingResult.isDone()) {
            // A result that is already done may still hold no account; that case is posted as a
            // failure with the cancel flag false.
            GoogleSignInAccount account = optionalPendingResult.get().getSignInAccount();
            if (account != null) {
                EventBus.getDefault().post(
                        new AuthenticationSuccessfulEvent(new GoogleIdentityProvider(account.getIdToken())));
            } else {
                EventBus.getDefault().post(
                        new AuthenticationFailedEvent(false));
            }
        } else {
            // When no cached answer is ready, the outcome is posted later from this callback,
            // using the same account check.
            optionalPendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult result) {
                    GoogleSignInAccount account = result.getSignInAccount();
                    if (account != null) {
                        EventBus.getDefault().post(
                                new AuthenticationSuccessfulEvent(new GoogleIdentityProvider(account.getIdToken())));
                    } else {
                        EventBus.getDefault().post(
                                new AuthenticationFailedEvent(false));
                    }
                }
            });
        }
    }

    @Override
    public void invalidateSession(final Context context) {
        initialize(context);
        // Clearing the flag means a later connection failure posts no failure event for a
        // sign-out.
        setAuthenticating(false);
        if (mApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mApiClient);
        } else {
            setPendingRunnable(new Runnable() {
                @Override
                public void run() {
                    Auth.GoogleSignInApi.signOut(mApiClient);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            // For example, RESULT_CANCELED from a back press posts a failure with the flag true;
            // any other non-OK code posts it with false.
            if (resultCode != Activity.RESULT_OK) {
                EventBus.getDefault().post(
                        new AuthenticationFailedEvent(resultCode == Activity.RESULT_CANCELED));
            } else {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // A missing result and a result without an account both end as a failure with the
                // flag false.
                GoogleSignInAccount account = result != null ? result.getSignInAccount() : null;

                if (account != null) {
                    EventBus.getDefault().post(
                            new AuthenticationSuccessfulEvent(new GoogleIdentityProvider(account.getIdToken())));
                } else {
                    EventBus.getDefault().post(
                            new AuthenticationFailedEvent(false));
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Drops pending work so a later successful connection will not run it.
        setPendingRunnable(null);
        if (mIsAuthenticating) {
            setAuthenticating(false);
            // The flag is true only when the connection error code is ConnectionResult.CANCELED.
            EventBus.getDefault().post(
                    new AuthenticationFailedEvent(connectionResult.getErrorCode() == ConnectionResult.CANCELED));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mPendingRunnable != null) {
            // The slot is copied and emptied before running, and the flag is cleared. So the work
            // runs at most once, and a later connection failure reports nothing.
            setAuthenticating(false);
            Runnable runnable = mPendingRunnable;
            setPendingRunnable(null);
            runnable.run();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        TwLog.i(getClass(), "onConnectionSuspended: " + i);
    }

    /**
     * Both setters synchronize on this instance, while reads of the two volatile fields elsewhere
     * take no lock.
     */
    private synchronized void setPendingRunnable(Runnable runnable) {
        mPendingRunnable = runnable;
    }

    private synchronized void setAuthenticating(boolean isAuthenticating) {
        mIsAuthenticating = isAuthenticating;
    }
}
