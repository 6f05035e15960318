package com.garsavex.ads;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.DataController;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * A presenter for handling the display of ads on intra-guide interstitial ad position.
 * Follows these rules:
 * <ul>
 *     <li>Only show interstitial if count of global cross-guide actions is a positive multiple of the trigger count</li>
 *     <li>Actions are increased by this presenter's {@link #showAd()} method, therefore this has to be called right before the time of the action</li>
 * </ul>
 *
 * This will not show an interstitial if a guided tours chapter (or a chapter inside one) is requested to be shown.
 */
public final class GuideInternalInterstitialAdPresenter implements AdListener {

    private static final int ACTION_COUNT_TRIGGER = 10;

    private Ad                  mInterstitial;
    private boolean             mIsLoadingAd;
    private Activity            mActivity;
    private Guide               mGuide;
    private Intent              mTargetIntent;

    /**
     * Constructor.
     * @param targetGuide the target guide for showing ads.
     * @param targetActivity the target activity to perform ad requests for. This is never set to null for this presenter.
     * @throws IllegalArgumentException if either the target guide or activity are null.
     */
    public GuideInternalInterstitialAdPresenter(final Guide targetGuide, final Activity targetActivity) {
        if (targetGuide == null || targetActivity == null) {
            throw new IllegalArgumentException("Must pass at minimum a Guide and Activity!");
        }
        mGuide = targetGuide;
        mActivity = targetActivity;
    }

    private void loadAd() {
        // Drops any previous ad first, so an ad that was already shown is never reused for the
        // next trigger.
        mInterstitial = null;

        // Pre-loads only when the next counted action lands on a multiple of the trigger. For
        // example, with a stored count of 19, (19 + 1) % 10 is 0, so a request starts; with 15 the
        // log reports 4 more actions needed.
        long remainder = (getActionCount() + 1) % ACTION_COUNT_TRIGGER;
        if (remainder != 0) {
            TwLog.i(getClass(), "Guide-internal Interstitial trigger count cannot be reached with the next action. Need " + (ACTION_COUNT_TRIGGER - remainder) + " more actions. Skipping request loading...");
            return;
        }

        mIsLoadingAd = true;
        TwLog.i(getClass(), "Guide-internal Interstitial loading started.");
        new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_NAVIGATION, mGuide, this, mActivity).execute();
    }

    /**
     * Called whenever the activity wants to show an ad (after, for example, an interaction).
     * @param targetChapter the chapter that is about to be shown. This can be NULL. If it is a Guided Tours Chapter (or child thereof) this will not display any ad and returns false.
     * @return true if the ad has been shown. False otherwise. Keep in mind where to use the return value to display ads on other containers if this has already been displayed.
     */
    public boolean showAd(final ServerSideChapter targetChapter, final Intent targetIntent) {
        boolean wasShown = false;

        // While an interstitial is on screen, further calls neither count an action nor trigger
        // anything.
        if (mInterstitial != null && mInterstitial.isShown()) {
            TwLog.w(getClass(), "Guide-internal Interstitial already shown.");
        } else if (targetChapter != null && (targetChapter.isGuidedToursChapter() || targetChapter.isInGuidedToursChapter())) {
            // no ads shall be displayed for guided tours chapters (or child thereof)
            TwLog.i(getClass(), "Guide-internal Interstitial disabled for chapter: " + targetChapter);
        } else {
            // The shared preferences are read once here. The remainder is computed for the count
            // this action will produce, not for the stored count.
            long nextActionCount = getActionCount() + 1;
            long remainder = nextActionCount % ACTION_COUNT_TRIGGER;
            // When the trigger is reached without a loaded ad, the action is deliberately not
            // counted. The count stays one short of the multiple, so each later call retries the
            // load until an ad arrives.
            if ( remainder == 0 && mInterstitial == null) {
                // The trigger count is reached but no ad is available, so attempt to load one.
                if ( !mIsLoadingAd ) {
                    loadAd();
                }
                TwLog.i(getClass(), "Guide-internal Interstitial not loaded.");
            } else {
                // count this action
                addAndGetActionCount(1);
                if (remainder != 0) {
                    // no action required, non-matching value
                    TwLog.i(getClass(), "Guide-internal Interstitial trigger action count not yet reached, need " + (ACTION_COUNT_TRIGGER - remainder) + " more chapter openings.");

                    loadAd();
                } else {
                    TwLog.i(getClass(), "Showing Guide-internal Interstitial.");
                    wasShown = true;
                    // Stored before show() so that onAdClosed can start the target activity once
                    // the user dismisses the ad. Only shown ads set it, so the caller must start
                    // the intent itself when false is returned.
                    mTargetIntent = targetIntent;
                    mInterstitial.show();
                    // Starts the next request right away. Since the count was just raised to a
                    // multiple, the next trigger is ten actions away, so this returns early and
                    // only clears mInterstitial.
                    loadAd();
                }
            }
        }
        return wasShown;
    }

    /**
     * See {@link #showAd(ServerSideChapter, android.content.Intent)}.
     */
    public boolean showAd (final Intent targetIntent) {
        return showAd(null, targetIntent);
    }

    /**
     * See {@link #showAd(ServerSideChapter, android.content.Intent)}.
     */
    public boolean showAd() {
        return showAd(null, null);
    }

    @Override
    public void onAdClosed() {
        // mTargetIntent is never cleared, so each later close of an ad starts the last stored
        // intent again.
        if (mActivity != null && mTargetIntent != null) {
            mActivity.startActivity(mTargetIntent);
        }
    }

    @Override
    public void onAdFailedToLoad(final String errorType) {
        mIsLoadingAd = false;
        TwLog.w(getClass(), "Could not load ");
    }

    @Override
    public void onAdOpened() {

    }

    @Override
    public void onAdLoaded(final Ad loadedAd) {
        mInterstitial = loadedAd;
        mIsLoadingAd = false;
    }

    /* ---------------------- */
    /* -- Static accessors -- */
    /* ---------------------- */

    public static long addAndGetActionCount(final long addAmount) {
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        long newValue = preferences.getGuideInternalIntersitialActionCount() + addAmount;
        preferences.setGuideInternalInterstitialActionCount(newValue);
        return newValue;
    }

    public static void resetActionCount() {
        DataController.getInstance().getUserSharedPreferences().setGuideInternalInterstitialActionCount(0);
    }

    public static long getActionCount() {
        return DataController.getInstance().getUserSharedPreferences().getGuideInternalIntersitialActionCount();
    }

    public static long getActionCountTrigger() {
        return (long) ACTION_COUNT_TRIGGER;
    }
}
