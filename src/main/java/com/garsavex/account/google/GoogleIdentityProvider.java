/*
 * Holds a Google token as identity data under the key "token", labelled with the provider name
 * "google", and can create a fresh GoogleAuthenticator.
 */
package com.garsavex.account.google;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GoogleIdentityProvider implements IdentityProvider {

    private static final String UNIQUE_PROVIDER_NAME = "google";
    private static final String KEY_TOKEN = "token";
    private Map<String, String> mUnmodifiableIdentityDataMap;

    /**
     * GoogleAuthenticator passes the account's ID token here. The map is built once and wrapped
     * unmodifiable, and no other reference to its HashMap is kept.
     */
    public GoogleIdentityProvider(String accessToken) {
        Map<String, String> identityMap = new HashMap<String, String>(1);
        identityMap.put(KEY_TOKEN, accessToken);
        mUnmodifiableIdentityDataMap = Collections.unmodifiableMap(identityMap);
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
        return new GoogleAuthenticator();
    }
}
