package com.garsavex.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garsavex.models.Guide;

/**
 * One ad network integration; AdNetwork builds instances by reflection, so each one needs a
 * no-argument constructor.
 */
public interface AdProvider {

    /**
     * Load an interstitial ad and report the result to the given listener.
     *
     * @param activity   The Activity the interstitial ad is attached to
     * @param guide      The Guide for which the interstitial ad is loaded
     * @param placement  The placement of the interstitial ad
     * @param adListener The listener notified about the ad's state
     */
    void loadInterstitialAd(Activity activity, Guide guide, Placement placement, AdListener adListener);

    void loadInterstitialAd(Activity activity, Intent adData, Guide guide, Placement placement, AdListener adListener);

    /**
     * Lets callers check a placement before asking for an interstitial.
     */
    boolean supportsInterstitial(Placement placement);

    View loadBannerAd(Activity activity, Guide guide, OnAdProvidedListener adProvidedListener);

    /**
     * Returns true if this provider owned and cleared the view; BannerAd stops at the first true.
     */
    boolean clearBannerView(View adView);
}
