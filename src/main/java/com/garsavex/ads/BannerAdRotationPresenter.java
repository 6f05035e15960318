package com.garsavex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

public abstract class BannerAdRotationPresenter implements OnAdChangedStatusListener {

    private static final int DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS = 500;

    private Guide mGuide;
    private ViewGroup mBannerAdContainer;
    private boolean mShouldAnimate;
    private boolean mAutoStart;
    private BannerAd mBannerAd;
    private volatile boolean mIsRotationInProgress;
    private Activity mActivity;
    private long mRotationInterval;
    private Handler mRotationHandler;
    private Runnable mLoadAd;
    private View mCurrentAdView;
    private View mPreviousAdView;

    public BannerAdRotationPresenter(Activity activity, Guide guide, ViewGroup adContainer, boolean shouldAnimate,
                                     boolean automatic, long rotationInterval) {
        mActivity = activity;
        if (adContainer == null) {
            throw new IllegalArgumentException("The banner ad container must not be null!");
        }
        mGuide = guide;
        mBannerAdContainer = adContainer;
        mShouldAnimate = shouldAnimate;
        mAutoStart = automatic;
        // One LoadAd instance is shared so all pending rotations can be cancelled together.
        mLoadAd = new LoadAd();
        this.mRotationInterval = rotationInterval;
        // Bound to the main looper so that posted show and load steps touch views on the UI
        // thread.
        mRotationHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Call this method to start listening for the Activity's life cycle events.
     */
    public final void onStart() {
        if (mAutoStart) {
            startAdRotation();
        }
    }


    /**
     * Call this method to stop listening for the Activity's life cycle events.
     */
    public final void onStop() {
        stopAdRotation();
    }


    /**
     * Call this method to start the ad rotation.
     */
    public final void startAdRotation() {
        if (mIsRotationInProgress) {
            TwLog.w(getClass(), "Ad rotation already in progress.");
        } else {
            setRotationInProgress(true);
            if (mBannerAd == null) {
                mBannerAd = new BannerAd(mGuide);
            } else {
                // Reloading picks up configuration or purchase changes made since the last
                // rotation and starts again at the first network.
                mBannerAd.reloadProviders();
            }
            mLoadAd.run();
        }
    }


    /**
     * Call this method to stop the ad rotation.
     */
    public final void stopAdRotation() {
        if (!mIsRotationInProgress) {
            TwLog.w(getClass(), "Ad rotation was not running.");
        } else {
            setRotationInProgress(false);
            mBannerAdContainer.removeAllViews();
            // Both the current and the previous views are cleared, because the previous one may
            // not have been released yet.
            mBannerAd.clearBannerView(mCurrentAdView);
            mBannerAd.clearBannerView(mPreviousAdView);
            // Removes every pending ShowAd and LoadAd, so no rotation step can run after stopping.
            mRotationHandler.removeCallbacksAndMessages(null);
            resetViewChanges();
        }
    }


    /**
     * This method is called when a banner ad request has finished, successfully or not.
     *
     * @param bannerAd the ad whose request has finished.
     */
    @Override
    public final void onAdRequestFinished(AbstractAd bannerAd) {
        if (mIsRotationInProgress) {
            //animated hiding of current ad
            if (mBannerAdContainer.getChildCount() != 0) {
                // The hide animation starts at once, and the new ad is shown after it has had its
                // full duration.
                animateAdHidden(mBannerAdContainer);
            }

            if (mBannerAdContainer == null) {
                TwLog.e(getClass(), "The banner container view is null, aborting ad display!");
            } else if (!bannerAd.isLoaded()) {
                TwLog.e(getClass(), "Ad loading failed, aborting ad display!");
                mRotationHandler.postDelayed(mLoadAd, mRotationInterval);
            } else {
                mRotationHandler.postDelayed(new ShowAd(mBannerAd.getAdView()), getHideAdAnimationDuration());
            }
        }
    }

    /**
     * Returns the animation duration in milliseconds to be used for ad shown animations for this BannerAdRotationPresenter.
     * This implementation returns the default 500 milliseconds, override to return another duration if desired.
     *
     * @return the animation duration for showing an ad
     */
    protected int getShowAdAnimationDuration() {
        //for now, return the default 500ms duration
        return DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS;
    }

    /**
     * Returns the animation duration in milliseconds to be used for ad hidden animations for this BannerAdRotationPresenter.
     * This implementation returns the default 500 milliseconds, override to return another duration if desired.
     *
     * @return the animation duration for hiding an ad
     */
    protected int getHideAdAnimationDuration() {
        //for now, return the default 500ms duration
        return DEFAULT_ROTATION_ANIMATION_DURATION_MILLISECONDS;
    }

    /**
     * This method allows hiding of the currently shown ad before the ad view to use is loaded from
     * the ad provider.
     *
     * @param adContainer the ad container
     * @return true if an animation will take place, false otherwise
     */
    protected abstract boolean animateAdHidden(ViewGroup adContainer);

    /**
     * This method allows displaying of the new ad after it has been loaded and added to the ad view container.
     *
     * @param adContainer the ad container
     * @return true if an animation will take place, false otherwise
     */
    protected abstract boolean animateAdShown(ViewGroup adContainer);

    /**
     * This method is called when the banner ad is removed from the container layout.
     */
    protected abstract void resetViewChanges();

    private synchronized void setRotationInProgress(boolean rotationInProgress) {
        mIsRotationInProgress = rotationInProgress;
    }

    private class ShowAd implements Runnable {

        private final View mAdView;

        private ShowAd(View adView) {
            this.mAdView = adView;
        }

        @Override
        public void run() {
            // Checked again because the rotation may have been stopped while this runnable was
            // waiting.
            if (mIsRotationInProgress) {
                mBannerAdContainer.removeAllViews();
                // The previous ad is released only now, after its view has left the container.
                mBannerAd.clearBannerView(mPreviousAdView);
                if (mShouldAnimate) {
                    ViewTreeObserver preDrawObserver = mAdView.getViewTreeObserver();
                    if (!preDrawObserver.isAlive()) {
                        TwLog.e(getClass(), "The ViewTreeObserver for the ad view is not alive, aborting ad display!");
                        return;
                    }
                    // Added before addView so the listener runs on the first pre-draw once the
                    // view is attached.
                    preDrawObserver.addOnPreDrawListener(new OnPreDrawListenerForAdShownAnimation(mAdView));
                } else {
                    mRotationHandler.postDelayed(mLoadAd, mRotationInterval);
                }
                mBannerAdContainer.addView(mAdView);
            }
        }
    }

    private class OnPreDrawListenerForAdShownAnimation implements ViewTreeObserver.OnPreDrawListener {

        private View mAdView;

        private OnPreDrawListenerForAdShownAnimation(View adView) {
            this.mAdView = adView;
        }

        @Override
        public boolean onPreDraw() {
            boolean animationStarted = false;
            if (mIsRotationInProgress) {
                int adHeight = mAdView.getMeasuredHeight();
                int adWidth = mAdView.getMeasuredWidth();
                // Waits for a real measurement; returning false cancels the frame until the size
                // is known.
                if (adHeight != 0 && adWidth != 0) {
                    ViewTreeObserver finalObserver = mAdView.getViewTreeObserver();
                    if (finalObserver.isAlive()) {
                        finalObserver.removeOnPreDrawListener(this);
                    } else {
                        TwLog.w(getClass(), "The ViewTreeObserver for the ad view is not alive.");
                    }
                    animateAdShown(mBannerAdContainer);
                    // The next rotation is timed from when the ad is shown; without animation,
                    // ShowAd schedules it instead.
                    mRotationHandler.postDelayed(mLoadAd, mRotationInterval);
                    animationStarted = true;
                }
            }
            return animationStarted;
        }
    }

    private class LoadAd implements Runnable {
        @Override
        public void run() {
            if (mIsRotationInProgress) {
                // Keeps the old view so ShowAd can release it once the new ad replaces it.
                mPreviousAdView = mCurrentAdView;
                mCurrentAdView = mBannerAd.loadAd(mActivity, BannerAdRotationPresenter.this);
            }
        }
    }
}
