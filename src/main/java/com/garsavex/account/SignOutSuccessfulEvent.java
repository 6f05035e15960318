/*
 * Immutable event reporting a completed sign-out, with whether it was interactive and the identity
 * provider involved.
 */
package com.garsavex.account;

public final class SignOutSuccessfulEvent {
    private final boolean mInteractive;
    private final IdentityProvider mProvider;

    public SignOutSuccessfulEvent(boolean interactive, IdentityProvider provider) {
        mInteractive = interactive;
        mProvider = provider;
    }

    public IdentityProvider getProvider() {
        return mProvider;
    }

    public boolean isInteractive() {
        return mInteractive;
    }
}
