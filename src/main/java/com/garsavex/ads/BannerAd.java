/*
 * Loads one banner ad through AbstractAd's provider failover. The request is stored as a Callable,
 * so the first load and each retry call the provider at the current index in the same way. A
 * provider may return its view directly. The view it later reports is kept for getAdView().
 */
package com.garsavex.ads;

import android.app.Activity;
import android.view.View;

import com.garsavex.models.Guide;

import java.util.List;
import java.util.concurrent.Callable;

public class BannerAd extends AbstractAd {

    private Callable<View> mCallable = null;
    private View mAdView;

    public BannerAd(Guide guide) {
        super(guide);
    }

    public View loadAd(final Activity activity, OnAdChangedStatusListener listener) {
        View result = null;
        // With no providers the Callable is cleared and no listener is set, so any later retry
        // returns null.
        if (getProviders().isEmpty()) {
            mCallable = null;
        } else {
            setChangeStatusListener(listener);
            mCallable = new Callable<View>() {
                @Override
                public View call() throws Exception {
                    AdProvider currentProvider = getAdProvider();
                    //if provider is null, onAdProvidedSuccessfully() will not be called, hence result will not be posted back to caller
                    return currentProvider == null ? null : currentProvider.loadBannerAd(activity, getGuide(), BannerAd.this);
                }
            };
            // The returned view may be null even when a provider will report an ad later through
            // onAdProvidedSuccessfully().
            result = callBanner();
        }
        return result;
    }

    public void clearBannerView(View adView) {
        List<AdProvider> providers = getProviders();
        for (AdProvider provider : providers) {
            // Stops at the first provider that reports it cleared the view.
            if (provider.clearBannerView(adView)) {
                break;
            }
        }
    }

    @Override
    protected void loadAd() {
        callBanner();
    }

    private View callBanner() {
        View result;
        if (mCallable == null) {
            result = null;
        } else {
            try {
                result = mCallable.call();
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    @Override
    public void onAdProvidedSuccessfully(View adView) {
        mAdView = adView;
        super.onAdProvidedSuccessfully(adView);
    }

    /**
     * Return the current loaded ad view
     * @return returns the current ad view
     */
    public View getAdView() {
        return mAdView;
    }

    @Override
    protected void onAdFailureFinalize() {
        // After the last provider fails, getAdView() returns null instead of an old ad.
        mAdView = null;
    }

}
