package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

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

/**
 * Base analytics interface used by the client. Many of the event loggers are vendor specific, however keeping them with the core interface
 * makes it easier to differentiate user interaction related analytics events and simplifies the Analyzer interface.
 */
public interface Analyzer {

    /**
     * The labels used when logging events generated from the various tour
     * booking clicks inside the application.
     */
    public enum TourEventLabel {
        /**
         * These constant names are the labels passed to logTourBookingClicked, so renaming one
         * changes the label an analytics backend receives.
         */
        POIDetail_GuidedTours, POIDetail, GuidedTours, RelatedTours, SSCBestTour

    }

    /**
     * Expected to run before other calls; FacebookAnalyzer does its SDK setup here and leaves most
     * other events empty.
     */
    void initialize(Context context);

    /**
     * Marks the start of an app session; implementations may ignore it.
     */
    void onAppOpen(final Context context);

    /**
     * Counterpart of onAppOpen for the end of a session.
     */
    void onAppClose(final Context context);

    /**
     * cachedFailureCount carries how many earlier failed attempts were held back before this one
     * is reported; interactive tells a user-started sign-in from an automatic one.
     */
    void logSignInAttempted(IdentityProvider identityProvider, boolean wasSuccessful, boolean interactive, int cachedFailureCount);

    /**
     * Same failure-count rule as logSignInAttempted, with no interactive flag because sign-up is
     * always user driven here.
     */
    void logSignUpAttempted(IdentityProvider identityProvider, boolean wasSuccessful,
            int cachedFailureCount);

    /**
     * The fragment is passed so an implementation can read the screen the guide was opened from.
     */
    void logGuideOpen(AbstractFragment fragment, Guide guide);

    /**
     * Logs opening a point of interest together with the guide that contains it.
     */
    void logPOIOpen(AbstractFragment fragment, Guide guide, ServerSideChapter pointOfInterest);

    /**
     * Logs basic view event
     *
     * @param screenView parameter which implements ScreenView interface
     */
    void logScreenView(ScreenView screenView);

    /**
     * Sets the client id used by the analytics backend
     *
     * @param id client id
     */
    void setClientId(String id);

    /**
     * Logs application generic custom view event
     *
     * @param context         currently in use context required for event extraction
     * @param eventID         data about specific event
     * @param guide           guide that can represent specific view event
     * @param pointOfInterest poi that can represent specific view event
     */
    void onViewChange(Context context, String eventID, Guide guide,
            ServerSideChapter pointOfInterest);

    /**
     * Logs view events on guide impression
     */
    void logGuideImpression(TransientGuide guide, ScreenView screenView);

    /**
     * Impression of a package deal on the given screen, before any purchase.
     */
    void logPackageDealImpression(PackageDeal deal, ScreenView screenView);

    /**
     * appliedPromoCode is an int id, not the coupon text; discountCoupon carries the text, and
     * source tells which flow led to the purchase.
     */
    void logPackageDealPurchase(AbstractFragment fragment, PackageDeal packageDeal,
            InAppPurchaseInformation iapInfo, int appliedPromoCode, String discountCoupon,
            PurchaseSource source);

    /**
     * reportAsUpgrade lets the same purchase be reported as an upgrade of an owned guide instead
     * of a new one.
     */
    void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide guideInformation,
            boolean reportAsUpgrade, InAppPurchaseInformation iapInfo, String discountCoupon,
            PurchaseSource source);

    /**
     * Same parameters as logPremiumGuidePurchase, for the basic tier.
     */
    void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide guideInformation,
            boolean reportAsUpgrade, InAppPurchaseInformation iapInfo, String discountCoupon,
            PurchaseSource source);

    /**
     * iapType is a free string; FacebookAnalyzer names this parameter itemSku.
     */
    void logInAppPurchaseRestore(AbstractFragment fragment, PurchasableItem itemInformation,
            String iapType);

    /**
     * Covers purchases that cost nothing, such as coupon redemptions; couponId and
     * discountCouponId are separate ids and either may be unused depending on isCoupon.
     */
    void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem itemInformation,
            boolean isCoupon, String couponCode, int couponId, MobilePurchaseType type,
            boolean isUpgrade, int discountCouponId, PurchaseSource source);

    /**
     * Logs social sharing event with detail location contained.
     */
    void logLocationShare(Context applicationContext, Guide context, String sharingProvider,
            ServerSideChapter pointOfInterest, SocialNetworkShareDialogFragment.SharingStatus sharingStatus);

    /**
     * Logs social sharing event.
     */
    void logBOGOShare(Context applicationContext, Guide context, String sharingProvider,
            SocialNetworkShareDialogFragment.SharingStatus sharingStatus);

    /**
     * Logs a coupon code redeemed against the given item.
     */
    void logCouponRedeem(Context context, PurchasableItem couponItem, String couponCode);

    /**
     * enableNotifications is the new state after the toggle, not the previous one.
     */
    void logNotificationsToggle(AbstractFragment fragment, boolean enableNotifications);

    /**
     * enableTourRecommendations is likewise the new state after the toggle.
     */
    void logTourRecommendationsToggle(AbstractFragment fragment, boolean enableTourRecommendations);

    /**
     * Logs network status change
     *
     * @param context currently used context to extract data necessary for the event
     * @param status  network status
     */
    void logNetworkStatusChange(Context context, NetworkManagerInterface.Status status);

    /**
     * The four CRM reminder events share notificationId so shown, clicked, converted and opt-out
     * can be matched for one notification.
     */
    void logCrmReminderShown(Context applicationContext,
            CrmNotificationType crmNotificationType, int notificationId);

    /**
     * Logged when the user taps the reminder identified by notificationId.
     */
    void logCrmReminderClicked(Context applicationContext,
            CrmNotificationType crmNotificationType, int notificationId);

    /**
     * purchasedItem is the purchase credited to the reminder.
     */
    void logCrmReminderConverted(Context applicationContext,
            CrmNotificationType crmNotificationType,
            PurchasableItem purchasedItem, int notificationId);

    /**
     * Logged when the user turns off reminders of this type.
     */
    void logCrmReminderOptOut(Context applicationContext, CrmNotificationType crmNotificationType,
            int notificationId);

    /**
     * Log application activity resume event
     *
     * @param activity activity expected to use for analyzing purposes
     */
    void onActivityResume(Activity activity);

    /**
     * Log activity pause event
     *
     * @param activity activity expected to use for analyzing purposes
     */
    void onActivityPause(Activity activity);

    /**
     * Log activity stop event
     *
     * @param activity activity expected to use for analyzing purposes
     */
    void onActivityStop(Activity activity);

    /**
     * Log activity start event
     *
     * @param activity activity expected to use for analyzing purposes
     */
    void onActivityStart(Activity activity);

    /**
     * Logs click on show more tours by clicking on the various book tour button
     * inside the application.
     *
     * @param fromLabel        The event label.
     * @param guideInformation The guide which contains the POI.
     * @param tourInformation  The tour.
     */
    void logTourBookingClicked(TourEventLabel fromLabel,
            Guide guideInformation, Tour tourInformation);

    /**
     * Logs events denoting the Open Yelp screen.
     *
     * @param rating          The rating information
     * @param pointOfInterest The POI
     * @param guide           The guide which contains the POI.
     */
    void logYelpOpened(YelpRating rating, ServerSideChapter pointOfInterest, Guide guide);

    /**
     * Logs events denoting the return from Yelp.
     *
     * @param rating          The rating information
     * @param pointOfInterest The POI
     * @param guide           The guide which contains the POI.
     */
    void logReturnedFromYelp(YelpRating rating, ServerSideChapter pointOfInterest, Guide guide);

    /**
     * Logs events denoting the Yelp rating being shown.
     *
     * @param rating          The rating information
     * @param pointOfInterest The POI
     * @param guide           The guide which contains the POI.
     */
    void logYelpShown(YelpRating rating, ServerSideChapter pointOfInterest, Guide guide);

    /**
     * launchedFrom records which entry point opened Near Me Now.
     */
    void logNearMeNowOpened(Context context, NearMeNowLaunchedFrom launchedFrom);

    /**
     * Logged when the Near Me Now selection is applied, with the same entry point as on open.
     */
    void logNearMeNowApplied(Context context, NearMeNowLaunchedFrom launchedFrom);

    /**
     * Log coupon card click
     *
     * @param item in app purchase that will be previously selected
     */
    void logCouponClicked(PurchasableItem item);

    /**
     * Log restore purchase button click event
     *
     * @param item in app purchase that will be previously selected
     */
    void logRestorePurchaseClicked(PurchasableItem item);

    /**
     * Log purchase button click event
     *
     * @param item in app purchase that will be previously selected
     */
    void logPurchaseClicked(PurchasableItem item);

    /**
     * Despite its name, selectedTransientGuide is typed as Guide.
     */
    void logUpgradeClicked(Guide selectedTransientGuide);

    /**
     * Logs a tap on a guide's preview.
     */
    void logPreviewClicked(Guide guide);

    /**
     * Logs a tap on delete for a guide, not the deletion itself.
     */
    void logDeleteGuideClicked(Guide guide);

    /**
     * Log permission request event
     *
     * @param permission which using permission name
     * @param section from where permission is required
     * @param reason for what permission will be used
     * @param isAccepted whether permission was granted
     */
    void logPermissionRequested(String permission, String section, String reason,
            boolean isAccepted);

    /**
     * done is an int rather than a boolean; its meaning is left to implementations.
     */
    void logIntroductionClosed(int done);

    /**
     * Logs an event based on event discount click. Event is described by label which tells from which dialog the click was triggered.
     *
     * @param iapId  in application purchase id form which we take order id
     * @param dialog label of the dialog the click was triggered from
     */
    void logEventDiscountClicked(PurchasableItem iapId, String dialog);

    /**
     * Logs an event on chapter click.
     */
    void logChapterClicked(String chapterType, int chapterPriority, int guideId);

    /**
     * travelDeal is the chapter holding the deal that was tapped.
     */
    void logTravelDealBookingClicked(Guide guide, ServerSideChapter travelDeal);

    /**
     * Logs a tap on flight booking from within a guide.
     */
    void logFlightBookingClicked(Guide guide);

    /**
     * Note the order: hotel chapter first, then guide, unlike the other booking calls.
     */
    void logHotelBookingClicked(ServerSideChapter hotel, Guide guide);

    /**
     * Records which A/B test variant a user was assigned.
     */
    void logAbTestVariantAssigned(String name, String variant);

    /**
     * Three navigation events follow, one for each kind of target: POI, pin or facility.
     */
    void logNavigationToPoiStarted(LocationType locationType);

    /**
     * Navigation to a user-made pin; carries no data.
     */
    void logNavigationToPinStarted();

    /**
     * Navigation to a facility; carries no data.
     */
    void logNavigationToFacilityStarted();

    /**
     * Logs creation of a trip, which is represented as a TransientGuide.
     */
    void logTripCreated(TransientGuide guide);

    /**
     * The flag tells a pin made from address search from one placed by hand.
     */
    void logPinCreated(boolean isCreatedFromAddressSearch);

    /**
     * Three overloads, one per kind of item added to a trip; the static type of the argument
     * selects the overload.
     */
    void logAddedToTrip(LocationType locationType);

    void logAddedToTrip(PlaceListItem pin);

    void logAddedToTrip(Facility facility);

    /**
     * interactive separates a user-started sign-out from an automatic one, as in
     * logSignInAttempted.
     */
    void logSignedOut(boolean interactive, IdentityProvider identityProvider);

    /**
     * The download and update events log taps, not finished downloads.
     */
    void logUpdateGuideClicked(Guide guide);

    void logDownloadFullGuideClicked(Guide guide);

    void logDownloadPhotosClicked(Guide guide);

    void logDownloadMapClicked(Guide guide);

    /**
     * Logs a tap on a chapter shown in the recommendations section.
     */
    void logGarsavexRecommendsChapterClicked(ServerSideChapter chapter);

    /**
     * Only the code text is passed, with no item.
     */
    void logPartnerCampaignCouponRedeemed(String couponCode);

    /**
     * Taps in the gift-a-package flow; these carry no data.
     */
    void logGiftAPackagePersonalizeClicked();

    void logGiftAPackageLostVoucherClicked();
}
