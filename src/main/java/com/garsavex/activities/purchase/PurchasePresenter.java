/*
 * Drives the purchase screen for an activity that it holds only weakly. It checks coupon validity
 * through a HAS_VALID coupon request and retries it on error, starts the real-freemium download
 * (guide start screen, possible interstitial, three download tasks), and acts as its own ad
 * listener to preload and show one interstitial. mInterstitial and mLoadingInterstitial are shared
 * between loadInterstitial, the ad callbacks and safeShowInterstitial. Together they keep at most
 * one load in flight and at most one ad held. An ad can be shown only after loadInterstitial has
 * led to onAdLoaded.
 */
package com.garsavex.activities.purchase;

import android.content.Intent;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdRequest;
import com.garsavex.ads.AdType;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.services.download.Mode;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class PurchasePresenter implements Serializable, AdListener {

    private final WeakReference<AbstractFragmentActivity> mActivityReference;
    private Ad mInterstitial;
    private boolean mLoadingInterstitial;
    /**
     * This counter is shared by every validity check of this presenter and is not reset in this
     * class. The first error resends the request (count 1); the next error (count 2 > 1) gives up,
     * and later errors give up straight away.
     */
    private final AtomicInteger mHasValidRetryCount;
    private static final int HAS_VALID_MAX_RETRY_COUNT = 1;

    public interface HasValidListener {
        void onHasValid(int couponId, String discountProductId, boolean neverRedeem, String successMessage);
        void onDoesntHaveValid(String notValidMessage);
    }

    public PurchasePresenter(AbstractFragmentActivity activity) {
        mActivityReference = new WeakReference<>(activity);
        this.mHasValidRetryCount = new AtomicInteger(0);
    }

    public void checkHasValid(Guide guide, final HasValidListener listener) {
        AbstractFragmentActivity activity = mActivityReference.get();
        // Uses the application context. The guide supplies language, guide id and in-app product
        // id.
        CouponRequest couponRequest = new CouponRequest(activity.getApplicationContext(), guide.getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, guide.getGuideId(), guide.getInAppProductId(), null);
        checkHasValid(couponRequest, listener);
    }

    public void checkHasValid(PackageDeal packageDeal, final HasValidListener listener) {
        AbstractFragmentActivity activity = mActivityReference.get();
        // Package deals send 0 as the guide id.
        CouponRequest couponRequest = new CouponRequest(activity.getApplicationContext(), packageDeal.getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, 0, packageDeal.getInAppProductId(), null);
        checkHasValid(couponRequest, listener);
    }

    private void checkHasValid(final CouponRequest couponRequest, final HasValidListener listener) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        // onStart and onCancel do nothing, so a cancelled request notifies no listener.
        networkManager.executeAsyncWithFuture(couponRequest, new ConnectionListener<CouponResponse>() {
            @Override
            public void onStart(Request<CouponResponse> request) {

            }

            @Override
            public void onError(Request<CouponResponse> request, Exception error) {
                int retryCount = mHasValidRetryCount.incrementAndGet();
                if (retryCount > HAS_VALID_MAX_RETRY_COUNT) {
                    notifyHasValidListener(null, listener);
                }
                else {
                    // The same request is resent with this same callback, so a later result or
                    // error comes back here.
                    networkManager.executeAsyncWithFuture(request, this);
                }
            }

            @Override
            public void onFinish(Request<CouponResponse> request, CouponResponse result) {
                notifyHasValidListener(result, listener);
            }

            @Override
            public void onCancel(Request<CouponResponse> request) {

            }
        });
    }

    private void notifyHasValidListener(CouponResponse result, HasValidListener listener) {
        // A null result means the retries ran out. It is reported as not valid with an empty
        // message.
        if (result != null) {
            // Both the HTTP status and the API status must be OK. Otherwise the server's user
            // message is passed to onDoesntHaveValid.
            if (result.isHttpStatusOk() && result.isApiStatusOK()) {
                listener.onHasValid(result.getCouponId(), result.getDiscountProductId(), result.isNeverRedeem(), result.getUserMessage());
            }
            else {
                listener.onDoesntHaveValid(result.getUserMessage());
            }
        }
        else {
            listener.onDoesntHaveValid("");
        }
    }

    public void acquireRealFreemiumPreview(GuideDataModel guideDataModel) {
        TransientGuide listedGuide = guideDataModel.getTransientGuide();
        // Requests the transient guide for the signed-in user at the last known location.
        GuideManager.getInstance().acquireGuideAsync(listedGuide, UserAccountManager.getInstance().getSignedInUser(), false, LocationManager.getInstance().getLastKnownLocation(), null, 0, 0);
    }

    public void startRealFreemiumDownload(final Guide guide) {
        AbstractFragmentActivity activity = mActivityReference.get();
        if (activity != null) {
            activity.startActivity(GuideStartActivity.newIntent(guide, true, activity));
            // When the action count is 0, no ad is shown and the count is raised by 5 instead.
            // Otherwise an interstitial is tried now.
            if (GuideInternalInterstitialAdPresenter.getActionCount() == 0) {
                GuideInternalInterstitialAdPresenter.addAndGetActionCount(5);
            }
            else {
                if (!safeShowInterstitial()) {
                    // If no ad is ready yet, one more attempt runs 1000 ms later on the window's
                    // decor view. A failed second attempt is silent.
                    activity.getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            safeShowInterstitial();
                        }
                    }, 1000);
                }
            }

            // Three download tasks are queued: the guide itself, the street index and the
            // facilities. Only the guide task carries the download_mode extra.
            Intent intent = DownloadManagerService.prepareTaskStartIntent(activity, guide, IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
            intent.putExtra("download_mode", Mode.download);
            activity.startService(intent);

            intent = DownloadManagerService.prepareTaskStartIntent(activity, guide, IGuideTask.TaskType.STREET_INDEX_DOWNLOAD_INSTALL);
            activity.startService(intent);

            intent = DownloadManagerService.prepareTaskStartIntent(activity, guide, IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL);
            activity.startService(intent);
        }
    }

    public boolean isInternetConnectionAvailable() {
        NetworkManager networkManager = NetworkManager.getInstance();
        return networkManager.isActiveNetworkConnected();
    }

    public void loadInterstitial() {
        // Loading happens only when the A/B config enables the real-freemium download procedure.
        if (AbTestingConfig.get().isRealFreemiumDownloadProcedure()) {
            AbstractFragmentActivity activity = mActivityReference.get();
            // A new load starts only when none is pending, the activity is alive, no ad is already
            // held and a network is connected.
            if (!mLoadingInterstitial && activity != null && mInterstitial == null && isInternetConnectionAvailable()) {
                // The flag is set before execute so that a repeat call cannot start a second
                // request.
                mLoadingInterstitial = true;
                AdRequest adRequest = new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_DOWNLOAD, null, this, activity);
                adRequest.execute();
            }
        }
    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdClosed() {
        // After a close the used ad is dropped and the next one is preloaded right away.
        mInterstitial = null;
        loadInterstitial();
    }

    @Override
    public void onAdFailedToLoad(String error) {
        // Clearing the flag lets a later loadInterstitial try again. mInterstitial stays null.
        mLoadingInterstitial = false;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Only interstitials are kept.
        if (ad.getType() == AdType.INTERSTITIAL) {
            mInterstitial = ad;
            mLoadingInterstitial = false;
        }
    }

    public boolean safeShowInterstitial() {
        boolean result = false;
        AbstractFragmentActivity activity = mActivityReference.get();
        // The destroyed fragment manager check keeps the ad from showing over a torn-down
        // activity.
        if (activity != null && !activity.getSupportFragmentManager().isDestroyed() && mInterstitial != null) {
            mInterstitial.show();
            // The ad is single-use: it is cleared once shown, and the return value tells the
            // caller whether anything was displayed.
            mInterstitial = null;
            result = true;
        }
        return result;
    }
}
