/*
 * Wraps a loaded interstitial as the app's Ad so it is shown at most once. A second show() only
 * logs a warning.
 */
package com.garsavex.ads.dfp;

import com.google.android.gms.ads.InterstitialAd;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdType;
import com.garsavex.helpers.TwLog;

public final class DfpInterstitial implements Ad {

    private InterstitialAd mInterstitialAd;

    private boolean mIsShown;

    DfpInterstitial(InterstitialAd interstitialAd) {
        mInterstitialAd = interstitialAd;
    }

    @Override
    public boolean isShown() {
        return mIsShown;
    }

    @Override
    public void show() {
        if (mIsShown) {
            TwLog.w(getClass(), "Ad already shown!");
        } else {
            // Set before the SDK show() call, so isShown reports true from the first call on.
            mIsShown = true;
            mInterstitialAd.show();
        }
    }

    @Override
    public AdType getType() {
        return AdType.INTERSTITIAL;
    }
}
