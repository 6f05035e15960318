/*
 * Contract for an identity source: a unique name, a read-only identity data map and a factory for
 * authenticators.
 */
package com.garsavex.account;

import java.io.Serializable;
import java.util.Map;

public interface IdentityProvider extends Serializable {
    String getUniqueProviderName();
    Map<String, String> getUnmodifiableIdentityDataMap();
    Authenticator newAuthenticator();
}
