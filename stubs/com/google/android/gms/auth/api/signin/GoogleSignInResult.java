// Stand-in for Google Sign-In of Google Play services (play-services-auth is served only from
// 15.0.1, which needs play-services-base 15+, while ads and analytics are 8.4.0).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    private final GoogleSignInAccount mSignInAccount;
    private final Status mStatus;

    public GoogleSignInResult(GoogleSignInAccount signInAccount, Status status) {
        mSignInAccount = signInAccount;
        mStatus = status;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mSignInAccount;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }
}
