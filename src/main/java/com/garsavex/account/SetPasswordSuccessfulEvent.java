/*
 * Immutable event reporting that a password was set, carrying the updated user.
 */
package com.garsavex.account;

public final class SetPasswordSuccessfulEvent {
    private final User mUpdated;

    public SetPasswordSuccessfulEvent(User updated) {
        mUpdated = updated;
    }

    public User getUpdated() {
        return mUpdated;
    }
}
