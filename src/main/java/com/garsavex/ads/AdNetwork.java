package com.garsavex.ads;

import com.garsavex.ads.dfp.DfpAdProvider;
import com.garsavex.ads.guj.GujAdProvider;

/**
 * Represents different Ad Networks that can be returned from the server in
 * preferred order list.
 */
public enum AdNetwork {
    /**
     * Means ads are disabled; it has no provider class.
     */
    NONE(null),
    DFP(DfpAdProvider.class),
    GUJ(GujAdProvider.class);

    private Class<? extends AdProvider> mProviderType;

    AdNetwork(Class<? extends AdProvider> adProviderClass) {
        mProviderType = adProviderClass;
    }

    /**
     * Creates an instance of the provider, which is associated with this ad network.
     *
     * @return an instance of the AdProvider associated with this ad network
     * @throws IllegalStateException in case an instance of this ad network provider cannnot be created.
     */
    public AdProvider newProviderInstance() {
        if (this == NONE) {
            throw new IllegalStateException("Attempting to instantiate provider for AdNetwork NONE!");
        }
        try {
            // Needs a public no-argument constructor; any reflection error becomes an
            // IllegalStateException that keeps only the network name.
            return mProviderType.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Could not instantiate provider for AdNetwork " + name() + ".");
        }
    }
}
