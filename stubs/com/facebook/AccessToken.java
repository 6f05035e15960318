// Stand-in for the Facebook SDK's AccessToken: nobody signs in with Facebook here, so there is
// never a current token.
package com.facebook;

public final class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public static void refreshCurrentAccessTokenAsync() {
    }

    public boolean isExpired() {
        return true;
    }

    public String getToken() {
        return null;
    }
}
