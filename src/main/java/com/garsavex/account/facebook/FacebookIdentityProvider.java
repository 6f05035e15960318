/*
 * Holds a Facebook access token as identity data under the key "token", labelled with the provider
 * name "facebook", and can create a fresh FacebookAuthenticator for a new login.
 */
package com.garsavex.account.facebook;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FacebookIdentityProvider implements IdentityProvider {

    private static final String UNIQUE_PROVIDER_NAME = "facebook";
    private static final String KEY_TOKEN = "token";
    private Map<String, String> mUnmodifiableIdentityDataMap;

    /**
     * The backing HashMap never leaves the constructor, so the wrapped map stays fixed at one
     * entry; a null token is stored as a null value.
     */
    public FacebookIdentityProvider(String accessToken) {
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
        return new FacebookAuthenticator();
    }

    public String getToken() {
        return mUnmodifiableIdentityDataMap.get(KEY_TOKEN);
    }
}
