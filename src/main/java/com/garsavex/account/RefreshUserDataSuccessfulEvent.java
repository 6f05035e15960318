/*
 * Immutable event reporting a successful user-data refresh, carrying a user.
 */
package com.garsavex.account;

public final class RefreshUserDataSuccessfulEvent {
    private final User mUser;

    public RefreshUserDataSuccessfulEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
