/*
 * Fans each analytics event out to a list of backend analyzers, so callers report an event once
 * and every enabled backend receives it. initialize builds that list from boolean resources, then
 * starts each backend and gives it a device-based client ID. Every other method loops over the
 * same list in insertion order. The list is only created in initialize, so any other call made
 * first hits a null list and throws NullPointerException. logScreenView is the one method with its
 * own logic: it keeps the last forwarded screen and its time so that repeats of the same screen
 * are dropped.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.SocialNetworkShareDialogFragment;
import com.garsavex.activities.nearmenow.NearMeNowLaunchedFrom;
import com.garsavex.analytics.google.GoogleAnalyzer;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationType;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Tour;
import com.garsavex.models.TransientGuide;
import com.garsavex.models.YelpRating;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.notification.crm.CrmNotificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements the same Analyzer interface as its backends, so code holding an Analyzer can use this
 * composite or a single backend interchangeably.
 */
public class AnalyticsManager implements Analyzer {
    /**
     * Backends in dispatch order; null until initialize runs, and replaced by a fresh list on each
     * later initialize call, which also creates new backend instances.
     */
    private List<Analyzer> mAnalyzers;

    private ScreenView mCurrentScreenView;
    /**
     * Thirty minutes expressed in milliseconds, 30 × 60 × 1000 = 1,800,000, compared against
     * wall-clock differences in logScreenView.
     */
    private static final long REPEAT_SCREEN_VIEW_TIMEOUT_MILLISECONDS =
            TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
    /**
     * Wall-clock time in epoch milliseconds of the last screen view that was actually forwarded,
     * not of the last one attempted; starts at zero.
     */
    private long mLastScreenViewTime;

    /**
     * Initialization-on-demand holder: INSTANCE is created when LazyHolder is first loaded, which
     * the JVM does once and thread-safely on the first getInstance call.
     */
    private static final class LazyHolder {
        private static final AnalyticsManager INSTANCE = new AnalyticsManager();
    }

    public static AnalyticsManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void initialize(Context context) {
        // Building a new list here means a repeat call discards the previous backends rather than
        // adding duplicates alongside them.
        mAnalyzers = new ArrayList<>();
        // Flurry is added unconditionally and first, so it is always present and always receives
        // each event before the optional backends.
        mAnalyzers.add(new FlurryAnalyzer());
        Resources resources = context.getResources();
        // Each optional backend is added only when its boolean resource is true. With all three
        // flags false the list holds only the Flurry analyzer.
        if (resources.getBoolean(R.bool.adjust_tracking_enabled)) {
            mAnalyzers.add(new AdjustAdEvenAnalyzer());
        }
        if (resources.getBoolean(R.bool.google_analytics_enabled)) {
            mAnalyzers.add(new GoogleAnalyzer());
        }
        if (resources.getBoolean(R.bool.facebook_analytics_enabled)) {
            mAnalyzers.add(new FacebookAnalyzer());
        }

        // The same client ID is applied to every backend so their records can be matched to one
        // device.
        String clientId = DeviceInfo.getInstance().getUaHash();

        // For each backend, initialize runs before setClientId, so the ID is set on a started
        // backend.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.initialize(context);
            analyzer.setClientId(clientId);
        }
    }

    @Override
    public void setClientId(String clientId) {
        // Replaces the ID that initialize set from the device hash; it reaches only the backends
        // already in the list.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.setClientId(clientId);
        }

        // The ID is written to the log only after all backends have accepted it, so an exception
        // from a backend skips this line.
        TwLog.i(getClass(), "Setting client ID to: " + clientId);
    }

    @Override
    public void onAppOpen(Context context) {
        // No try/catch surrounds the per-backend calls here or in the other forwarding methods: an
        // exception from one backend propagates to the caller and the backends after it in the
        // list do not receive the event.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onAppOpen(context);
        }

        TwLog.i(getClass(), "App open logged.");
    }

    @Override
    public void onAppClose(Context context) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onAppClose(context);
        }

        TwLog.i(getClass(), "App close logged.");
    }

    /**
     * Still forwarded to every backend despite being deprecated; callers that use it reach the
     * same backends as the newer methods.
     */
    @Override
    @Deprecated
    public void onViewChange(
            Context context,
            String label,
            Guide guide,
            ServerSideChapter pointOfInterest) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onViewChange(context, label, guide, pointOfInterest);
        }
    }

    /**
     * All arguments pass through unchanged; httpResult is not interpreted here, so each backend
     * decides how to record it.
     */
    @Override
    public void logSignInAttempted(
            final IdentityProvider provider,
            final boolean isSuccess,
            final boolean isInteractive,
            final int httpResult) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignInAttempted(provider, isSuccess, isInteractive, httpResult);
        }
    }

    @Override
    public void logSignUpAttempted(
            final IdentityProvider provider, final boolean isSuccess, final int httpResult) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignUpAttempted(provider, isSuccess, httpResult);
        }
    }

    @Override
    public void logGuideOpen(final AbstractFragment fragment, final Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideOpen(fragment, guide);
        }
    }

    @Override
    public void logPOIOpen(
            final AbstractFragment fragment,
            final Guide guide,
            final ServerSideChapter poiChapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPOIOpen(fragment, guide, poiChapter);
        }
    }

    /**
     * Both impression methods pass the caller's ScreenView straight through and do not consult or
     * update the screen-view state kept by logScreenView.
     */
    @Override
    public void logGuideImpression(final TransientGuide guide, final ScreenView screenView) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGuideImpression(guide, screenView);
        }
    }

    @Override
    public void logPackageDealImpression(final PackageDeal packageDeal, final ScreenView screenView) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPackageDealImpression(packageDeal, screenView);
        }
    }

    /**
     * Price and coupon are not validated or converted here; a zero price or a null coupon reaches
     * each backend as given.
     */
    @Override
    public void logPackageDealPurchase(
            final AbstractFragment fragment,
            final PackageDeal guide,
            final InAppPurchaseInformation purchaseInfo,
            final int price,
            final String coupon,
            final PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPackageDealPurchase(
                    fragment, guide, purchaseInfo, price, coupon, purchaseSource);
        }
    }

    @Override
    public void logPremiumGuidePurchase(
            final AbstractFragment fragment,
            final TransientGuide guide,
            final boolean isGlobal,
            final InAppPurchaseInformation purchaseInfo,
            final String coupon,
            final PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPremiumGuidePurchase(
                    fragment, guide, isGlobal, purchaseInfo, coupon, purchaseSource);
        }
    }

    @Override
    public void logBasicGuidePurchase(
            final AbstractFragment fragment,
            final TransientGuide guide,
            final boolean isGlobal,
            final InAppPurchaseInformation purchaseInfo,
            final String coupon,
            final PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logBasicGuidePurchase(
                    fragment, guide, isGlobal, purchaseInfo, coupon, purchaseSource);
        }
    }

    /**
     * Restore, free-purchase and paid-purchase events are separate interface methods, so each
     * backend can treat them differently.
     */
    @Override
    public void logInAppPurchaseRestore(
            final AbstractFragment fragment, final PurchasableItem product, final String entity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logInAppPurchaseRestore(fragment, product, entity);
        }
    }

    /**
     * Nine values are forwarded positionally in the same order as the parameters, so reordering
     * the interface method means updating this call to match.
     */
    @Override
    public void logFreeInAppPurchase(
            final AbstractFragment fragment,
            final PurchasableItem product,
            final boolean isDownload,
            final String ean,
            final int packageId,
            final MobilePurchaseType type,
            final boolean isGlobal,
            final int shelfId,
            final PurchaseSource purchaseSource) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logFreeInAppPurchase(
                    fragment,
                    product,
                    isDownload,
                    ean,
                    packageId,
                    type,
                    isGlobal,
                    shelfId,
                    purchaseSource);
        }
    }

    /**
     * The sharing status comes from the share dialog and is forwarded as is, whether the share
     * succeeded or not.
     */
    @Override
    public void logLocationShare(
            final Context context,
            final Guide guide,
            final String provider,
            final ServerSideChapter poi,
            final SocialNetworkShareDialogFragment.SharingStatus status) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logLocationShare(context, guide, provider, poi, status);
        }
    }

    @Override
    public void logBOGOShare(
            final Context context,
            final Guide guide,
            final String provider,
            final SocialNetworkShareDialogFragment.SharingStatus status) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logBOGOShare(context, guide, provider, status);
        }
    }

    @Override
    public void logCouponRedeem(
            final Context context, final PurchasableItem product, final String coupon) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCouponRedeem(context, product, coupon);
        }
    }

    @Override
    public void logNotificationsToggle(
            final AbstractFragment fragment, final boolean newNotificationsEnabledState) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNotificationsToggle(fragment, newNotificationsEnabledState);
        }
    }

    @Override
    public void logTourRecommendationsToggle(
            final AbstractFragment fragment, final boolean areTourRecommendationsEnabled) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTourRecommendationsToggle(fragment, areTourRecommendationsEnabled);
        }
    }

    @Override
    public void logNetworkStatusChange(
            final Context context, final NetworkManagerInterface.Status newStatus) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNetworkStatusChange(context, newStatus);
        }
    }

    @Override
    public void onActivityResume(final Activity activity) {
        // The activity lifecycle methods hold no state here; each only relays the activity to
        // every backend in list order.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityResume(activity);
        }
    }

    @Override
    public void onActivityPause(final Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityPause(activity);
        }
    }

    @Override
    public void onActivityStop(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityStop(activity);
        }
    }

    @Override
    public void onActivityStart(Activity activity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.onActivityStart(activity);
        }
    }

    /**
     * The variant integer is passed untouched to the shown, clicked, converted and opt-out events
     * so backends can group them by variant.
     */
    @Override
    public void logCrmReminderShown(
            final Context context,
            final CrmNotificationType notificationType,
            final int variant) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderShown(context, notificationType, variant);
        }
    }

    @Override
    public void logCrmReminderClicked(
            final Context context,
            final CrmNotificationType notificationType,
            final int variant) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderClicked(context, notificationType, variant);
        }
    }

    /**
     * Unlike the other reminder events, conversion also carries the purchased item.
     */
    @Override
    public void logCrmReminderConverted(
            final Context context,
            final CrmNotificationType notificationType,
            final PurchasableItem purchasedItem,
            final int variant) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderConverted(context, notificationType, purchasedItem, variant);
        }
    }

    @Override
    public void logCrmReminderOptOut(
            final Context context,
            final CrmNotificationType notificationType,
            final int variant) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCrmReminderOptOut(context, notificationType, variant);
        }
    }

    /**
     * The screen label, guide and tour are forwarded together without any null check here.
     */
    @Override
    public void logTourBookingClicked(
            final TourEventLabel screen, final Guide guide, final Tour tour) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTourBookingClicked(screen, guide, tour);
        }
    }

    @Override
    public void logYelpOpened(
            final YelpRating yelpRating,
            final ServerSideChapter pointOfInterest,
            final Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logYelpOpened(yelpRating, pointOfInterest, guide);
        }
    }

    @Override
    public void logReturnedFromYelp(
            final YelpRating yelpRating,
            final ServerSideChapter pointOfInterest,
            final Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logReturnedFromYelp(yelpRating, pointOfInterest, guide);
        }
    }

    /**
     * The shown, opened and returned Yelp events share the same three arguments and are relayed
     * independently; nothing here links one to another.
     */
    @Override
    public void logYelpShown(
            YelpRating yelpRating, ServerSideChapter pointOfInterest, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logYelpShown(yelpRating, pointOfInterest, guide);
        }
    }

    /**
     * The launch origin is forwarded for both the opened and applied events.
     */
    @Override
    public void logNearMeNowOpened(Context context, NearMeNowLaunchedFrom entity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNearMeNowOpened(context, entity);
        }
    }

    @Override
    public void logNearMeNowApplied(Context context, NearMeNowLaunchedFrom entity) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNearMeNowApplied(context, entity);
        }
    }

    /**
     * Forwards to no backend, so this event is recorded nowhere through this manager.
     */
    @Override
    public void logGiftAPackagePersonalizeClicked() {
    }

    /**
     * Likewise empty: nothing is forwarded and nothing is logged.
     */
    @Override
    public void logGiftAPackageLostVoucherClicked() {
    }

    @Override
    public void logScreenView(ScreenView newScreenView) {
        // A null screen view is dropped with a warning before any state changes, so the previous
        // screen and its time stay as they were.
        if (newScreenView == null) {
            TwLog.w(getClass(), "Null ScreenView passed, could not log it!");
            return;
        }

        // Skip a repeated screen view of the same screen within the timeout.
        long newViewTime = System.currentTimeMillis();
        // A view is skipped only when all three hold: a screen was forwarded before, its name
        // equals the new name, and less than the timeout has passed. For example, Home forwarded
        // at minute 0, Home again at minute 10 is skipped, and Home at minute 31 is forwarded; a
        // different screen name is always forwarded.
        if (mCurrentScreenView != null
                && mCurrentScreenView.getScreenName().equals(newScreenView.getScreenName())
                && newViewTime - mLastScreenViewTime < REPEAT_SCREEN_VIEW_TIMEOUT_MILLISECONDS) {
            return;
        }

        // Updated only for forwarded views, so skipped repeats do not extend the window: in the
        // example above the skip at minute 10 leaves the window anchored at minute 0.
        mLastScreenViewTime = newViewTime;
        mCurrentScreenView = newScreenView;


        // State is updated before the backends are called, so if a backend throws, the view still
        // counts as the current one and a retry within the timeout is skipped.
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logScreenView(newScreenView);
        }

        // Logged only after every backend has received the view; skipped duplicates produce no log
        // line.
        TwLog.i(getClass(), "Screen view logged: " + newScreenView.getScreenName());
    }

    @Override
    public void logCouponClicked(PurchasableItem item) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logCouponClicked(item);
        }
    }

    @Override
    public void logRestorePurchaseClicked(PurchasableItem item) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logRestorePurchaseClicked(item);
        }
    }

    @Override
    public void logPurchaseClicked(PurchasableItem item) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPurchaseClicked(item);
        }
    }

    @Override
    public void logUpgradeClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logUpgradeClicked(guide);
        }
    }

    @Override
    public void logPreviewClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPreviewClicked(guide);
        }
    }

    @Override
    public void logDeleteGuideClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDeleteGuideClicked(guide);
        }
    }

    @Override
    public void logPermissionRequested(String permission, String where, String smartPrompt, boolean handled) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPermissionRequested(permission, where, smartPrompt, handled);
        }
    }

    @Override
    public void logIntroductionClosed(int when) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logIntroductionClosed(when);
        }
    }

    @Override
    public void logEventDiscountClicked(PurchasableItem item, String eventType) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logEventDiscountClicked(item, eventType);
        }
    }

    @Override
    public void logChapterClicked(String title, int index, int guideId) {
        // Logged locally before forwarding, so the line appears even if a backend then throws.
        TwLog.i(getClass(), "logChapterClicked: name="+title+", position="+index+", guideId="+guideId);
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logChapterClicked(title, index, guideId);
        }
    }

    @Override
    public void logTravelDealBookingClicked(Guide guide, ServerSideChapter chapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTravelDealBookingClicked(guide, chapter);
        }
    }

    @Override
    public void logFlightBookingClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logFlightBookingClicked(guide);
        }
    }

    @Override
    public void logHotelBookingClicked(ServerSideChapter hotel, Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logHotelBookingClicked(hotel, guide);
        }
    }

    /**
     * Test ID and variant strings are passed through without checking for null or empty values.
     */
    @Override
    public void logAbTestVariantAssigned(String testId, String variant) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAbTestVariantAssigned(testId, variant);
        }
    }

    @Override
    public void logNavigationToPoiStarted(LocationType locationType) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToPoiStarted(locationType);
        }
    }

    @Override
    public void logNavigationToPinStarted() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToPinStarted();
        }
    }

    @Override
    public void logNavigationToFacilityStarted() {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logNavigationToFacilityStarted();
        }
    }

    @Override
    public void logTripCreated(TransientGuide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logTripCreated(guide);
        }
    }

    @Override
    public void logPinCreated(boolean fromSearchResult) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPinCreated(fromSearchResult);
        }
    }

    /**
     * Three overloads of logAddedToTrip exist; Java picks one by the argument's compile-time type,
     * and each forwards to the backend overload of the same type.
     */
    @Override
    public void logAddedToTrip(LocationType locationType) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(locationType);
        }
    }

    @Override
    public void logAddedToTrip(PlaceListItem pin) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(pin);
        }
    }

    /**
     * Facility items reach the backends through their own overload, separate from location types
     * and place list pins.
     */
    @Override
    public void logAddedToTrip(Facility item) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logAddedToTrip(item);
        }
    }

    /**
     * Argument order here is isInteractive then provider, the reverse of logSignInAttempted, and
     * it is kept unchanged when forwarding.
     */
    @Override
    public void logSignedOut(boolean isInteractive, IdentityProvider provider) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logSignedOut(isInteractive, provider);
        }
    }

    @Override
    public void logUpdateGuideClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logUpdateGuideClicked(guide);
        }
    }

    @Override
    public void logDownloadFullGuideClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadFullGuideClicked(guide);
        }
    }

    @Override
    public void logDownloadPhotosClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadPhotosClicked(guide);
        }
    }

    @Override
    public void logDownloadMapClicked(Guide guide) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logDownloadMapClicked(guide);
        }
    }

    @Override
    public void logGarsavexRecommendsChapterClicked(final ServerSideChapter chapter) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logGarsavexRecommendsChapterClicked(chapter);
        }
    }

    /**
     * The campaign ID string is forwarded as given, with no lookup or validation here.
     */
    @Override
    public void logPartnerCampaignCouponRedeemed(String campaignId) {
        for (Analyzer analyzer : mAnalyzers) {
            analyzer.logPartnerCampaignCouponRedeemed(campaignId);
        }
    }
}
