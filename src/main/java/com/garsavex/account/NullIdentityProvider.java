/*
 * Placeholder identity provider that returns an empty string as its name, an empty immutable map,
 * and a new NullAuthenticator on each call.
 */
package com.garsavex.account;

import java.util.Collections;
import java.util.Map;

public final class NullIdentityProvider implements IdentityProvider {
    @Override
    public String getUniqueProviderName() {
        return "";
    }

    @Override
    public Map<String, String> getUnmodifiableIdentityDataMap() {
        return Collections.emptyMap();
    }

    @Override
    public Authenticator newAuthenticator() {
        return new NullAuthenticator();
    }
}
