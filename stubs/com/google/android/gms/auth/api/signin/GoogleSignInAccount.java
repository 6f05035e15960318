// Stand-in for Google Sign-In of Google Play services (play-services-auth is served only from
// 15.0.1, which needs play-services-base 15+, while ads and analytics are 8.4.0).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mIdToken;

    public GoogleSignInAccount(String idToken) {
        mIdToken = idToken;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
