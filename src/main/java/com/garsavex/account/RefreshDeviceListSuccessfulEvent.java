/*
 * Immutable event reporting a successful device-list refresh, carrying a user object.
 */
package com.garsavex.account;

public final class RefreshDeviceListSuccessfulEvent {
    private final User mUser;

    public RefreshDeviceListSuccessfulEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
