/*
 * Implements the Analyzer callbacks by forwarding a few events to the Adjust SDK: successful
 * sign-ups, paid and free purchases, and location and BOGO shares; all other callbacks do nothing.
 * initialize must run first, because it loads the event tokens from string resources and starts
 * the SDK. onActivityResume and onActivityPause pass activity lifecycle to Adjust so it can track
 * sessions. Paid purchases are reported as revenue in euros, converted through
 * CurrencyConversionManager when the store currency is not EUR.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.SocialNetworkShareDialogFragment;
import com.garsavex.activities.nearmenow.NearMeNowLaunchedFrom;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.helpers.CurrencyConversionManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StringUtils;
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

import java.math.BigDecimal;

public class AdjustAdEvenAnalyzer implements Analyzer {
    /**
     * Adjust event tokens used to build AdjustEvent objects; the purchase, share and signup tokens
     * are loaded from string resources by initialize and stay null until then.
     */
    private String mEventTokenPackageDealPurchase;
    private String mEventTokenBasicGuidePurchase;
    private String mEventTokenPremiumGuidePurchase;
    private String mEventTokenRedeemPackage;
    private String mEventTokenRedeemGuide;
    private String mEventTokenBogoShare;
    private String mEventTokenLocationShare;
    private String mEventTokenSignup;

    /**
     * Must be called before any log method, since every tracked event reads one of the token
     * fields set here.
     */
    @Override
    public void initialize(Context context) {
        mEventTokenPackageDealPurchase = context.getString(R.string.adjust_event_token_package_deal_purchase);
        mEventTokenBasicGuidePurchase = context.getString(R.string.adjust_event_token_basic_guide_purchase);
        mEventTokenPremiumGuidePurchase = context.getString(R.string.adjust_event_token_premium_guide_purchase);
        mEventTokenBogoShare = context.getString(R.string.adjust_event_token_bogo_share);
        mEventTokenLocationShare = context.getString(R.string.adjust_event_token_location_share);
        mEventTokenSignup = context.getString(R.string.adjust_event_token_signup);
        
        // Uses the application context and always the production environment, so events from any
        // build are sent as production traffic.
        AdjustConfig config = new AdjustConfig(context.getApplicationContext(), context.getString(R.string.adjust_tracking_apptoken), AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Adjust logs verbosely only when the app's own logging is enabled; otherwise it logs at
        // INFO.
        config.setLogLevel(TwLog.isLoggingEnabled() ? LogLevel.VERBOSE : LogLevel.INFO);
        
        // Initialize the Adjust SDK
        Adjust.onCreate(config);
    }

    /**
     * Adjust needs no client id, so the value is ignored.
     */
    @Override
    public void setClientId(String clientId) {
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Must be paired with onActivityPause so that Adjust sees where each foreground session
        // begins and ends.
        Adjust.onResume();
    }

    @Override
    public void onActivityPause(Activity activity) {
        Adjust.onPause();
    }

    /**
     * Only resume and pause reach Adjust; stop, start, app open and close, and view changes are
     * ignored.
     */
    @Override
    public void onActivityStop(Activity activity) {
    }

    @Override
    public void onActivityStart(Activity activity) {
    }

    @Override
    public void onAppOpen(Context context) {
    }

    @Override
    public void onAppClose(Context context) {
    }

    @Override
    public void onViewChange(Context context, String currentView, Guide guide, ServerSideChapter point) {
    }

    /**
     * Sign-in attempts are not reported; only sign-ups are.
     */
    @Override
    public void logSignInAttempted(IdentityProvider provider, boolean isSuccess, boolean isInteractive, int errorCode) {
    }

    /**
     * Only successful sign-ups are tracked; failed attempts and their errorCode are dropped.
     */
    @Override
    public void logSignUpAttempted(IdentityProvider provider, boolean isSuccessful, int errorCode) {
        // Log Adjust Signup Event
        if (isSuccessful) {
            final AdjustEvent event = new AdjustEvent(mEventTokenSignup);

            // Sends the enum constant name of the app language, not a display name.
            event.addCallbackParameter("language", LanguageManager.getInstance().getAppLanguage().name());
            
            event.addCallbackParameter("identity provider", provider.getUniqueProviderName());
            
            // The form factor is lowercased before it is sent.
            event.addCallbackParameter("form factor", DeviceInfo.getFormFactor().toLowerCase());
        	
            // The country is sent as the ISO code reported by DeviceInfo.
            event.addCallbackParameter("country code", DeviceInfo.getInstance().getCountryIso());
            
            Adjust.trackEvent(event);
        }

    }

    @Override
    public void logInAppPurchaseRestore(AbstractFragment fragment, PurchasableItem item, String currencyCode) {
    }

    @Override
    public void logGuideOpen(AbstractFragment fragment, Guide guide) {
    }

    @Override
    public void logGuideImpression(TransientGuide guide, ScreenView screenView) {
    }

    @Override
    public void logPackageDealImpression(PackageDeal deal, ScreenView screenView) {
    }

    @Override
    public void logPOIOpen(AbstractFragment fragment, Guide guide, ServerSideChapter poi) {
    }

    /**
     * Only the purchase information matters to Adjust; deal, price-test variant, coupon and source
     * are not sent.
     */
    @Override
    public void logPackageDealPurchase(AbstractFragment fragment, PackageDeal packageDeal, InAppPurchaseInformation inAppPurchaseInformation, int usedPriceTestVariantId, String discountCoupon, PurchaseSource source) {
        logGeneralPurchase(fragment, inAppPurchaseInformation, mEventTokenPackageDealPurchase);
    }

    /**
     * Chooses the redeem token from the runtime type of item, checking PackageDeal before Guide,
     * and sends the item's common name as the name parameter. No revenue is set, because the
     * purchase is free.
     */
    @Override
    public void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem item, boolean isRedeemed, String couponId, int usedPriceTestVariantId, MobilePurchaseType mobilePurchaseType, boolean isUpgrade, int discountId, PurchaseSource source) {
        String tokenToSend = null;

        if (item instanceof PackageDeal) {
            tokenToSend = mEventTokenRedeemPackage;
        } else if (item instanceof Guide) {
            tokenToSend = mEventTokenRedeemGuide;
        }

        // Log Adjust event
        final AdjustEvent event = new AdjustEvent(tokenToSend);
        event.addCallbackParameter("name", item.getCommonName());
        Adjust.trackEvent(event);
        TwLog.i(this.getClass(), "Free in-app purchase redeemed: " + item.getCommonName());
    }

    @Override
    public void logCouponRedeem(Context context, PurchasableItem item, String couponId) {
    }

    @Override
    public void logCouponClicked(PurchasableItem item) {
    }

    @Override
    public void logNotificationsToggle(AbstractFragment fragment, boolean areNotificationsEnabled) {
    }

    @Override
    public void logTourRecommendationsToggle(AbstractFragment fragment, boolean areTourRecommendationsEnabled) {
    }

    @Override
    public void logPurchaseClicked(PurchasableItem item) {
    }

    @Override
    public void logRestorePurchaseClicked(PurchasableItem item) {
    }

    /**
     * Shares the revenue path with basic guide and package deal purchases, differing only in the
     * token passed.
     */
    @Override
    public void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide guide, boolean isUpgrade, InAppPurchaseInformation inAppPurchaseInformation, String discountCoupon, PurchaseSource source) {
        logGeneralPurchase(fragment, inAppPurchaseInformation, mEventTokenPremiumGuidePurchase);
    }

    /**
     * Same path as premium purchases but with the basic guide token; the guide, upgrade flag and
     * coupon are not sent.
     */
    @Override
    public void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide guide, boolean isUpgrade, InAppPurchaseInformation inAppPurchaseInformation, String discountCoupon, PurchaseSource source) {
        logGeneralPurchase(fragment, inAppPurchaseInformation, mEventTokenBasicGuidePurchase);
        
    }

    /**
     * Reports the price as revenue in EUR. For example, a price of 2.99 in EUR is sent unchanged.
     * Any other currency is converted with toEuro before sending.
     */
    private void logGeneralPurchase(AbstractFragment fragment, InAppPurchaseInformation inAppPurchaseInformation, String eventToken) {
        final String currencyCode = inAppPurchaseInformation.getCurrencyCode();
        double unformattedPrice = inAppPurchaseInformation.getUnformattedPrice();

        // With no currency code the price is sent unchanged, still labelled EUR.
        if (StringUtils.isEmptyString(currencyCode)) {
            TwLog.w(getClass(), "Currency code is not defined in inAppPurchase!");
        } else if (!"EUR".equals(currencyCode)) {
            TwLog.i(getClass(), "Converting " + unformattedPrice + " " + currencyCode + " to EUR.");
            try {
                final BigDecimal euroPrice = CurrencyConversionManager.getInstance().toEuro(currencyCode, unformattedPrice);
                unformattedPrice = euroPrice.doubleValue();
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                TwLog.e(this.getClass(), "Can't convert currency to EUR " + currencyCode, e);
            }
        }

        final AdjustEvent event = new AdjustEvent(eventToken);
        // The currency label is always EUR, whatever currency the store reported.
        event.setRevenue(unformattedPrice, "EUR");
        Adjust.trackEvent(event);
        TwLog.i(this.getClass(), "In-app purchase completed for: " + unformattedPrice + " EUR.");
    }

    /**
     * Sent for every share call, whatever the network or sharing status, with no callback
     * parameters.
     */
    @Override
    public void logLocationShare(Context context, Guide guide, String socialNetwork, ServerSideChapter pointOfInterest, SocialNetworkShareDialogFragment.SharingStatus status) {
        Adjust.trackEvent(new AdjustEvent(mEventTokenLocationShare));
    }

    @Override
    public void logBOGOShare(Context context, Guide guide, String socialNetwork, SocialNetworkShareDialogFragment.SharingStatus status) {
        // Like location sharing, every BOGO share call counts, with no extra data.
        Adjust.trackEvent(new AdjustEvent(mEventTokenBogoShare));
    }

    /**
     * CRM reminder events (shown, clicked, converted and opt-out) are not sent to Adjust.
     */
    @Override
    public void logCrmReminderShown(Context context, CrmNotificationType notificationId, int deliveryIndex) {
    }

    @Override
    public void logCrmReminderClicked(Context context, CrmNotificationType notificationId, int deliveryIndex) {
    }

    @Override
    public void logCrmReminderConverted(Context context, CrmNotificationType notificationId, PurchasableItem boughtItem, int deliveryIndex) {
    }

    @Override
    public void logCrmReminderOptOut(Context context, CrmNotificationType notificationId, int deliveryIndex) {
    }

    /**
     * Network status changes are not reported.
     */
    @Override
    public void logNetworkStatusChange(Context context, NetworkManagerInterface.Status newStatus) {
    }

    @Override
    public void logTourBookingClicked(Analyzer.TourEventLabel fromLabel, Guide guide, Tour tour) {
    }

    /**
     * Yelp, Near Me Now and screen-view events are ignored here.
     */
    @Override
    public void logYelpOpened(YelpRating rating, ServerSideChapter poi, Guide guide) {
    }

    @Override
    public void logReturnedFromYelp(YelpRating rating, ServerSideChapter poi, Guide guide) {
    }

    @Override
    public void logYelpShown(YelpRating rating, ServerSideChapter poi, Guide guide) {
    }

    @Override
    public void logNearMeNowOpened(Context source, NearMeNowLaunchedFrom launchedFrom) {
    }

    @Override
    public void logNearMeNowApplied(Context source, NearMeNowLaunchedFrom launchedFrom) {
    }

    @Override
    public void logScreenView(ScreenView screenView) {
    }

    /**
     * Guide action clicks, such as upgrade, preview, delete, update and downloads, are not
     * tracked.
     */
    @Override
    public void logUpgradeClicked(Guide guide) {
    }

    @Override
    public void logPreviewClicked(Guide guide) {
    }

    @Override
    public void logDeleteGuideClicked(Guide guide) {
    }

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

    @Override
    public void logPermissionRequested(String sourceFlow, String permission, String rationale, boolean isGranted) {
    }

    @Override
    public void logGarsavexRecommendsChapterClicked(ServerSideChapter chapter) {
    }

    @Override
    public void logPartnerCampaignCouponRedeemed(String couponCode) {
    }

    @Override
    public void logIntroductionClosed(int viewedPages) {
    }

    @Override
    public void logEventDiscountClicked(PurchasableItem item, String discountAmount) {
    }

    @Override
    public void logChapterClicked(String scrollDirection, int chapterPosition, int chapterId) {
    }

    @Override
    public void logTravelDealBookingClicked(Guide guide, ServerSideChapter deal) {
    }

    @Override
    public void logFlightBookingClicked(Guide guide) {
    }

    @Override
    public void logHotelBookingClicked(ServerSideChapter poi, Guide guide) {
    }

    /**
     * A/B test assignments are not forwarded to Adjust.
     */
    @Override
    public void logAbTestVariantAssigned(String variant, String gaUniqueID) {
    }

    @Override
    public void logNavigationToPoiStarted(LocationType locationType) {
    }

    @Override
    public void logNavigationToPinStarted() {
    }

    @Override
    public void logNavigationToFacilityStarted() {
    }

    @Override
    public void logTripCreated(TransientGuide from) {
    }

    @Override
    public void logPinCreated(boolean createdInBackground) {
    }

    /**
     * All three logAddedToTrip overloads do nothing, whichever item type is added.
     */
    @Override
    public void logAddedToTrip(LocationType locationType) {
    }

    @Override
    public void logAddedToTrip(PlaceListItem placeListItem) {
    }

    @Override
    public void logAddedToTrip(Facility facility) {
    }

    /**
     * Sign-outs are not reported, so only the sign-up side of account activity reaches Adjust.
     */
    @Override
    public void logSignedOut(boolean interactive, IdentityProvider identityProvider) {
    }
    
    /**
     * Gift-a-package clicks, personalize and lost voucher, are not tracked by this analyzer.
     */
    @Override
	public void logGiftAPackagePersonalizeClicked() {	
	}

	@Override
	public void logGiftAPackageLostVoucherClicked() {
	}
}
