/*
 * Callbacks for an ad request: load result, failure reason, open and close.
 */
package com.garsavex.ads;

public interface AdListener {

    void onAdLoaded(Ad interstitialAd);

    void onAdFailedToLoad(String reason);

    void onAdOpened();

    void onAdClosed();

}
