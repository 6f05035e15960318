package com.garsavex.ads;

import android.view.View;

/**
 * An interface which allows a client to receive ad views upon successfully loading an Ad.
 */
public interface OnAdProvidedListener {
    /**
     * Called when a banner ad has been successfully loaded and can be shown.
     * @param successAdView The ad view.
     */
    void onAdProvidedSuccessfully(final View successAdView);

    /**
     * Called when no ad could be loaded at all.
     */
    void onAdProviderFailed();
}
