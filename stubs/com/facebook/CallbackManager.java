// Stand-in for the Facebook SDK's CallbackManager: the result of the login screen (FacebookActivity)
// reaches the callback that LoginManager registered, always as a cancelled login.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginResult;

public final class CallbackManager {
    /** The request code the login screen is started with, as the SDK's. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private FacebookCallback<LoginResult> mLoginCallback;

    private CallbackManager() {
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        mLoginCallback = callback;
    }

    /** False for a result that is not the login's, as the SDK answers. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || mLoginCallback == null) {
            return false;
        }
        mLoginCallback.onCancel();
        return true;
    }

    public static final class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
