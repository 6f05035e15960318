// Stand-in for the Facebook SDK's LoginResult: no login succeeds here, so none is ever made.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private LoginResult() {
    }

    public AccessToken getAccessToken() {
        return null;
    }
}
