/*
 * Implements the Analyzer event interface for the Facebook SDK, but only three methods do any
 * work: initialize sets the SDK up once, and activity resume and pause mark the app active or
 * inactive through AppEventsLogger, using the app id read from R.string.facebook_app_id. Every
 * other event method has an empty body, so events passed to this implementation are dropped
 * without side effects. The resume and pause calls use the SDK that initialize prepares, so
 * initialize should run before the first activity resumes.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.SocialNetworkShareDialogFragment;
import com.garsavex.activities.nearmenow.NearMeNowLaunchedFrom;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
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

public class FacebookAnalyzer implements Analyzer {

    /**
     * Checking FacebookSdk.isInitialized first makes repeated calls harmless, so initialize can be
     * called from more than one entry point without setting the SDK up twice.
     */
    @Override
    public void initialize(Context applicationContext) {
        if (!FacebookSdk.isInitialized()) {
            // getApplicationContext is called again even though the parameter is named
            // applicationContext, so passing an Activity still hands the SDK the long-lived
            // application context.
            FacebookSdk.sdkInitialize(applicationContext.getApplicationContext());
        }
    }

    /**
     * Empty: the Facebook reporting here has no use for a client id, so the value is ignored.
     */
    @Override
    public void setClientId(String id) {

    }

    /**
     * App open and close are not reported; session timing comes from onActivityResume and
     * onActivityPause instead.
     */
    @Override
    public void onAppOpen(Context context) {

    }

    @Override
    public void onAppClose(Context context) {

    }

    /**
     * View changes are ignored, whatever the event id, guide or point of interest.
     */
    @Override
    public void onViewChange(
            Context context,
            String eventID,
            Guide guide,
            ServerSideChapter poi) {

    }

    /**
     * Sign-in and sign-up results, including cached failure counts, are not sent to Facebook.
     */
    @Override
    public void logSignInAttempted(IdentityProvider identityProvider, boolean wasSuccessful, boolean interactive,
            int cachedFailureCount) {
    }

    @Override
    public void logSignUpAttempted(IdentityProvider identityProvider, boolean wasSuccessful, int cachedFailureCount) {
    }

    /**
     * Guide and POI opens are dropped here; no fragment or guide data is read.
     */
    @Override
    public void logGuideOpen(AbstractFragment fragment, Guide guide) {

    }

    @Override
    public void logPOIOpen(AbstractFragment fragment, Guide guide,
            ServerSideChapter pointOfInterest) {

    }

    /**
     * Impressions of guides and package deals are not logged by this implementation.
     */
    @Override
    public void logGuideImpression(final TransientGuide guide, final ScreenView screenView) {

    }

    @Override
    public void logPackageDealImpression(final PackageDeal deal, final ScreenView screenView) {

    }

    /**
     * None of the purchase events, package, premium, basic, restore or free, are reported; the
     * purchase info and coupon arguments are left unread.
     */
    @Override
    public void logPackageDealPurchase(final AbstractFragment fragment, final PackageDeal packageDeal,
            final InAppPurchaseInformation purchaseInfo, final int purchasableItemId, final String discountCoupon, final PurchaseSource source) {

    }

    @Override
    public void logPremiumGuidePurchase(final AbstractFragment fragment, final TransientGuide guideInformation, boolean reportAsUpgrade,
            final InAppPurchaseInformation purchaseInfo, final String discountCoupon, final PurchaseSource source) {

    }

    @Override
    public void logBasicGuidePurchase(final AbstractFragment fragment, final TransientGuide guideInformation, boolean reportAsUpgrade,
            final InAppPurchaseInformation purchaseInfo, final String discountCoupon, final PurchaseSource source) {

    }

    @Override
    public void logInAppPurchaseRestore(final AbstractFragment fragment, final PurchasableItem itemInformation, final String itemSku) {

    }

    @Override
    public void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem itemInformation, boolean isCouponPurchase, String couponCode,
            int couponId, MobilePurchaseType type, boolean isUpgrade, int appliedPromoCodeId, final PurchaseSource source) {

    }

    /**
     * Sharing outcomes, including the sharing status, are not reported from here.
     */
    @Override
    public void logLocationShare(
            final Context applicationContext,
            final Guide context,
            final String sharingProvider,
            final ServerSideChapter pointOfInterest,
            final SocialNetworkShareDialogFragment.SharingStatus sharingStatus) {

    }

    @Override
    public void logBOGOShare(Context applicationContext, Guide context, String sharingProvider,
            SocialNetworkShareDialogFragment.SharingStatus sharingStatus) {

    }

    /**
     * Coupon redemptions are ignored; the coupon item and code are not read.
     */
    @Override
    public void logCouponRedeem(final Context context, final PurchasableItem couponItem, final String couponCode) {

    }

    /**
     * Settings toggles for notifications and tour recommendations are not reported.
     */
    @Override
    public void logNotificationsToggle(final AbstractFragment fragment, final boolean isEnabled) {

    }

    @Override
    public void logTourRecommendationsToggle(final AbstractFragment fragment, final boolean isEnabled) {

    }

    /**
     * Network status changes are not logged.
     */
    @Override
    public void logNetworkStatusChange(final Context context, final NetworkManagerInterface.Status status) {

    }

    /**
     * None of the four CRM reminder events, shown, clicked, converted or opt-out, is forwarded.
     */
    @Override
    public void logCrmReminderShown(
            final Context context,
            final CrmNotificationType crmNotificationType,
            final int notificationId) {

    }

    @Override
    public void logCrmReminderClicked(
            final Context context,
            final CrmNotificationType crmNotificationType,
            final int notificationId) {

    }

    @Override
    public void logCrmReminderConverted(final Context context,
            final CrmNotificationType crmNotificationType,
            final PurchasableItem purchasedItem,
            final int notificationId) {

    }

    @Override
    public void logCrmReminderOptOut(
            final Context context,
            final CrmNotificationType crmNotificationType,
            final int notificationId) {

    }

    /**
     * Marks the app active each time an activity resumes; paired with onActivityPause so the SDK
     * can measure how long the app stays in the foreground.
     */
    @Override
    public void onActivityResume(final Activity activity) {
        // The app id comes from a string resource and the application context is used, so the call
        // does not keep a reference to the activity itself.
        AppEventsLogger.activateApp(activity.getApplicationContext(),
                activity.getString(R.string.facebook_app_id));
    }

    /**
     * Counterpart of onActivityResume with the same context and app id; if one of the pair is
     * removed, foreground time is no longer bounded on both sides.
     */
    @Override
    public void onActivityPause(final Activity activity) {
        AppEventsLogger.deactivateApp(activity.getApplicationContext(),
                activity.getString(R.string.facebook_app_id));
    }

    /**
     * Stop and start are not needed because resume and pause already bracket each foreground
     * period.
     */
    @Override
    public void onActivityStop(final Activity activity) {
        // No-op.
    }

    @Override
    public void onActivityStart(final Activity activity) {
        // No-op.
    }

    /**
     * Tour booking clicks are not reported, whatever the TourEventLabel.
     */
    @Override
    public void logTourBookingClicked(final TourEventLabel fromLabel,
            final Guide guideInformation, final Tour tourInformation) {
        // No-op.
    }

    /**
     * The Yelp events, opened, returned and shown, are all ignored here.
     */
    @Override
    public void logYelpOpened(final YelpRating rating, final ServerSideChapter pointOfInterest, final Guide guide) {
        // No-op.
    }

    @Override
    public void logReturnedFromYelp(final YelpRating rating, final ServerSideChapter pointOfInterest, final Guide guide) {
        // No-op.
    }

    @Override
    public void logYelpShown(final YelpRating rating, final ServerSideChapter pointOfInterest, final Guide guide) {
        // No-op.
    }

    /**
     * Near Me Now opens and applies are not logged.
     */
    @Override
    public void logNearMeNowOpened(final Context context, final NearMeNowLaunchedFrom launchedFrom) {

    }

    @Override
    public void logNearMeNowApplied(Context context, NearMeNowLaunchedFrom launchedFrom) {

    }

    /**
     * Screen views are ignored, so neither static nor dynamic screen names reach Facebook.
     */
    @Override
    public void logScreenView(final ScreenView view) {

    }

    /**
     * Coupon, restore and purchase button clicks are not reported.
     */
    @Override
    public void logCouponClicked(final PurchasableItem item) {

    }

    @Override
    public void logRestorePurchaseClicked(final PurchasableItem item) {

    }

    @Override
    public void logPurchaseClicked(final PurchasableItem item) {

    }

    /**
     * Guide upgrade, preview and delete clicks are dropped.
     */
    @Override
    public void logUpgradeClicked(Guide selectedTransientGuide) {
    }

    @Override
    public void logPreviewClicked(Guide guide) {
    }

    @Override
    public void logDeleteGuideClicked(Guide guide) {
    }

    /**
     * Permission requests and whether they were granted are not logged.
     */
    @Override
    public void logPermissionRequested(
            final String permission,
            final String section,
            final String reason,
            final boolean isAccepted) {
    }

    /**
     * Discount clicks and introduction closes are ignored.
     */
    @Override
    public void logEventDiscountClicked(PurchasableItem iapId, String dialog) {
    }

    @Override
    public void logIntroductionClosed(int done) {
    }

    @Override
    public void logChapterClicked(String chapterType, int chapterPriority, int guideId) {
    }

    /**
     * Booking clicks for travel deals, flights and hotels are not reported.
     */
    @Override
    public void logTravelDealBookingClicked(final Guide guide, final ServerSideChapter deal) {

    }

    @Override
    public void logFlightBookingClicked(Guide guide) {
    }

    @Override
    public void logHotelBookingClicked(final ServerSideChapter hotel, final Guide guide) {

    }

    /**
     * A/B test variant assignments are not forwarded.
     */
    @Override
    public void logAbTestVariantAssigned(String name, String variant) {
    }

    /**
     * Navigation starts to a POI, a pin or a facility are ignored.
     */
    @Override
    public void logNavigationToPoiStarted(final LocationType locationType) {

    }

    @Override
    public void logNavigationToPinStarted() {
    }

    @Override
    public void logNavigationToFacilityStarted() {
    }

    /**
     * Trip creation, pin creation and each logAddedToTrip overload do nothing.
     */
    @Override
    public void logTripCreated(final TransientGuide guide) {
    }

    @Override
    public void logPinCreated(final boolean isCreatedFromAddressSearch) {
    }

    @Override
    public void logAddedToTrip(LocationType locationType) {
    }

    @Override
    public void logAddedToTrip(PlaceListItem pin) {
    }

    @Override
    public void logAddedToTrip(Facility facility) {
    }

    /**
     * Sign-outs are not reported, whether interactive or not.
     */
    @Override
    public void logSignedOut(final boolean interactive, final IdentityProvider identityProvider) {
    }

    /**
     * Update and download clicks for guides, photos and maps are ignored.
     */
    @Override
    public void logUpdateGuideClicked(Guide guide) {
    }

    @Override
    public void logDownloadFullGuideClicked(Guide guide) {
    }

    @Override
    public void logDownloadPhotosClicked(Guide guide) {
    }

    @Override
    public void logDownloadMapClicked(Guide guide) {

    }

    /**
     * Recommended-chapter clicks and partner coupon redemptions are not logged.
     */
    @Override
    public void logGarsavexRecommendsChapterClicked(final ServerSideChapter chapter) {
    }

    @Override
    public void logPartnerCampaignCouponRedeemed(final String couponCode) {

    }

    /**
     * The gift-a-package clicks, personalize and lost voucher, are ignored.
     */
    @Override
    public void logGiftAPackagePersonalizeClicked() {

    }

    @Override
    public void logGiftAPackageLostVoucherClicked() {
    }
}
