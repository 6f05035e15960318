// Stand-in for Google Sign-In of Google Play services (play-services-auth is served only from
// 15.0.1, which needs play-services-base 15+, while ads and analytics are 8.4.0):
// its API never connects (the client reports API_UNAVAILABLE), nobody is ever signed in, and
// signing out succeeds at once.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.zza<UnavailableClient, GoogleSignInOptions>() {
                @Override
                public UnavailableClient zza(Context context, Looper looper,
                        com.google.android.gms.common.internal.zzf clientSettings, GoogleSignInOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return new UnavailableClient();
                }
            },
            new Api.zzc<UnavailableClient>());

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            // Returns an empty intent that names no screen, unlike Google Play services, whose
            // sign-in intent opens its account picker.
            return new Intent();
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            return new DoneResult<>(new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new DoneResult<>(new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // Ignores the intent it is given and always reports SIGN_IN_REQUIRED with no account,
            // whereas the library reads the sign-in screen's result from that intent.
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
    };

    private Auth() {
    }

    /** The connection the API client asks for: it fails at once. */
    private static final class UnavailableClient implements Api.zzb {
        @Override
        public void zza(GoogleApiClient.zza connectionCallback) {
            connectionCallback.zza(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void zza(com.google.android.gms.common.internal.zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }

    /** A result that is already there; callbacks get it at once. */
    private static final class DoneResult<R extends Result> extends OptionalPendingResult<R> {
        private final R mResult;

        DoneResult(R result) {
            mResult = result;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public R get() {
            return mResult;
        }

        @Override
        public R await() {
            return mResult;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return mResult;
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback) {
            callback.onResult(mResult);
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            callback.onResult(mResult);
        }
    }
}
