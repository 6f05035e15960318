/*
 * Immutable event reporting a successful authentication, holding the identity provider that
 * performed it.
 */
package com.garsavex.account;

public final class AuthenticationSuccessfulEvent {
    private final IdentityProvider mProvider;

    public AuthenticationSuccessfulEvent(IdentityProvider provider) {
        mProvider = provider;
    }

    public IdentityProvider getProvider() {
        return mProvider;
    }
}
