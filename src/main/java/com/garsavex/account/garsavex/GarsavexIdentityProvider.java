/*
 * Holds a password as identity data under the provider name "garsavex". The constructor stores it
 * in a one-entry map under the key "password" and keeps only a read-only view of that map.
 * getPassword reads the value back from that view, and newAuthenticator turns it into a
 * GarsavexAuthenticator, so a provider and its authenticator share one password.
 */
package com.garsavex.account.garsavex;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Identity provider for Garsavex user type
 */
public class GarsavexIdentityProvider implements IdentityProvider {

    private static final String UNIQUE_PROVIDER_NAME = "garsavex";
    private static final String KEY_PASSWORD = "password";

    private final Map<String, String> mUnmodifiableIdentityDataMap;

    /**
     * Construct the Garsavex identity provider with its password.
     *
     */
    public GarsavexIdentityProvider(String password) {
        Map<String, String> identityDataMap = new HashMap<>(1);
        identityDataMap.put(KEY_PASSWORD, password);

        // Callers of getUnmodifiableIdentityDataMap cannot change the entry. A null password is
        // stored as is, because HashMap accepts null values, and getPassword then returns null.
        mUnmodifiableIdentityDataMap = Collections.unmodifiableMap(identityDataMap);
    }

    @Override
    public String getUniqueProviderName() {
        return UNIQUE_PROVIDER_NAME;
    }

    @Override
    public Map<String, String> getUnmodifiableIdentityDataMap() {
        return mUnmodifiableIdentityDataMap;
    }

    @Override
    public Authenticator newAuthenticator() {
        return new GarsavexAuthenticator(getPassword());
    }

    public String getPassword(){
        return mUnmodifiableIdentityDataMap.get(KEY_PASSWORD);
    }
}
