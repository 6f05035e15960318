/*
 * Supplies banner ads through the GuJEMSAdView SDK for the app's AdProvider contract;
 * interstitials requested through that contract are reported as unsupported or ignored. A banner
 * request builds a view keyed on the guide name and picks a test or live layout from the test-ads
 * preference. This provider is registered as the view's success, error and empty listener, and the
 * view is stored so those callbacks can hand it to the OnAdProvidedListener or destroy it. A
 * separate guide-download interstitial is requested by broadcasting an intent to the SDK's
 * InterstitialSwitchReceiver, whose success callback clears the open-guide-after-download
 * preference.
 */
package com.garsavex.ads.guj;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdProvider;
import com.garsavex.ads.OnAdProvidedListener;
import com.garsavex.ads.Placement;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.Guide;

import de.guj.ems.mobile.sdk.controllers.IOnAdEmptyListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdErrorListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdSuccessListener;
import de.guj.ems.mobile.sdk.controllers.InterstitialSwitchReceiver;
import de.guj.ems.mobile.sdk.util.SdkUtil;
import de.guj.ems.mobile.sdk.views.GuJEMSAdView;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK calls back on this object, so each loadBannerAd replaces both the stored listener and
 * the stored view. Only the latest banner request is served.
 */
public class GujAdProvider implements AdProvider,
                                      IOnAdEmptyListener,
                                      IOnAdErrorListener,
                                      IOnAdSuccessListener {

    private OnAdProvidedListener mOnAdProvidedListener;
    private volatile GuJEMSAdView mAdView;
    private static final long serialVersionUID = -5411549907301658736L;

    public GujAdProvider() {
    }

    @Override
    public View loadBannerAd(Activity activity,
                             Guide guide,
                             OnAdProvidedListener onAdProvidedListener) {
        // Stored before the request starts, because the SDK callbacks read it from the field.
        mOnAdProvidedListener = onAdProvidedListener;

        final Map<String, Object> customParams = new HashMap<>();
        // The guide name is the only keyword, so guide must be non-null; customParams is passed
        // empty.
        final String[] kws = {guide.getName()};

        UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();

        boolean testAd = prefs.shouldShowTestAds();

        // The same test-ads preference also picks the zone id string shown in the debug toast, so
        // layout and toast stay in step.
        final int layoutId = testAd
                ? R.layout.guj_ad_banner_layout_test
                : R.layout.guj_ad_banner_layout_live;

        // This local shadows the field, which is set only through setCurrentAdView below.
        GuJEMSAdView mAdView = new GuJEMSAdView(activity, customParams, kws, null, layoutId, false);

        mAdView.setOnAdSuccessListener(this);
        mAdView.setOnAdErrorListener(this);
        mAdView.setOnAdEmptyListener(this);

        mAdView.load();

        // Stored after load() is started. The callbacks read this stored field, not the local.
        setCurrentAdView(mAdView);

        if (prefs.shouldShowAdRequestToast()) {
            Toast.makeText(activity.getApplicationContext(),
                    getClass().getSimpleName() +
                            " requesting ad:\n" +
                            "adId = " +
                            activity.getString(testAd
                                    ? R.string.guj_ad_zone_id_test
                                    : R.string.guj_ad_zone_id_live) +
                            ", test ad = " +
                            prefs.shouldShowTestAds(),
                    Toast.LENGTH_LONG
            ).show();
        }

        return mAdView;
    }

    @Override
    public void loadInterstitialAd(Activity activity,
                                   Intent targetIntentAfterShown,
                                   Guide guide,
                                   Placement placement,
                                   AdListener listener) {
    }

    /**
     * Not one of the contract's interstitial methods. It sends a broadcast holding the target
     * intent, zone id and keyword to the SDK's receiver; this class shows no ad and starts no
     * activity itself.
     */
    public void loadGuideDownloadInterstitialAd(Activity activity,
                                                Intent targetIntentAfterShown,
                                                Guide guide) {
        Intent pingbackIntent = new Intent(activity.getApplicationContext(),
                InterstitialSwitchReceiver.class);

        pingbackIntent.putExtra("target", targetIntentAfterShown);
        pingbackIntent.putExtra("timeout", Integer.valueOf(7000));
        pingbackIntent.putExtra("ems_uid", Boolean.valueOf(true));
        pingbackIntent.putExtra("ems_geo", Boolean.valueOf(true));

        UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();

        boolean testAd = prefs.shouldShowTestAds();

        // Test or live zone is chosen by the same preference as the banner layout.
        final String interStitialZoneId = activity.getString(testAd
                ? R.string.guj_ad_interstitial_zone_id_test
                : R.string.guj_ad_interstitial_zone_id_live);

        pingbackIntent.putExtra("ems_zoneId", interStitialZoneId);
        pingbackIntent.putExtra("ems_kw", guide.getName());

        pingbackIntent.putExtra("ems_nkw", Boolean.valueOf(false));
        // The listener travels inside the intent. It is built in a static method, so the anonymous
        // class holds no reference to this provider, and it declares its own serialVersionUID.
        pingbackIntent.putExtra("ems_onAdSuccess", createGuideDownloadSuccessListener());

        SdkUtil.setContext(activity.getApplicationContext());
        activity.sendBroadcast(pingbackIntent);

        if (prefs.shouldShowAdRequestToast()) {
            Toast.makeText(activity.getApplicationContext(),
                    getClass().getSimpleName() +
                            " requesting ad:\n" +
                            "interstitialZoneId = " +
                            activity.getString(testAd
                                    ? R.string.guj_ad_interstitial_zone_id_test
                                    : R.string.guj_ad_interstitial_zone_id_live) +
                            ", test ad = " +
                            prefs.shouldShowTestAds(),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private static IOnAdSuccessListener createGuideDownloadSuccessListener() {
        return new IOnAdSuccessListener() {

            private static final long serialVersionUID = 1L;

            @Override
            public void onAdSuccess() {
                // A successful interstitial clears the open-after-download preference, like the
                // download listener's onAdOpened in the DFP provider.
                DataController.getInstance().getUserSharedPreferences().setOpenGuideAfterDownload(false);
            }
        };
    }

    @Override
    public synchronized void onAdSuccess() {
        // Reports the stored view but, unlike the DFP provider, leaves the field set afterwards.
        mOnAdProvidedListener.onAdProvidedSuccessfully(mAdView);
    }

    @Override
    public synchronized void onAdError(String s, Throwable throwable) {
        // Both error forms and an empty response first destroy the stored view, then report
        // failure; the order is the reverse of the DFP provider's.
        clearBannerView(mAdView);
        mOnAdProvidedListener.onAdProviderFailed();
    }

    @Override
    public synchronized void onAdError(String s) {
        clearBannerView(mAdView);
        mOnAdProvidedListener.onAdProviderFailed();
    }

    @Override
    public synchronized void onAdEmpty() {
        clearBannerView(mAdView);
        mOnAdProvidedListener.onAdProviderFailed();
    }

    @Override
    public synchronized boolean supportsInterstitial(Placement placement) {
        // No placement is served, so callers route interstitials to another provider.
        return false;
    }

    @Override
    public void loadInterstitialAd(Activity activity, Guide guide, Placement placement, AdListener adListener) {
        // Fails at once through the caller's listener instead of leaving it waiting for a
        // callback.
        adListener.onAdFailedToLoad("Interstitial not supported by this provider!");
    }

    private synchronized void setCurrentAdView(final GuJEMSAdView adView) {
        mAdView = adView;
    }

    /**
     * Matches the PublisherAdView nested inside a GuJEMSAdView, since that inner view is the one
     * paused and destroyed.
     */
    private static final Predicate<View> FIND_PUBLISHER_AD_VIEW_PREDICATE = new Predicate<View>() {
        public boolean apply(final View view) {
            return view instanceof PublisherAdView;
        }
    };

    @Override
    public synchronized boolean clearBannerView(final View adView) {
        // Returns true only for a GuJEMSAdView that contains a PublisherAdView. Null, other views,
        // or a GuJ view without one return false.
        if (adView != null && adView instanceof GuJEMSAdView) {
            final GuJEMSAdView gujAdView = (GuJEMSAdView) adView;
            final PublisherAdView publisherAdView =
                    (PublisherAdView)
                            ViewHelper.findViewByPredicate(FIND_PUBLISHER_AD_VIEW_PREDICATE, gujAdView);
            
            if (publisherAdView != null) {
				// A NullPointerException from pause() is logged, and destroy() still runs
				// afterwards.
				try {
					publisherAdView.pause();
				} catch (NullPointerException e) {
					TwLog.w(getClass(), "Failed to clear banner view "
											+ publisherAdView.getClass().getSimpleName() + "!", e);
				}
                publisherAdView.destroy();
                return true;
            }
        }

        return false;
    }

}
