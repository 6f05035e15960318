/*
 * Turns the app's analytics callbacks into Flurry events, as one implementation of the Analyzer
 * interface. Each active log method builds a fresh string map, fills it through the shared add*
 * helpers plus event-specific keys, and passes it to FlurryAgent.logEvent under a FlurryEvent
 * name. The helpers read app-wide singletons such as LanguageManager, NetworkManager,
 * UserAccountManager, DeviceInfo and GuideManager at call time, so a value reflects the state when
 * the event fires. Many values pack two facts into one string joined by "|". Many interface
 * callbacks have empty bodies here and send nothing.
 */
package com.garsavex.analytics;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.SocialNetworkShareDialogFragment;
import com.garsavex.activities.nearmenow.NearMeNowLaunchedFrom;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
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
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.notification.crm.CrmNotificationType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps no state of its own besides two constants. Every event's data is gathered when the method
 * is called. Most methods use a LinkedHashMap so parameters keep insertion order, which is also
 * the order seen in the TwLog lines.
 */
public class FlurryAnalyzer implements Analyzer {
	/**
	 * Sent in place of a missing guide, guide name or coupon name, so the key is still present
	 * with a recognizable value.
	 */
	private static final String VALUE_UNAVAILABLE = "N/A";
	/**
	 * Marker looked for in the last dot-separated part of a guide's in-app product id. When it
	 * matches, addBasicGuideParams takes the part before it as the guide name.
	 */
	public static String BASIC_GUIDE_SUFFIX = "basic";

	/**
	 * Parameter keys. No constant overrides toString, so name() and toString() both give the
	 * constant's own text and the code mixes them freely.
	 */
	public enum FlurryParameter {
		PACKAGE_DEAL,
		IS_UPGRADE,
		COUPON_REDEEM,
		IN_APP_PURCHASE_TYPE,
		LANGUAGE,
		LAUNCHED_FROM,
		NETWORK_STATUS,
		NOTIFICATIONS_ENABLED,
		IDENTITY_PROVIDER,
		REGISTRATION_STATUS,
		COUNTRY_CODE,
		GUIDE,
		POI,
		POI_TYPE,
		PARENT_CHAPTER,
		SHARING_PROVIDER,
		GUIDE_PRODUCT_TYPE,
		GUIDE_LOCATION_TYPE,
		DISTANCE_FROM_GUIDE_CENTER,
		HAS_ALREADY_RATED,
		SHARING_STATUS,
		TOUR_NAME,
		YELP_RATING,
		ORDINAL,
		CRM_NOTIFICATION_TYPE,
		TOURS_RECOMMENDATIONS_ENABLED,
		DEVICE_TYPE,
		PERMISSION,
		REASON,
		WAS_GRANTED,
		PLACE,
		PAGE,
		ERROR_CODE,
		IS_SUCCESSFUL,
		FORM_FACTOR,
		IS_INTERACTIVE,
		PREMIUM,
		PREVIEW,
		BASIC_FREE,
		BASIC_PAID,
		CARRIER_ID,
		CARRIER_NAME,
		CHAPTER_NAME,
		GUIDE_ID,
		IS_VALUE,
		GUIDE_ACCESS_MODEL,
		FIRST_TEN_SECONDS_VARIANT
	}

	/**
	 * Event names passed to FlurryAgent.logEvent. As with the parameters, name() and toString()
	 * give the same string.
	 */
	public enum FlurryEvent {
		APP_OPENED,
		VIEW_CHANGED,
		PACKAGE_DEAL_PURCHASED,
		FREE_GUIDE_DOWNLOADED,
		GUIDE_PURCHASED,
		IN_APP_PURCHASE_RESTORED,
		COUPON_REDEEMED,
		POI_SHARED,
		POI_OPENED,
		SIGN_UP_ATTEMPTED,
		SIGN_IN_ATTEMPTED,
		GUIDE_OPENED,
		NETWORK_STATUS_CHANGED,
		NOTIFICATIONS_STATUS_CHANGED,
		BOGO_SHARED,
		CRM_REMINDER_SHOWN,
		CRM_REMINDER_CLICKED,
		CRM_REMINDER_CONVERTED,
		CRM_NO_GUIDE_REMINDER_OPT_OUT,
		OPENED_TOUR_BOOKING,
		YELP_SHOWN,
		YELP_OPENED,
		RETURNED_FROM_YELP,
		TOURS_RECOMMENDATIONS_SWITCH,
		NEAR_ME_NOW_OPENED,
		NEAR_ME_NOW_APPLIED,
		PERMISSION_REQUESTED,
		INTRODUCTION_CLOSED,
		CHAPTER_CLICKED,
		PREVIEW_CLICKED,
		TRAVEL_DEAL_CLICKED,
		SCREEN_VIEWED
	}

	@Override
	public void initialize(Context application) {
		// The boolean resource flurry_use_https decides whether the Flurry agent sends its data
		// over HTTPS.
		FlurryAgent.setUseHttps(application.getResources().getBoolean(R.bool.flurry_use_https));
	}

	@Override
	public void setClientId(String id) {
		// Sets the user id on the agent, which attaches it to the events sent after this call.
		FlurryAgent.setUserId(id);
	}

	@Override
	public void onAppOpen(Context context) {
		// A null context only writes an error to the app log and sends no APP_OPENED event.
		// Otherwise the context is not used.
		if (context == null) {
			TwLog.e(getClass(), "Flurry app start event context is null!");
		} else {
			// If DataController or its user preferences are missing, the two preference keys are
			// left out. The guide counts, carrier, network and language keys are still sent.
			Map<String, String> params = new LinkedHashMap<String, String>();
			DataController dataController = DataController.getInstance();
			if (dataController != null) {
				if (dataController.getUserSharedPreferences() != null) {
					params.put(FlurryParameter.NOTIFICATIONS_ENABLED.toString(), String.valueOf(dataController.getUserSharedPreferences().areNotificationsEnabled()));
					params.put(FlurryParameter.HAS_ALREADY_RATED.toString(), String.valueOf(dataController.getUserSharedPreferences().getAppPromptAlreadyRated()));
				}
			}

			// Indexes follow getNumberOfGuidePurchaseStates: 0 basic free, 1 basic paid, 2
			// preview, 3 premium. Each count is sent as a decimal string.
			int[] guideStates = getNumberOfGuidePurchaseStates();
			Pair<String, String> carrierNamePair = DeviceInfo.getInstance().newMostCompleteOperatorIdAndNamePair();
			params.put(FlurryParameter.CARRIER_ID.name(), carrierNamePair.getFirst());
			params.put(FlurryParameter.CARRIER_NAME.name(), carrierNamePair.getSecond());
			params.put(FlurryParameter.PREMIUM.name(), String.valueOf(guideStates[3]));
			params.put(FlurryParameter.PREVIEW.name(), String.valueOf(guideStates[2]));
			params.put(FlurryParameter.BASIC_PAID.name(), String.valueOf(guideStates[1]));
			params.put(FlurryParameter.BASIC_FREE.name(), String.valueOf(guideStates[0]));

			// Network status and language are added last, after the preference, carrier and
			// guide-count keys.
			addNetworkStatus(params);
			addLanguage(params);
			FlurryAgent.logEvent(FlurryEvent.APP_OPENED.name(), params);
		}
	}

	@Override
	public void onAppClose(Context context) {
	}

	@Override
	public void onViewChange(Context context, String viewTag, Guide guide, ServerSideChapter poi) {
		// Guide and POI keys are optional here. A null guide or poi just leaves those keys out,
		// unlike the methods that call addBasicGuideParams unconditionally and get N/A values.
		Map<String, String> params = new HashMap<String, String>();
		if (guide != null) {
			addBasicGuideParams(guide, params);
		}
		if (poi != null) {
			addBasicPOIParams(poi, params);
		}
		addLanguage(params);
		addNetworkStatus(params);
		FlurryAgent.logEvent(FlurryEvent.VIEW_CHANGED.name(), params);
	}

	/**
	 * @return int array with following indexes: 0) BASIC FREE, 1) BASIC PAID, 2) PREVIEW and 3) PREMIUM
	 */
	private int[] getNumberOfGuidePurchaseStates() {
		// Counts are built over my-guides and other-guides joined in one list. A guide counts only
		// if it is downloaded and either not linked to a user (linked id 0) or linked to the
		// signed-in user.
		int numberOfBasicFreeGuides = 0;
		int numberOfBasicPaidGuides = 0;
		int numberOfPreviewGuides = 0;
		int numberOfPremiumGuides = 0;
		// The signed-in user id is read once, and the same value is compared for every guide in
		// the loop.
		long userId = UserAccountManager.getInstance().getSignedInUserId();

		GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
		List<GuideDataModel> myGuides = guideList.getImmutableMyGuidesList();
		List<GuideDataModel> otherGuides = guideList.getImmutableOtherGuidesList();
		int myGuidesCount = myGuides.size();
		int otherGuidesCount = otherGuides.size();
		// Sized to the exact sum of both lists, so addAll never grows it.
		List<GuideDataModel> allGuides = new ArrayList<GuideDataModel>(myGuidesCount + otherGuidesCount);
		allGuides.addAll(myGuides);
		allGuides.addAll(otherGuides);
		for (GuideDataModel dataModel : allGuides) {
			if ((dataModel.getLinkedUserId() == 0 || dataModel.getLinkedUserId() == userId) && dataModel.isDownloaded()) {
				GuideProductType productType = dataModel.getProductType();
				// isValue splits each product type in two: BASIC gives paid or free, and PREMIUM
				// gives premium or preview. A product type other than these two is not counted.
				// Example: a downloaded BASIC guide with isValue false adds one to index 0.
				if (productType == GuideProductType.BASIC) {
					if (dataModel.isValue()) {
						numberOfBasicPaidGuides++;
					} else {
						numberOfBasicFreeGuides++;
					}
				} else if (productType == GuideProductType.PREMIUM) {
					if (dataModel.isValue()) {
						numberOfPremiumGuides++;
					} else {
						numberOfPreviewGuides++;
					}
				}
			}
		}
		// Example: one free basic guide and two premium guides give {1, 0, 0, 2}.
		return new int[] { numberOfBasicFreeGuides, numberOfBasicPaidGuides, numberOfPreviewGuides, numberOfPremiumGuides };
	}

	@Override
	public void logSignInAttempted(IdentityProvider identityProvider, boolean isSuccessful, boolean isSignInInteractive, int errorCode) {
		// identityProvider must be non-null, since its provider name is read without a check.
		HashMap<String, String> params = new LinkedHashMap<>();
		addLanguageAndCountry(params);
		params.put(FlurryParameter.IDENTITY_PROVIDER.toString(), identityProvider.getUniqueProviderName());
		// The form factor is lower-cased, so the value always reaches Flurry in lower case.
		params.put(FlurryParameter.FORM_FACTOR.name(), DeviceInfo.getFormFactor().toLowerCase());
		params.put(FlurryParameter.IS_SUCCESSFUL.name(), String.valueOf(isSuccessful));
		params.put(FlurryParameter.IS_INTERACTIVE.name(), String.valueOf(isSignInInteractive));
		params.put(FlurryParameter.ERROR_CODE.name(), String.valueOf(errorCode));
		FlurryAgent.logEvent(FlurryEvent.SIGN_IN_ATTEMPTED.toString(), params);
	}

	@Override
	public void logSignUpAttempted(IdentityProvider identityProvider, boolean isSuccessful, int errorCode) {
		// Same keys as a sign-in attempt except IS_INTERACTIVE, which only sign-in reports.
		HashMap<String, String> params = new LinkedHashMap<>();
		addLanguageAndCountry(params);
		params.put(FlurryParameter.IDENTITY_PROVIDER.toString(), identityProvider.getUniqueProviderName());
		params.put(FlurryParameter.FORM_FACTOR.name(), DeviceInfo.getFormFactor().toLowerCase());
		params.put(FlurryParameter.IS_SUCCESSFUL.name(), String.valueOf(isSuccessful));
		params.put(FlurryParameter.ERROR_CODE.name(), String.valueOf(errorCode));
		FlurryAgent.logEvent(FlurryEvent.SIGN_UP_ATTEMPTED.toString(), params);
	}

	@Override
	public void logGuideOpen(AbstractFragment fragment, Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// Language, country and network keys are added only while the fragment is attached. The
		// guide and distance keys are added even for a null or detached fragment.
		if (fragment != null && fragment.isAdded()) {
			addLanguageAndCountry(params);
			addNetworkStatus(params);
		}
		// With a null guide, addBasicGuideParams writes N/A for all three guide keys and
		// addDistanceFromGuide adds nothing.
		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);
		FlurryAgent.logEvent(FlurryEvent.GUIDE_OPENED.toString(), params);
	}

	@Override
	public void logPOIOpen(AbstractFragment fragment, Guide guide, ServerSideChapter poi) {
		// Same rules as logGuideOpen, plus the POI keys from addBasicPOIParams, which add nothing
		// for a null poi.
		HashMap<String, String> params = new LinkedHashMap<>();
		if (fragment != null && fragment.isAdded()) {
			addLanguageAndCountry(params);
			addNetworkStatus(params);
		}
		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);
		addBasicPOIParams(poi, params);
		FlurryAgent.logEvent(FlurryEvent.POI_OPENED.toString(), params);
		// Also writes the finished parameter map to the app log.
		TwLog.i(getClass(), "POI opened for: " + params.toString());
	}

	@Override
	public void logGuideImpression(TransientGuide guide, ScreenView screenView) {

	}

	@Override
	public void logPackageDealImpression(PackageDeal packageDeal, ScreenView screenView) {

	}

	@Override
	public void logPackageDealPurchase(AbstractFragment fragment, PackageDeal packageDeal, InAppPurchaseInformation inAppPurchaseInformation, int couponId, String discountedCoupon, PurchaseSource source) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// The launch source is taken from the fragment's class name, so it is skipped when there
		// is no fragment. The coupon, purchase information and source arguments are not used.
		if (fragment != null) {
			addLaunchedFrom(fragment, params);
		}
		addLanguageAndCountry(params);
		addPackageDealParams(packageDeal, params);

		FlurryAgent.logEvent(FlurryEvent.PACKAGE_DEAL_PURCHASED.toString(), params);
	}

	/**
	 * Shared by the premium and basic purchase callbacks, which both log GUIDE_PURCHASED. The
	 * in-app purchase information is accepted but not read.
	 */
	private void logGuidePurchase(AbstractFragment fragment, Guide guide, boolean isUpgrade, InAppPurchaseInformation inAppPurchaseInformation) {
		HashMap<String, String> params = new LinkedHashMap<>();
		if (fragment != null) {
			addLaunchedFrom(fragment, params);
		}
		addLanguageAndCountry(params);
		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);
		// IS_UPGRADE is written last. The fragment, language, country, guide and distance keys all
		// come before it.
		params.put(FlurryParameter.IS_UPGRADE.toString(), String.valueOf(isUpgrade));

		FlurryAgent.logEvent(FlurryEvent.GUIDE_PURCHASED.toString(), params);
	}

	@Override
	public void logPremiumGuidePurchase(AbstractFragment fragment, TransientGuide premiumGuide, boolean isUpgrade, InAppPurchaseInformation inAppPurchaseInformation, String discountCoupon, PurchaseSource source) {
		// A TransientGuide is passed where a Guide is expected, so TransientGuide must be a Guide.
		// The discount coupon and source are dropped.
		logGuidePurchase(fragment, premiumGuide, isUpgrade, inAppPurchaseInformation);
	}

	@Override
	public void logBasicGuidePurchase(AbstractFragment fragment, TransientGuide basicGuide, boolean isUpgrade, InAppPurchaseInformation inAppPurchaseInformation, String discountCoupon, PurchaseSource source) {
		logGuidePurchase(fragment, basicGuide, isUpgrade, inAppPurchaseInformation);
	}

	@Override
	public void logInAppPurchaseRestore(AbstractFragment fragment, PurchasableItem item, String type) {
		HashMap<String, String> params = new LinkedHashMap<>();
		if (fragment != null) {
			addLanguageAndCountry(params);
		}
		// Only Guide and PackageDeal items add product keys. Any other PurchasableItem, or null,
		// still logs the event with only the type and, when a fragment is given, language and
		// country.
		if (item instanceof Guide) {
			addBasicGuideParams((Guide) item, params);
			addDistanceFromGuide((Guide) item, params);
		} else if (item instanceof PackageDeal) {
			addPackageDealParams((PackageDeal) item, params);
		}
		// The type string is stored as given. A null type becomes a null value in the map.
		params.put(FlurryParameter.IN_APP_PURCHASE_TYPE.toString(), type);
		FlurryAgent.logEvent(FlurryEvent.IN_APP_PURCHASE_RESTORED.toString(), params);
	}

	@Override
	public void logFreeInAppPurchase(AbstractFragment fragment, PurchasableItem purchasableItem, boolean isCouponUsed, String couponName, int couponId, MobilePurchaseType mobilePurchaseType, boolean isUpgrade, int discountCouponId, PurchaseSource source) {
		HashMap<String, String> params = new LinkedHashMap<>();
		if (fragment != null) {
			addLanguageAndCountry(params);
		}
		// Called even when fragment is null, because addLaunchedFrom checks for null itself.
		addLaunchedFrom(fragment, params);
		if (purchasableItem instanceof Guide) {
			Guide guide = (Guide) purchasableItem;
			addBasicGuideParams(guide, params);
			addDistanceFromGuide(guide, params);
		} else if (purchasableItem instanceof PackageDeal) {
			addPackageDealParams((PackageDeal) purchasableItem, params);
		}
		// The coupon name is reported only when a coupon was used. Otherwise, or when the name is
		// null, N/A stands in.
		couponName = isCouponUsed && couponName != null ? couponName : VALUE_UNAVAILABLE;
		// Example: isCouponUsed false gives "false|N/A". Used with name "SPRING" it gives
		// "true|SPRING". The event is named FREE_GUIDE_DOWNLOADED even when the item is a package
		// deal.
		params.put(FlurryParameter.COUPON_REDEEM.toString(), String.valueOf(isCouponUsed) + "|" + couponName);
		FlurryAgent.logEvent(FlurryEvent.FREE_GUIDE_DOWNLOADED.toString(), params);
	}

	@Override
	public void logLocationShare(Context context, Guide guide, String sharingProvider, ServerSideChapter poi, SocialNetworkShareDialogFragment.SharingStatus sharingStatus) {
		HashMap<String, String> params = new LinkedHashMap<>();
		if (context != null) {
			addLanguageAndCountry(params);
		}
		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);
		addBasicPOIParams(poi, params);
		// A null sharing provider leaves the key out, but sharingStatus must be non-null because
		// addSharingStatus calls toString on it.
		if (sharingProvider != null) {
			params.put(FlurryParameter.SHARING_PROVIDER.toString(), sharingProvider);
		}
		addSharingStatus(sharingStatus, params);
		FlurryAgent.logEvent(FlurryEvent.POI_SHARED.toString(), params);
	}

	@Override
	public void logBOGOShare(Context context, Guide guide, String sharingProvider, SocialNetworkShareDialogFragment.SharingStatus sharingStatus) {
		// The inputs are written to the app log before the map is built. Calling toString on
		// sharingStatus here already requires it to be non-null.
		TwLog.e(getClass(), "logging BOGO sharing! context: " + context + "; guide: " + guide + "; sharingProvider: " + sharingProvider + "; sharing status: " + sharingStatus.toString());
		HashMap<String, String> params = new LinkedHashMap<>();
		if (context != null) {
			addLanguageAndCountry(params);
		}
		addBasicGuideParams(guide, params);
		if (sharingProvider != null) {
			params.put(FlurryParameter.SHARING_PROVIDER.toString(), sharingProvider);
		}
		addSharingStatus(sharingStatus, params);
		FlurryAgent.logEvent(FlurryEvent.BOGO_SHARED.toString(), params);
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
	public void logCouponRedeem(Context context, PurchasableItem purchasableItem, String couponName) {
		HashMap<String, String> params = new LinkedHashMap<>();
		if (context != null) {
			addLanguageAndCountry(params);
		}
		if (purchasableItem instanceof Guide) {
			Guide guide = (Guide) purchasableItem;
			addBasicGuideParams(guide, params);
			addDistanceFromGuide(guide, params);
		} else if (purchasableItem instanceof PackageDeal) {
			addPackageDealParams((PackageDeal) purchasableItem, params);
		}
		// Unlike logFreeInAppPurchase, there is no flag: the coupon is always reported as used, so
		// the value is "true|" plus the name, or "true|N/A".
		couponName = couponName == null ? VALUE_UNAVAILABLE : couponName;
		params.put(FlurryParameter.COUPON_REDEEM.toString(), String.valueOf(true) + "|" + couponName);
		FlurryAgent.logEvent(FlurryEvent.COUPON_REDEEMED.toString(), params);
	}

	@Override
	public void logNotificationsToggle(AbstractFragment fragment, boolean areNotificationsEnabled) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// The same attach check as logGuideOpen gates language, country and network. Login status
		// and the new setting are always sent.
		if (fragment != null && fragment.isAdded()) {
			addLanguageAndCountry(params);
			addNetworkStatus(params);
		}
		// Writes the IDENTITY_PROVIDER key, giving the signed-in user's provider or "Not signed
		// in".
		addLoginStatus(params);
		params.put(FlurryParameter.NOTIFICATIONS_ENABLED.toString(), String.valueOf(areNotificationsEnabled));
		FlurryAgent.logEvent(FlurryEvent.NOTIFICATIONS_STATUS_CHANGED.toString(), params);
	}

	@Override
	public void logTourRecommendationsToggle(AbstractFragment fragment, boolean areTourRecommendationsEnabled) {
		HashMap<String, String> params = new LinkedHashMap<>();
		if (fragment != null && fragment.isAdded()) {
			addLanguageAndCountry(params);
			addNetworkStatus(params);
		}
		addLoginStatus(params);
		params.put(FlurryParameter.TOURS_RECOMMENDATIONS_ENABLED.toString(), String.valueOf(areTourRecommendationsEnabled));
		FlurryAgent.logEvent(FlurryEvent.TOURS_RECOMMENDATIONS_SWITCH.toString(), params);
	}

	@Override
	public void logNetworkStatusChange(Context context, NetworkManagerInterface.Status newStatus) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// No attach check here, so language and country are always added.
		addLanguageAndCountry(params);
		addLoginStatus(params);
		// The status comes from the argument rather than NetworkManager, so the event carries the
		// new status even if the manager has not caught up yet.
		params.put(FlurryParameter.NETWORK_STATUS.toString(), newStatus.toString());
		FlurryAgent.logEvent(FlurryEvent.NETWORK_STATUS_CHANGED.toString(), params);
	}

	@Override
	public void onActivityResume(Activity activity) {
	}

	@Override
	public void onActivityPause(Activity activity) {
	}

	@Override
	public void onActivityStop(Activity activity) {
	}

	@Override
	public void onActivityStart(Activity activity) {
	}

	@Override
	public void logTourBookingClicked(com.garsavex.analytics.Analyzer.TourEventLabel label, Guide guide, Tour tour) {
		HashMap<String, String> params = new LinkedHashMap<>();
		addBasicGuideParams(guide, params);
		addNetworkStatus(params);
		// Language is taken from the guide, not from the app setting, so guide and tour must be
		// non-null.
		params.put(FlurryParameter.LANGUAGE.toString(), guide.getLanguage().getKey());
		params.put(FlurryParameter.TOUR_NAME.toString(), tour.getTitle());
		// LAUNCHED_FROM holds the tour event label's constant name here, not a fragment name as in
		// the purchase events.
		params.put(FlurryParameter.LAUNCHED_FROM.toString(), label.name());
		FlurryAgent.logEvent(FlurryEvent.OPENED_TOUR_BOOKING.toString(), params);
		TwLog.i(getClass(), "Tour booking opened for: " + params.toString());
	}

	@Override
	public void logCrmReminderShown(Context context, CrmNotificationType type, int ordinal) {
		HashMap<String, String> params = new LinkedHashMap<>();
		addLanguageAndCountry(params);
		addLoginStatus(params);
		addNetworkStatus(params);
		// The ordinal is sent as a decimal string next to the notification type's constant name.
		// type must be non-null.
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinal));
		params.put(FlurryParameter.CRM_NOTIFICATION_TYPE.name(), type.name());
		FlurryAgent.logEvent(FlurryEvent.CRM_REMINDER_SHOWN.toString(), params);
		TwLog.i(getClass(), "CRM reminder shown for:\n" + params.toString());
	}

	@Override
	public void logCrmReminderClicked(Context context, CrmNotificationType type, int ordinal) {
		HashMap<String, String> params = new LinkedHashMap<>();
		addLanguageAndCountry(params);
		addLoginStatus(params);
		addNetworkStatus(params);
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinal));
		params.put(FlurryParameter.CRM_NOTIFICATION_TYPE.name(), type.name());
		FlurryAgent.logEvent(FlurryEvent.CRM_REMINDER_CLICKED.toString(), params);
		TwLog.i(getClass(), "CRM reminder clicked for:\n" + params.toString());
	}

	@Override
	public void logCrmReminderConverted(Context context, CrmNotificationType type, PurchasableItem purchasableItem, int ordinal) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// Login status comes first here, ahead of language and country, which changes the key
		// order seen in the log line. The product keys are added last and only for a Guide or
		// PackageDeal.
		addLoginStatus(params);
		addLanguageAndCountry(params);
		addNetworkStatus(params);
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinal));
		params.put(FlurryParameter.CRM_NOTIFICATION_TYPE.name(), type.name());
		if (purchasableItem instanceof Guide) {
			addBasicGuideParams((Guide) purchasableItem, params);
		} else if (purchasableItem instanceof PackageDeal) {
			addPackageDealParams((PackageDeal) purchasableItem, params);
		}
		FlurryAgent.logEvent(FlurryEvent.CRM_REMINDER_CONVERTED.toString(), params);
		TwLog.i(getClass(), "CRM reminder converted for:\n" + params.toString());
	}

	@Override
	public void logCrmReminderOptOut(Context context, CrmNotificationType type, int ordinal) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// Carries only the notification type and ordinal. The context is not used.
		params.put(FlurryParameter.CRM_NOTIFICATION_TYPE.name(), type.name());
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinal));
		FlurryAgent.logEvent(FlurryEvent.CRM_NO_GUIDE_REMINDER_OPT_OUT.toString(), params);
		TwLog.i(getClass(), "CRM no reminder opt out for:\n" + params.toString());
	}

	@Override
	public void logYelpShown(YelpRating rating, ServerSideChapter chapter, Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// Rating, chapter and guide feed the shared Yelp keys. rating and guide must be non-null.
		addAllYelpParams(rating, chapter, guide, params);
		FlurryAgent.logEvent(FlurryEvent.YELP_SHOWN.toString(), params);
		TwLog.i(getClass(), "Yelp rating shown for: " + params.toString());
	}

	@Override
	public void logNearMeNowOpened(Context context, NearMeNowLaunchedFrom launchedFrom) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// Context is unused. launchedFrom must be non-null because its toString is stored.
		addAllNearMeNowParams(launchedFrom, params);
		FlurryAgent.logEvent(FlurryEvent.NEAR_ME_NOW_OPENED.toString(), params);
	}

	@Override
	public void logNearMeNowApplied(Context context, NearMeNowLaunchedFrom launchedFrom) {
		HashMap<String, String> params = new LinkedHashMap<>();
		addAllNearMeNowParams(launchedFrom, params);
		FlurryAgent.logEvent(FlurryEvent.NEAR_ME_NOW_APPLIED.toString(), params);
	}

	@Override
	public void logScreenView(ScreenView screenView) {
		HashMap<String, String> params = new LinkedHashMap<>();
		addLanguageAndCountry(params);
		// Sends only the device, language, country, login and network keys. The screenView
		// argument itself adds no parameter.
		addDeviceType(params);
		addLoginStatus(params);
		addNetworkStatus(params);
		FlurryAgent.logEvent(FlurryEvent.SCREEN_VIEWED.name(), params);
	}

	@Override
	public void logCouponClicked(PurchasableItem product) {

	}

	@Override
	public void logRestorePurchaseClicked(PurchasableItem product) {

	}

	@Override
	public void logPurchaseClicked(PurchasableItem product) {

	}

	@Override
	public void logUpgradeClicked(Guide guide) {

	}

	@Override
	public void logPreviewClicked(Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();
		addLanguageAndCountry(params);
		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);
		FlurryAgent.logEvent(FlurryEvent.PREVIEW_CLICKED.toString(), params);
	}

	@Override
	public void logDeleteGuideClicked(Guide guide) {

	}

	@Override
	public void logPermissionRequested(String permission, String place, String reason, boolean wasGranted) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// All four values are stored as given. Only wasGranted is converted, as "true" or "false".
		params.put(FlurryParameter.PERMISSION.name(), permission);
		params.put(FlurryParameter.PLACE.name(), place);
		params.put(FlurryParameter.REASON.name(), reason);
		params.put(FlurryParameter.WAS_GRANTED.name(), String.valueOf(wasGranted));
		FlurryAgent.logEvent(FlurryEvent.PERMISSION_REQUESTED.name(), params);
		TwLog.i(getClass(), "Permission requested: " + params.toString());
	}

	@Override
	public void logIntroductionClosed(int position) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// The page is the position passed in, stored as a decimal string.
		params.put(FlurryParameter.PAGE.name(), String.valueOf(position));
		FlurryAgent.logEvent(FlurryEvent.INTRODUCTION_CLOSED.name(), params);
		TwLog.i(getClass(), "Introduction closed: " + params.toString());
	}

	@Override
	public void logEventDiscountClicked(PurchasableItem product, String guideName) {

	}

	@Override
	public void logChapterClicked(String chapterTitle, int ordinal, int guideId) {
		// A plain HashMap, so unlike most methods the key order is not kept.
		Map<String, String> params = new HashMap<>();
		params.put(FlurryParameter.CHAPTER_NAME.name(), chapterTitle);
		params.put(FlurryParameter.ORDINAL.name(), String.valueOf(ordinal));
		// The guide is looked up by id in the current guide list. If no model is found, the four
		// guide keys are omitted and only the chapter, ordinal, language, network and device keys
		// remain.
		GuideDataModel model = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
		if (model != null) {
			params.put(FlurryParameter.GUIDE_ID.name(), String.valueOf(guideId));
			// Sends the bare product type name, not the "TYPE|value=..." form written by
			// addBasicGuideParams under the same key.
			params.put(FlurryParameter.GUIDE_PRODUCT_TYPE.name(), model.getProductType().name());
			params.put(FlurryParameter.GUIDE_LOCATION_TYPE.name(), model.getLocationType().name());
			params.put(FlurryParameter.IS_VALUE.name(), String.valueOf(model.isValue()));
		}
		// Uses only the app language, with no country code.
		addLanguage(params);
		addNetworkStatus(params);
		addDeviceType(params);
		FlurryAgent.logEvent(FlurryEvent.CHAPTER_CLICKED.toString(), params);
	}

	@Override
	public void logTravelDealBookingClicked(Guide guide, ServerSideChapter chapter) {
		HashMap<String, String> params = new LinkedHashMap<>();
		addLanguageAndCountry(params);
		addBasicGuideParams(guide, params);
		addDistanceFromGuide(guide, params);
		FlurryAgent.logEvent(FlurryEvent.TRAVEL_DEAL_CLICKED.toString(), params);
	}

	@Override
	public void logFlightBookingClicked(Guide guide) {

	}

	@Override
	public void logHotelBookingClicked(ServerSideChapter hotelChapter, Guide guide) {

	}

	@Override
	public void logAbTestVariantAssigned(String flavor, String variant) {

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
	public void logTripCreated(TransientGuide guide) {

	}

	@Override
	public void logPinCreated(boolean isDroppedAsOpposedToSearchLocation) {

	}

	@Override
	public void logAddedToTrip(LocationType type) {

	}

	@Override
	public void logAddedToTrip(PlaceListItem pin) {

	}

	@Override
	public void logAddedToTrip(Facility facility) {

	}

	@Override
	public void logSignedOut(boolean isSignOutInteractive, IdentityProvider provider) {

	}

	@Override
	public void logGiftAPackageLostVoucherClicked() {

	}

	@Override
	public void logGiftAPackagePersonalizeClicked() {

	}

	@Override
	public void logPartnerCampaignCouponRedeemed(String parameters) {

	}

	@Override
	public void logGarsavexRecommendsChapterClicked(ServerSideChapter chapter) {


	}

	@Override
	public void logYelpOpened(YelpRating rating, ServerSideChapter chapter, Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// Same keys as logYelpShown, under the YELP_OPENED event.
		addAllYelpParams(rating, chapter, guide, params);
		FlurryAgent.logEvent(FlurryEvent.YELP_OPENED.toString(), params);
		TwLog.i(getClass(), "Yelp rating opened for: " + params.toString());
	}

	@Override
	public void logReturnedFromYelp(YelpRating rating, ServerSideChapter chapter, Guide guide) {
		HashMap<String, String> params = new LinkedHashMap<>();
		// Same keys again, logged when the user comes back from the Yelp page.
		addAllYelpParams(rating, chapter, guide, params);
		FlurryAgent.logEvent(FlurryEvent.RETURNED_FROM_YELP.toString(), params);
		TwLog.i(getClass(), "Returned from yelp page for: " + params.toString());
	}

	private static void addLanguage(Map<String, String> params) {
		// The app language's key, not the language of any guide.
		params.put(FlurryParameter.LANGUAGE.toString(), LanguageManager.getInstance().getAppLanguage().getKey());
	}

	private void addLaunchedFrom(AbstractFragment fragment, HashMap<String, String> params) {
		if (fragment != null) {
			// Removes every "Fragment" substring from the simple class name. Example: a class
			// named CityListFragment is reported as "CityList".
			params.put(FlurryParameter.LAUNCHED_FROM.toString(), fragment.getClass().getSimpleName().replace("Fragment", ""));
		}
	}

	private static void addNetworkStatus(Map<String, String> params) {
		// The NetworkManager's current status, read at call time.
		params.put(FlurryParameter.NETWORK_STATUS.toString(), NetworkManager.getInstance().getStatus().toString());
	}

	private static void addLoginStatus(HashMap<String, String> params) {
		User user = UserAccountManager.getInstance().getSignedInUser();
		// The provider name of the signed-in user, or the literal "Not signed in" when no user is
		// signed in.
		params.put(FlurryParameter.IDENTITY_PROVIDER.toString(), user != null ? user.getIdentityProvider().getUniqueProviderName() : "Not signed in");
	}

	private static void addCountryCode(HashMap<String, String> params) {
		DeviceInfo instance = DeviceInfo.getInstance();
		// Skipped when DeviceInfo is missing or has no country ISO, so the key may be absent
		// rather than empty.
		if (instance != null && instance.getCountryIso() != null) {
			params.put(FlurryParameter.COUNTRY_CODE.name(), instance.getCountryIso());
		}
	}

	private static void addLanguageAndCountry(HashMap<String, String> params) {
		// Language is always added, and the country code only when one is known.
		addLanguage(params);
		addCountryCode(params);
	}

	private void addDistanceFromGuide(Guide guide, HashMap<String, String> params) {
		if (guide != null) {
			Float distanceFromGuideCenter = LocationManager.calculateDistance(guide.getLatitude(), guide.getLongitude());
			// A distance of exactly zero leaves the key out. Any other distance is formatted in
			// meters using UK locale rules, so the text does not change with the device locale.
			if (distanceFromGuideCenter != 0) {
				params.put(FlurryParameter.DISTANCE_FROM_GUIDE_CENTER.toString(), DistanceFormatter.getDefaultForLocale(Locale.UK).format(distanceFromGuideCenter, DistanceUnit.METERS));
			}
		}
	}

	private void addPackageDealParams(PackageDeal packageDeal, HashMap<String, String> params) {
		if (packageDeal != null) {
			// Sent as the product title and in-app product id joined by "|". A null deal adds
			// nothing.
			params.put(FlurryParameter.PACKAGE_DEAL.toString(), packageDeal.getProductTitle() + "|" + packageDeal.getInAppProductId());
		}
	}

	private void addBasicGuideParams(Guide guide, Map<String, String> params) {
		// For a null guide, all three keys are N/A. Otherwise GUIDE is the name part plus "|" and
		// the location id. GUIDE_PRODUCT_TYPE is the type name and "|" (omitted if the type is
		// null) followed by "value=" and the current guide list's isValue for the guide id.
		// GUIDE_LOCATION_TYPE is the LocationType for the category sub-id, then "|" and the raw
		// sub-id.
		boolean isGuide = guide != null;
		String nameOrLink = VALUE_UNAVAILABLE;
		if (isGuide && guide.getInAppProductId() != null) {
			// Example: id "a.b.rome.basic" splits into four parts. The last contains "basic", so
			// index is 4 - 2 = 2, giving "rome". For "a.b.rome" the index is 3 - 1 = 2, which also
			// gives "rome".
			String[] products = guide.getInAppProductId().split("\\.");
			// if the last part contains "basic" we are interested in the actual location name, one before the last
			// else the last part should be ok
			int index = products.length - (products[products.length - 1].contains(BASIC_GUIDE_SUFFIX) ? 2 : 1);
			nameOrLink = products[index];
		} else if (isGuide) {
			// Without an in-app product id, the guide's name is used, lower-cased with English
			// rules so the result does not depend on the device locale.
			nameOrLink = guide.getName().toLowerCase(Locale.ENGLISH);
		}

		// guide name and location id
		params.put(FlurryParameter.GUIDE.toString(), isGuide ? nameOrLink + "|" + guide.getLocationId() : VALUE_UNAVAILABLE);

		// guide type
		params.put(FlurryParameter.GUIDE_PRODUCT_TYPE.toString(), isGuide ? (guide.getProductType() != null ? guide.getProductType().name() + "|" : "") + "value=" + GuideManager.getInstance().getCurrentGuideList().isValue(guide.getGuideId()) : VALUE_UNAVAILABLE);

		// type of location
		params.put(FlurryParameter.GUIDE_LOCATION_TYPE.toString(), isGuide ? LocationType.getType(guide.getCategorySubId()).toString() + "|" + guide.getCategorySubId() : VALUE_UNAVAILABLE);

	}

	private void addBasicPOIParams(ServerSideChapter poi, Map<String, String> params) {
		// A null poi adds nothing. Otherwise the title and location id, and the location type and
		// raw category sub-id, are each joined by "|".
		if (poi != null) {
			// add poi name and ID to the parameters
			params.put(FlurryParameter.POI.toString(), poi.getTitle() + "|" + poi.getLocationId());
			// add location type
			params.put(FlurryParameter.POI_TYPE.toString(), LocationType.getType(poi.getCategorySubId()).toString() + "|" + poi.getCategorySubId());
			// add parent chapter if poi is a sub chapter
			ServerSideChapter parentChapter = null;
			// A SQLException while loading the parent chapter is printed and treated as having no
			// parent, so the event is still logged, just without PARENT_CHAPTER.
			try {
				parentChapter = poi.getParentChapter();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (parentChapter != null) {
				params.put(FlurryParameter.PARENT_CHAPTER.toString(), parentChapter.getTitle() + "|" + parentChapter.getLocationId());
			}
		}
	}

	private void addSharingStatus(SocialNetworkShareDialogFragment.SharingStatus status, HashMap<String, String> params) {
		// status must be non-null, since toString is called on it directly.
		params.put(FlurryParameter.SHARING_STATUS.toString(), status.toString());
	}

	private void addAllYelpParams(YelpRating rating, ServerSideChapter chapter, Guide guide, HashMap<String, String> params) {
		// Guide and chapter keys come first. The LANGUAGE key below then comes from the guide's
		// own language.
		addBasicGuideParams(guide, params);
		addBasicPOIParams(chapter, params);
		addNetworkStatus(params);
		// guide.getLanguage is called without a null check, so Yelp events need a non-null guide
		// even though addBasicGuideParams would accept null.
		params.put(FlurryParameter.LANGUAGE.toString(), guide.getLanguage().getKey());
		params.put(FlurryParameter.YELP_RATING.toString(), String.valueOf(rating.getRating()));
	}

	private void addAllNearMeNowParams(NearMeNowLaunchedFrom launchedFrom, Map<String, String> params) {
		addDeviceType(params);
		addLanguage(params);
		addNetworkStatus(params);
		// LAUNCHED_FROM holds the launchedFrom value's toString.
		params.put(FlurryParameter.LAUNCHED_FROM.name(), launchedFrom.toString());
	}

	private static void addDeviceType(Map<String, String> params) {
		// The same lower-cased form factor that the sign-in events send as FORM_FACTOR, sent here
		// under the DEVICE_TYPE key.
		params.put(FlurryParameter.DEVICE_TYPE.name(), DeviceInfo.getFormFactor().toLowerCase());
	}
}
