/*
 * Immutable event reporting a successful sign-in, carrying the signed-in user.
 */
package com.garsavex.account;

public final class SignInSuccessfulEvent {
    private final User mUser;

    public SignInSuccessfulEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
