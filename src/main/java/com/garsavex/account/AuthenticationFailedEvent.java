/*
 * Immutable event reporting a failed authentication, with a flag that tells whether it was
 * canceled.
 */
package com.garsavex.account;

public final class AuthenticationFailedEvent {
    private final boolean mCanceled;

    public AuthenticationFailedEvent(boolean canceled) {
        mCanceled = canceled;
    }

    public boolean isCanceled() {
        return mCanceled;
    }
}
