/*
 * Supplies banner and interstitial ads through the Google Mobile Ads library for the app's
 * AdProvider contract. For a banner, it picks an ad unit from the placement, the ad type and a
 * premium flag, then sends the result to an OnAdProvidedListener through this provider's own
 * AdListener callbacks. The premium flag is set when the signed-in user has acquired the guide and
 * its data model reports isValue. Between the request and its callback, the pending banner sits in
 * a volatile field, so only the latest banner request is tracked. Interstitials go through one of
 * two inner listeners: one forwards events to the app's AdListener, the other shows the ad itself
 * and opens a target intent after a guide download.
 */
package com.garsavex.ads.dfp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.garsavex.DataController;
import com.garsavex.account.UserAccountManager;
import com.garsavex.ads.AdProvider;
import com.garsavex.ads.AdType;
import com.garsavex.ads.OnAdProvidedListener;
import com.garsavex.ads.Placement;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;

import java.lang.ref.WeakReference;

/**
 * Each banner it creates uses this object as its listener, so the onAdLoaded and onAdFailedToLoad
 * overrides at the bottom receive that banner's events.
 */
public class DfpAdProvider extends AdListener implements AdProvider {

    /**
     * Each loadBannerAd call replaces this, and the banner callbacks read it. A second request
     * before the first banner answers sends both results to the newer listener.
     */
    private OnAdProvidedListener mOnAdProvidedListener;

    /**
     * Holds the banner waiting for its load result. It is set in loadBannerAd and nulled once
     * onAdLoaded has handed it on or onAdFailedToLoad has destroyed it.
     */
    private volatile AdView mAdView;

    public DfpAdProvider() {
    }

    /**
     * Creates a new {@link AdView} based on provided {@code activity},
     * {@code guide} and {@code onAdProvidedListener}.
     */
    @Override
    public View loadBannerAd(final Activity activity,
                             final Guide guide,
                             final OnAdProvidedListener onAdProvidedListener) {
        // When ads are disabled, this returns before the listener is stored or any request is
        // made, so the caller gets null and no callback.
        if (!AdsHelper.areAdsEnabled(activity)) {
            return null;
        }

        mOnAdProvidedListener = onAdProvidedListener;

        TwLog.i(getClass(), "setupBannerAD");

        AdView bannerView = new AdView(activity);

        bannerView.setAdSize(AdSize.BANNER);

        GuideDataModel guideData;

        // The guide must be non-null here, since getGuideId is called on it directly. The
        // four-argument interstitial overload is the one that guards against null.
        guideData = GuideManager.getInstance()
                                .getCurrentGuideList()
                                .getGuideDataModel(guide.getGuideId());

        // Premium needs all three checks. A guide missing from the current list gives a null data
        // model and counts as not premium, as does an acquired guide whose isValue is false.
        final boolean isPremium = guideData != null &&
                                  guideData.isAcquired(UserAccountManager.getInstance()
                                                                         .getSignedInUserId()) &&
                                  guideData.isValue();
        // The premium flag is the only guide-dependent input to the ad unit choice. Placement and
        // type are fixed to GUIDE and BANNER for banners.
        final String adUnitId = AdsHelper.getAdUnit(activity,
                                                    Placement.GUIDE,
                                                    AdType.BANNER,
                                                    isPremium
        );
        bannerView.setAdUnitId(adUnitId);

        // Routes this banner's load events to the provider-level callbacks, which look up the
        // listener and view in the fields rather than in this local.
        bannerView.setAdListener(this);

        final UserSharedPreferences prefs = DataController.getInstance()
                                                          .getUserSharedPreferences();
        // Shows a debug toast only when the user preference asks for it. The toast shows the
        // chosen unit id and the test-ads flag.
        if (prefs.shouldShowAdRequestToast()) {
            Toast.makeText(activity.getApplicationContext(),
                           getClass().getSimpleName() +
                           " requesting ad:\n" +
                           adUnitId +
                           ", test ad = " +
                           prefs.shouldShowTestAds(),
                           Toast.LENGTH_LONG
            ).show();
        }

        // The request carries the guide-specific extra parameters built by AdsHelper, the same
        // builder the interstitial paths use.
        bannerView.loadAd(AdsHelper.getAdRequestWithAdditionalParams(guide));
        TwLog.i(getClass(), "Ad unit: " + adUnitId);

        // Recorded through the synchronized setter so that onAdFailedToLoad can destroy this exact
        // view and onAdLoaded can pass it to the listener.
        setCurrentAdView(bannerView);

        return bannerView;
    }

    /**
     * Shared body for the overload that takes a target intent. It uses the same premium check as
     * banners, but the placement comes from the caller, and the given SDK listener receives every
     * interstitial event.
     */
    private void loadInterstitialAd(final Activity activity,
                                    final Intent targetIntentAfterShown,
                                    final Guide guide, Placement placement,
                                    final com.google.android.gms.ads.AdListener adListener
    ) {

        // Same lookup as the banner path, again without a null check on guide.
        GuideDataModel guideData =
                GuideManager.getInstance()
                            .getCurrentGuideList()
                            .getGuideDataModel(guide.getGuideId());

        final boolean isPremium = guideData != null &&
                                  guideData.isAcquired(UserAccountManager.getInstance()
                                                                         .getSignedInUserId()) &&
                                  guideData.isValue();

        final String newInterstitialAdId =
                AdsHelper.getAdUnit(activity,
                                    placement,
                                    AdType.INTERSTITIAL,
                                    isPremium
                );

        final InterstitialAd interstitialAD = new InterstitialAd(activity);
        interstitialAD.setAdUnitId(newInterstitialAdId);

        // The download listener needs the ad so it can call show() from onAdLoaded. Handing it
        // over before setAdListener and loadAd means the reference exists before any callback can
        // arrive.
        if (adListener instanceof InterstitialGuideDownloadListener) {
            ((InterstitialGuideDownloadListener) adListener).setInterstitialAd(interstitialAD);
        }

        interstitialAD.setAdListener(adListener);


        // The request goes out before the toast and log, so those steps cannot delay or block it.
        interstitialAD.loadAd(AdsHelper.getAdRequestWithAdditionalParams(guide));

        final UserSharedPreferences prefs = DataController.getInstance()
                                                          .getUserSharedPreferences();
        if (prefs.shouldShowAdRequestToast()) {
            Toast.makeText(activity.getApplicationContext(),
                           getClass().getSimpleName() +
                           " requesting ad:\n" +
                           newInterstitialAdId +
                           ", test ad = " +
                           prefs.shouldShowTestAds(),
                           Toast.LENGTH_LONG
            ).show();
        }

        TwLog.i(getClass(), "Ad unit: " + newInterstitialAdId);
    }

    /**
     * An InterstitialGuideDownloadListener shows the ad once loaded and opens the target intent
     * afterwards; the given app listener is not called.
     */
    @Override
    public void loadInterstitialAd(Activity activity,
                                   Intent targetIntentAfterShown,
                                   Guide guide,
                                   Placement placement,
                                   com.garsavex.ads.AdListener listener) {
        loadInterstitialAd(activity, targetIntentAfterShown, guide, placement,
                new InterstitialGuideDownloadListener(activity, guide, targetIntentAfterShown));
    }

    @Override
    public boolean supportsInterstitial(Placement placement) {
        // Every placement is accepted, so callers can always route interstitials here.
        return true;
    }

    @Override
    public void loadInterstitialAd(final Activity activity,
                                   final Guide guide,
                                   final Placement placement,
                                   final com.garsavex.ads.AdListener adListener
    ) {

        // Unlike the other paths, a null guide is allowed here: it yields no data model and so a
        // non-premium ad unit.
        GuideDataModel guideData =
                guide != null ? GuideManager.getInstance()
                                            .getCurrentGuideList()
                                            .getGuideDataModel(guide.getGuideId()) : null;

        final boolean isPremium = guideData != null &&
                                  guideData.isAcquired(UserAccountManager.getInstance()
                                                                         .getSignedInUserId()) &&
                                  guideData.isValue();

        final String newInterstitialAdId = AdsHelper.getAdUnit(activity,
                                                               placement,
                                                               AdType.INTERSTITIAL,
                                                               isPremium
        );

        final InterstitialAd interstitialAD = new InterstitialAd(activity);
        interstitialAD.setAdUnitId(newInterstitialAdId);
        // The wrapper also carries the ad, so that on load it can return a DfpInterstitial the
        // caller shows when it chooses.
        interstitialAD.setAdListener(new SimpleAdListenerWrapper(adListener, interstitialAD));
        interstitialAD.loadAd(AdsHelper.getAdRequestWithAdditionalParams(guide));

        final UserSharedPreferences prefs = DataController.getInstance()
                                                          .getUserSharedPreferences();
        if (prefs.shouldShowAdRequestToast()) {
            Toast.makeText(activity.getApplicationContext(),
                           getClass().getSimpleName() +
                           " requesting ad:\n" +
                           newInterstitialAdId +
                           ", test ad = " +
                           prefs.shouldShowTestAds(),
                           Toast.LENGTH_LONG
            ).show();
        }

        TwLog.i(getClass(), "Ad unit: " + newInterstitialAdId);
    }


    /**
     * Forwards each SDK interstitial callback one to one to the app's AdListener.
     * onAdLeftApplication is not overridden, so that event is not passed on.
     */
    private class SimpleAdListenerWrapper extends com.google.android.gms.ads.AdListener {

        private com.garsavex.ads.AdListener mListener;
        private InterstitialAd mInterstitialAd;

        SimpleAdListenerWrapper(com.garsavex.ads.AdListener listener, InterstitialAd interstitialAd) {
            mListener = listener;
            mInterstitialAd = interstitialAd;
        }

        @Override
        public void onAdClosed() {
            mListener.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // The integer code becomes a message string; for example, code 3 is reported as "DFP
            // error code: 3".
            mListener.onAdFailedToLoad("DFP error code: " + errorCode);
        }

        @Override
        public void onAdOpened() {
            mListener.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            // Does not show the ad. It wraps it so the app listener decides when to show it, and
            // the wrapper ensures it is shown at most once.
            mListener.onAdLoaded(new DfpInterstitial(mInterstitialAd));
        }
    }


    /**
     * Handles an interstitial shown around a guide download. It shows the ad as soon as it loads.
     * On close, it either starts the target intent or, if the download is still running, sets the
     * open-after-download preference. The activity, guide and ad are held only weakly, so this
     * listener does not keep them reachable.
     */
    private class InterstitialGuideDownloadListener
            extends com.google.android.gms.ads.AdListener {

        private WeakReference<Activity> mActivityWeakReference;
        private WeakReference<InterstitialAd> mAdWeakReference;
        private WeakReference<Guide> weakReferenceGuide;
        /**
         * Held strongly, unlike the other three references, so the target intent is still there
         * when the ad closes.
         */
        private Intent mTargetIntent;

        public InterstitialGuideDownloadListener(final Activity activity, final Guide guide,
                                                 final Intent targetIntentAfterShown) {
            super();
            mActivityWeakReference = new WeakReference<>(activity);
            weakReferenceGuide = new WeakReference<>(guide);
            mTargetIntent = targetIntentAfterShown;
        }

        @Override
        public void onAdLoaded() {
            // Shows the ad only if setInterstitialAd was called and the ad is still reachable;
            // otherwise the loaded ad is never shown.
            if (mAdWeakReference != null && mAdWeakReference.get() != null) {
                TwLog.i(getClass(), "Guide download interstitial received: " + mAdWeakReference.get());
                mAdWeakReference.get().show();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Only logs the failure: no app listener is told, and the target intent is not
            // started.
            InterstitialAd adWeakReference = mAdWeakReference != null
                                             ? mAdWeakReference.get()
                                             : null;
            TwLog.w(getClass(), "Guide download interstitial failed: " +
                                (adWeakReference == null ? "" : adWeakReference) +
                                ". Error code: " + errorCode);
        }

        @Override
        public void onAdOpened() {
            if (mActivityWeakReference == null) {
                TwLog.w(getClass(), "Guide download interstitial: activity reference is null!");
            } else {
                TwLog.i(getClass(), "Guide download interstitial shown: " + mAdWeakReference.get());
                Activity mActivity = mActivityWeakReference.get();
                if (mActivity == null) {
                    TwLog.w(getClass(), "Guide download interstitial: " +
                                        "lost activity reference!");
                } else {
                    // Opening the ad clears the open-after-download flag. onAdClosed sets it again
                    // only while the download is unfinished.
                    DataController.getInstance()
                                   .getUserSharedPreferences()
                                   .setOpenGuideAfterDownload(false);
                }
            }
        }

        @Override
        public void onAdClosed() {
            if (mActivityWeakReference == null) {
                TwLog.e(getClass(), "Guide download interstitial: " +
                                    "activity reference is null!");
            } else {
                TwLog.e(getClass(), "onDismissScreen" +
                                    mAdWeakReference.get());
                Activity activity = mActivityWeakReference.get();
                Guide guide = weakReferenceGuide.get();
                // If the activity or the guide has been released, nothing is opened and the flag
                // is left as onAdOpened set it; each case is only logged.
                if (activity == null) {
                    TwLog.e(getClass(), "interstitial dismissScreen(); " +
                                        "activity is null. " +
                                        mAdWeakReference.get());
                } else if (guide == null) {
                    TwLog.e(getClass(), "interstitial dismissScreen(); " +
                                        "guide is null. " +
                                        mAdWeakReference.get());
                } else {
                    final UserSharedPreferences prefs = DataController.getInstance()
                                                                      .getUserSharedPreferences();

                    // When the download has already finished, the target screen opens now.
                    // Otherwise only the preference is set, leaving the opening to code that reads
                    // it later.
                    if (prefs.isGuideDownloadFinished()) {
                        activity.startActivity(mTargetIntent);
                    } else {
                        prefs.setOpenGuideAfterDownload(true);
                    }

                }
            }
        }

        /**
         * Must be called before the ad loads, otherwise onAdLoaded has no ad to show.
         */
        public void setInterstitialAd(final InterstitialAd interstitialAd) {
            mAdWeakReference = new WeakReference<>(interstitialAd);
        }
    }

    /**
     * Hands the pending banner to the listener, then drops the field so the provider no longer
     * holds it. The view is owned by whoever received it from loadBannerAd.
     */
    @Override
    public void onAdLoaded() {
        mOnAdProvidedListener.onAdProvidedSuccessfully(mAdView);
        mAdView = null;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The listener is notified first, then the pending banner is paused and destroyed. If the
        // field is already null, clearBannerView returns false and nothing is destroyed.
        mOnAdProvidedListener.onAdProviderFailed();
        clearBannerView(mAdView);
        mAdView = null;
    }

    /**
     * Opened, closed and left-application events of banners are not passed on to the
     * OnAdProvidedListener.
     */
    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }

    /**
     * Synchronized like clearBannerView, so storing a banner and releasing one do not interleave
     * on this provider.
     */
    private synchronized void setCurrentAdView(final AdView adView) {
        mAdView = adView;
    }

    @Override
    public synchronized boolean clearBannerView(View adView) {
        // Only AdView instances are paused and destroyed. Null or any other View returns false,
        // which tells the caller this provider did not release it.
        if (adView != null && adView instanceof AdView) {
            // This local shadows the field; releasing a view here leaves the stored field
            // unchanged.
            final AdView mAdView = (AdView) adView;
            mAdView.pause();
            mAdView.destroy();
            return true;
        }
        return false;
    }


}
