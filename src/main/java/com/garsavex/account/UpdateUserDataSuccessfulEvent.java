/*
 * Immutable event reporting a successful user-data update, carrying the resulting user and the
 * request code it was given.
 */
package com.garsavex.account;

public final class UpdateUserDataSuccessfulEvent {
    private final User mUser;
    private final String mRequestCode;

    public UpdateUserDataSuccessfulEvent(User user, String requestCode) {
        mUser = user;
        mRequestCode = requestCode;
    }

    public User getUser() {
        return mUser;
    }

    public String getRequestCode() {
        return mRequestCode;
    }
}
