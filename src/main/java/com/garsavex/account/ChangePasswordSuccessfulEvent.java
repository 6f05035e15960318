/*
 * Immutable event reporting a successful password change, carrying the updated user.
 */
package com.garsavex.account;

public final class ChangePasswordSuccessfulEvent {
    private final User mUpdated;

    public ChangePasswordSuccessfulEvent(User updated) {
        mUpdated = updated;
    }

    public User getUpdated() {
        return mUpdated;
    }
}
