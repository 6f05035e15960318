/*
 * Turns a provider name into a new authenticator. It scans a fixed list of three identity
 * providers and asks the one whose unique name matches to create the authenticator.
 */
package com.garsavex.account;

import com.garsavex.account.facebook.FacebookIdentityProvider;
import com.garsavex.account.google.GoogleIdentityProvider;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;

import java.util.Arrays;
import java.util.List;

public final class AuthenticatorFactory {
    /**
     * A shared, fixed-size list that gives the lookup order; if two providers report the same
     * name, the first one wins.
     */
    private static final List<IdentityProvider> PROVIDERS = Arrays.asList(
            (IdentityProvider) new GarsavexIdentityProvider(""),
            (IdentityProvider) new FacebookIdentityProvider(""),
            (IdentityProvider) new GoogleIdentityProvider(""));

    public static Authenticator newAuthenticator(String providerName) {
        // A null or empty name skips the scan, and an unknown name also falls through, so callers
        // must handle a null result.
        if (providerName != null && !providerName.isEmpty()) {
            for (IdentityProvider provider : PROVIDERS) {
                if (provider.getUniqueProviderName().equals(providerName))
                    return provider.newAuthenticator();
            }
        }

        return null;
    }
}
