/*
 * Wraps one private SharedPreferences file with typed getters and setters for app state:
 * first-start and version tracking, prompt and warning flags, notification counters, currency and
 * unit choices, debug overrides, storage paths and per-guide or per-purchase values. Many keys are
 * a fixed prefix joined to an id, a version name or a version code, so one setting fans out into
 * many stored entries. Bumping the app version starts fresh entries for the version-keyed ones
 * while the old entries stay in the file. Every setter writes through four helpers, which apply an
 * edit and then look the file up again through init(). Two flags, the open-after-download and
 * download-finished ones, live only in this object's fields and are never written to the file.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.activities.fragments.MapFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.notification.crm.CrmNotificationType;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UserSharedPreferences
{

	/**
	 * The stored key strings, not the constant names, are what the file holds. Changing any of
	 * these strings leaves values saved under the old text unreadable by this class.
	 */
	public static final String IS_FIRST_STARTUP = "IS_FIRST_STARTUP";

	public static final String LAST_START_VERSION = "LAST_START_VERSION";

	public static final String APP_PROMPT_ALREADY_RATED = "APP_PROMPT_ALREADY_RATED";

	public static final String APP_PROMPT_DONT_SHOW_AGAIN = "APP_PROMPT_DONT_SHOW_AGAIN";

	public static final String APP_PROMPT_LAST_DISPLAYED = "APP_PROMPT_LAST_DISPLAYED";

	/**
	 * Prefix only: the getter and incrementer append the version name, so a version name V gives
	 * the key POI_VIEW_COUNT_V.
	 */
	public static final String POI_VIEW_COUNT = "POI_VIEW_COUNT_";

	public static final String GUIDE_OPEN_COUNT = "GUIDE_OPEN_COUNT_";

	public static final String GUIDE_TIMEZONE_ID_PREFIX = "GUIDE_TIMEZONE_ID_";

	/**
	 * The stored text differs from the constant name. Lookups depend only on the string value, so
	 * the constant can be renamed but the value cannot.
	 */
	public static final String NOTIFICATION_DEVICE_KEY = "GCM_REGISTRATION_ID";

	public static final String GUIDE_VERSION = "GUIDE_VERSION";

	public static final String PENDING_NOTIFICATION_ID_PREFIX = "PENDING_NOTIFICATION_";

	public static final String IS_ZENTATEC_META_DOWNLOADED = "IS_ZENTATEC_META_DOWNLOADED";

	public static final String ZENTATEC_CURRENT_VERSION = "ZENTATEC_CURRENT_VERSION";

	public static final String MAP_PROVIDER_NAME = "MAP_PROVIDER_NAME";

	public static final String DEVELOPER_OPTIONS_ENABLED = "DEVELOPER_OPTIONS_ENABLED";

	public static final String CURRENT_MAPS_UPGRADE_PATH = "CURRENT_MAPS_UPGRADE_PATH";

	/**
	 * Here too the stored text differs from the constant name. Each map version string is appended
	 * after an underscore.
	 */
	public static final String MAP_VERSION_UPGRADE_WIZARD_SHOWN = "MAP_VERSION_UPGRADE_COMPLETED";

	public static final String SHOULD_RELOAD_ZENTATEC_MAP_RESOURCES_PREFIX = "SHOULD_RELOAD_ZENTATEC_MAP_RESOURCES_";

	private static final String NETWORK_STATUS = "NETWORK_STATUS";

	private static final String USER_LANGUAGE_KEY = "USER_LANGUAGE_PREFERENCE";

	private static final String API_REQUEST_SERVER_URL_OVERRIDE = "API_REQUEST_SERVER_URL_OVERRIDE";

	private static final String API_PARTNER_ID_OVERRIDE = "API_PARTNER_ID_OVERRIDE";

	private static final String API_UP_SELL_PARTNER_ID_OVERRIDE = "API_UP_SELL_PARTNER_ID_OVERRIDE";

	private static final String SHOW_CHAPTER_ID_ON_TAP = "SHOW_CHAPTER_ID_ON_TAP";

	private static final String TUTORIAL_DISPLAY_COUNT_PREFIX = "TUTORIAL_DISPLAY_COUNT_";

	private static final String SYNC_GUIDE_NAVIGATION = "SYNC_GUIDE_NAVIGATION";

	private static final String LAST_OPENED_GUIDE = "LAST_OPENED_GUIDE";

	private static final String CRM_REMINDER_OPT_OUT_DATE_PREFIX = "CRM_REMINDER_OPT_OUT_DATE_";

	/**
	 * Read only by getCrmReminderOptOutDate, which copies a nonzero value from this single key
	 * into the per-type key for NO_GUIDE_REMINDER.
	 */
	@Deprecated
	private static final String CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE = "CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE";

	private static final String CRM_PENDING_CONVERSION_PREFIX = "CRM_PENDING_CONVERSION_";

	private static final String CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT = "CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT";

	private static final String CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX = "CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_";

	private static final String CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX = "CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_";

	private static final String USER_BILLING_CURRENCY_CODE = "USER_BILLING_CURRENCY_CODE";

	private static final String PREFERRED_CURRENCY_CODE = "PREFERRED_CURRENCY_CODE";

	public static final String ARE_TOUR_RECOMMENDATIONS_ENABLED = "ARE_TOUR_RECOMMENDATIONS_ENABLED";

	private static final String USE_METRIC_SYSTEM = "USE_METRIC_SYSTEM";

	private static final String PREFERRED_TRANSPORT_TYPE = "PREFERRED_TRANSPORT_TYPE";

	private static final String WAS_WARNING_SHOWN_PREFIX = "WAS_WARNING_SHOWN_";

	private static final String SHOULD_SHOW_TEST_ADS = "SHOULD_SHOW_TEST_ADS";

	private static final String SHOULD_SHOW_AD_REQUEST_TOAST = "SHOULD_SHOW_AD_REQUEST_TOAST";

	private static final String MIGRATION_PERFORMED_PREFIX = "MIGRATION_PERFORMED_";

	private static final String APP_INTRODUCTION_SHOWN = "APP_INTRODUCTION_SHOWN";

	private static final String UA_HASH = "UA_HASH";

	/**
	 * The stored text says REMOVED while the constant says DELETED. The stored text is what
	 * matters.
	 */
	private static final String DELETED_OLD_MAP_FILES_PREFIX = "REMOVED_OLD_MAP_FILES_";

	private static final String FELL_BACK_TO_INTERNAL_STORAGE = "FELL_BACK_TO_INTERNAL_STORAGE";

	private static final String KEY_PRE_APPLIED_COUPON_CODE_PREFIX = "PRE_APPLIED_COUPON_CODE_";

	private static final String GUIDE_DEEPLINK_COUPON_CODE_PREFIX = "GUIDE_DEEPLINK_COUPON_CODE_";

	private static final String KEY_EVENT_BASED_DISCOUNT_END_TIME_PREFIX = "EVENT_BASED_DISCOUNT_END_TIME_";

	private static final String KEY_EVENT_BASED_DISCOUNT_START_TIME_PREFIX = "EVENT_BASED_DISCOUNT_START_TIME_";

	private static final String KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX = "KEY_EVENT_BASED_DISCOUNT_FINISHED_";

	private static final String KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX = "KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_";

	public static final String ARE_NOTIFICATIONS_ENABLED = "ARE_NOTIFICATIONS_ENABLED";

	private static final String KEY_API_NETWORK_DEBUGGING_ENABLED = "KEY_API_NETWORK_DEBUGGING_ENABLED";

	private static final String SHOW_PUSH_WARNING = "SHOW_PUSH_WARNING";

	private static final String PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE = "PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE";

	private static final String PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE = "PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE";

	private static final String IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX = "IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_";

	private static final String TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME = "TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME";

	/**
	 * The stored text already ends in PREFIX with no separator, so a user id of 42 yields the key
	 * TRIPS_LAST_SYNCED_SECONDS_PREFIX42. resetAllTripsLastSyncedSeconds matches on this text.
	 */
	private static final String TRIPS_LAST_SYNCED_SECONDS_PREFIX = "TRIPS_LAST_SYNCED_SECONDS_PREFIX";

	private static final String DATABASE_STORAGE_DIRECTORY_PATH = "DATABASE_STORAGE_DIRECTORY_PATH";

	private static final String FILE_STORAGE_DIRECTORY_PATH = "FILE_STORAGE_DIRECTORY_PATH";
	
	private static final String SHOW_NETWORK_SETTINGS_OVERLAY = "SHOW_NETWORK_SETTINGS_OVERLAY";
	
	private static final String GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT = "GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT";

	private static final String LAST_SHOWN_MINIAPP_CONTAINER_UPSELL = "LAST_SHOWN_MINIAPP_CONTAINER_UPSELL";

	private static final String MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX = "MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_";

	private static final String MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN = "MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN";

	private static final String APP_START_COUNT = "APP_START_COUNT";

	private static final String FIRST_SIGN_IN_SESSION = "FIRST_SIGN_IN_SESSION";

	private static final String AB_TESTING_OVERRIDE_PREFIX = "AB_TESTING_OVERRIDE_";

	private static final String KEY_INSTALL_ID = "INSTALL_ID";

	/**
	 * Held as the application context, so this object does not keep a shorter-lived context, such
	 * as an activity, reachable.
	 */
	private Context mApplicationContext;

	/**
	 * Reassigned by init() after every write. All getters read through this reference.
	 */
	private SharedPreferences mPreferences;

	public UserSharedPreferences(Context applicationContext) {
		// Any context may be passed, but only its application context is kept. init() must run
		// before any getter touches mPreferences.
		mApplicationContext = applicationContext.getApplicationContext();
		init();
	}

	private void init() {
		// The file name is fixed text and every value this class reads or writes lives in this one
		// file, so changing the name would start from an empty file. MODE_PRIVATE keeps the file
		// to this app.
		mPreferences = mApplicationContext.getSharedPreferences("com.garsavex.activities.LoginActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The counter key ends in the version name, so a new version starts a new count at 0 and
	 * leaves the old entry stored.
	 */
	public int getPoiViewCount() {
		return mPreferences.getInt(POI_VIEW_COUNT + BuildConfig.VERSION_NAME, 0);
	}

	public void incrementPoiViewCount() {
		// Reads through getPoiViewCount(), so the key, including the version name, is built the
		// same way for reading and writing.
		setInteger(POI_VIEW_COUNT + BuildConfig.VERSION_NAME, getPoiViewCount() + 1);
	}

	/**
	 * Rated and opt-out are stored as the version name, not a boolean. Any other stored string,
	 * or none, reads as false, so a new version makes both read false again.
	 */
	public boolean getAppPromptAlreadyRated() {
		return BuildConfig.VERSION_NAME.equals(mPreferences.getString(APP_PROMPT_ALREADY_RATED, null));
	}

	public void setAppPromptAlreadyRated() {
		setString(APP_PROMPT_ALREADY_RATED, BuildConfig.VERSION_NAME);
	}

	public boolean appPromptOptedOut() {
		return BuildConfig.VERSION_NAME.equals(mPreferences.getString(
				APP_PROMPT_DONT_SHOW_AGAIN, null));
	}

	public void setAppPromptOptedOut() {
		setString(APP_PROMPT_DONT_SHOW_AGAIN, BuildConfig.VERSION_NAME);
	}

	public long getAppPromptLastDisplayed() {
		// Returns 0 when nothing has been stored. The meaning of the long is whatever the caller
		// passed to the setter.
		return mPreferences.getLong(UserSharedPreferences.APP_PROMPT_LAST_DISPLAYED, 0);
	}

	public void setAppPromptLastDisplayed(long appPromptLastDisplayed) {
		setLong(UserSharedPreferences.APP_PROMPT_LAST_DISPLAYED, appPromptLastDisplayed);
	}

	public boolean isFirstStartup() {
		// Defaults to true, so a fresh install reads as first startup until setFirstStartup(false)
		// runs.
		return mPreferences.getBoolean(IS_FIRST_STARTUP, true);
	}

	/**
	 * True only after the first startup has been recorded and the stored start version differs
	 * from the version code. A fresh install never counts, because isFirstStartup() is still true.
	 */
	public boolean isFirstStartThisVersion() {
		return !isFirstStartup() && mPreferences.getInt(LAST_START_VERSION, 0) != BuildConfig.VERSION_CODE;
	}

	public void setFirstStartup(boolean firstStartup) {
		// Only the false branch records the version code. Finishing first startup therefore also
		// marks this version as started, and isFirstStartThisVersion() stays false until the
		// version code changes. Passing true leaves LAST_START_VERSION as it was.
		if (!firstStartup) {
			setInteger(LAST_START_VERSION, BuildConfig.VERSION_CODE);
		}
		setBoolean(IS_FIRST_STARTUP, firstStartup);
	}

	/**
	 * Kept in memory only: it is not written to the file, starts false for each new instance of
	 * this class and is lost when the process ends.
	 */
	private boolean mOpenGuideAfterDownload;

	public void setOpenGuideAfterDownload(boolean open) {
		mOpenGuideAfterDownload = open;
	}

	public boolean getOpenGuideAfterDownload() {
		return mOpenGuideAfterDownload;
	}

	/**
	 * Like mOpenGuideAfterDownload, this is in memory only and false on each new instance.
	 */
	private boolean mGuideDownloadFinished;

	public void setGuideDownloadFinished(boolean finished) {
		mGuideDownloadFinished = finished;
	}

	public boolean isGuideDownloadFinished() {
		return mGuideDownloadFinished;
	}

	public void setGuideVersion(int guideVersion) {
		setInteger(GUIDE_VERSION, guideVersion);
	}

	public int getGuideVersion() {
		// 0 when no guide version has been stored.
		return mPreferences.getInt(GUIDE_VERSION, 0);
	}

	public void setPushNotificationId(String notificationDeviceId) {
		setString(NOTIFICATION_DEVICE_KEY, notificationDeviceId);
	}

	public String getPushNotificationId() {
		// null until a device id has been stored.
		return mPreferences.getString(NOTIFICATION_DEVICE_KEY, null);
	}

	public boolean areNotificationsEnabled() {
		// Defaults to true, so notifications count as enabled until they are turned off.
		return mPreferences.getBoolean(ARE_NOTIFICATIONS_ENABLED, true);
	}

	public void setNotificationsEnabled(boolean areNotificationsEnabled) {
		setBoolean(ARE_NOTIFICATIONS_ENABLED, areNotificationsEnabled);
	}

	public boolean areTourRecommendationsEnabled() {
		// Defaults to true, like the notifications flag.
		return mPreferences.getBoolean(ARE_TOUR_RECOMMENDATIONS_ENABLED, true);
	}

	public void setTourRecommendationsEnabled(boolean areTourRecommendationsEnabled) {
		setBoolean(ARE_TOUR_RECOMMENDATIONS_ENABLED, areTourRecommendationsEnabled);
	}

	public void setMapProviderName(String mapProviderName) {
		setString(MAP_PROVIDER_NAME, mapProviderName);
	}

	public MapProviderFactory.MapProviderName getMapProviderName() {
		// An unset key falls back to the default_map_provider_name string resource.
		String mapProviderName = mPreferences.getString(MAP_PROVIDER_NAME,
				mApplicationContext.getString(R.string.default_map_provider_name));
		// An empty string, whether stored or from the resource, yields null. Any other text goes
		// to valueOf, which throws IllegalArgumentException unless it exactly matches a
		// MapProviderName constant. setMapProviderName must therefore be given a constant's name
		// or an empty string.
		return mapProviderName.isEmpty() ? null : MapProviderFactory.MapProviderName.valueOf(mapProviderName);
	}

	public boolean isSkobblerMetaDownloaded(String skobblerVersion) {
		// The version string is joined with an underscore, so each map version has its own flag. A
		// version never marked reads false.
		return mPreferences.getBoolean(IS_ZENTATEC_META_DOWNLOADED + "_" + skobblerVersion, false);
	}

	public void setSkobblerMetaDownloaded(String skobblerVersion, boolean skobblerMetaDownloaded) {
		setBoolean(IS_ZENTATEC_META_DOWNLOADED + "_" + skobblerVersion, skobblerMetaDownloaded);
	}

	public boolean areDeveloperOptionsEnabled() {
		return mPreferences.getBoolean(DEVELOPER_OPTIONS_ENABLED, false);
	}

	public void setDeveloperOptionsEnabled(boolean enabled) {
		setBoolean(DEVELOPER_OPTIONS_ENABLED, enabled);
	}

	public void setSkobblerCurrentVersion(String skobblerCurrentVersion) {
		setString(ZENTATEC_CURRENT_VERSION, skobblerCurrentVersion);
	}

	public String getSkobblerCurrentVersion() {
		return mPreferences.getString(ZENTATEC_CURRENT_VERSION, null);
	}

	public void setCurrentMapsUpgradePath(MapUpgradeFragment.MapUpgradePath mapUpgradePath) {
		// A null path is stored as putString(key, null), which the platform treats as removing the
		// key. The getter then returns null.
		setString(CURRENT_MAPS_UPGRADE_PATH, mapUpgradePath != null ? mapUpgradePath.toString() : null);
	}

	public MapUpgradeFragment.MapUpgradePath getCurrentMapsUpgradePath() {
		String currentMapUpgradePathString = mPreferences.getString(CURRENT_MAPS_UPGRADE_PATH, null);
		// A non-null string is passed to valueOf, which throws IllegalArgumentException if it
		// matches no MapUpgradePath constant.
		return currentMapUpgradePathString != null ? MapUpgradeFragment.MapUpgradePath.valueOf(currentMapUpgradePathString) : null;
	}

	public void setMapVersionUpgradeWizardShown(String mapVersion) {
		// Only ever set to true. Each map version string gets its own key, so a new map version
		// reads false until marked.
		setBoolean(MAP_VERSION_UPGRADE_WIZARD_SHOWN + "_" + mapVersion, true);
	}

	public boolean mapVersionUpgradeWizardShown(String mapVersion) {
		return mPreferences.getBoolean(MAP_VERSION_UPGRADE_WIZARD_SHOWN + "_" + mapVersion, false);
	}

	public int getGuideOpenCount() {
		// Keyed like the POI view count: the version name is appended, so the count restarts at 0
		// after a version change.
		return mPreferences.getInt(GUIDE_OPEN_COUNT + BuildConfig.VERSION_NAME, 0);
	}

	public void incrementGuideOpenCount() {
		setInteger(GUIDE_OPEN_COUNT + BuildConfig.VERSION_NAME, getGuideOpenCount() + 1);
	}

	public void setLastOpenedGuide(Guide guide) {
		// Stores the guide's string key, not the guide. A null guide removes the entry, and
		// getLastOpenedGuideKey() then returns null.
		setString(LAST_OPENED_GUIDE, guide != null ? guide.getStringKey() : null);
	}

	public String getLastOpenedGuideKey() {
		return mPreferences.getString(LAST_OPENED_GUIDE, null);
	}

	public Date getCrmReminderOptOutDate(final CrmNotificationType notificationType) {
		// Each CrmNotificationType has its own key built from its enum name, and 0 means no
		// opt-out is recorded.
		long crmNoGuideReminderOptOutDate = mPreferences.getLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + notificationType.name(), 0);
		// Only NO_GUIDE_REMINDER has an older key to fall back to. Other types that read 0 go
		// straight to returning null.
		if (crmNoGuideReminderOptOutDate == 0 && notificationType == CrmNotificationType.NO_GUIDE_REMINDER) {
			// Migrate the opt-out date stored under the older single key
			crmNoGuideReminderOptOutDate = mPreferences.getLong(CRM_NO_GUIDE_REMINDER_OPT_OUT_DATE, 0);
			// Copying the value lets the next call find it under the per-type key directly. The
			// older key is left in the file.
			if (crmNoGuideReminderOptOutDate != 0) {
				setLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + notificationType.name(), crmNoGuideReminderOptOutDate);
			}
		}
		// A value of 0 gives null. Any other value gives a Date that many milliseconds after the
		// epoch.
		return crmNoGuideReminderOptOutDate != 0 ? new Date(crmNoGuideReminderOptOutDate) : null;
	}

	public void updateNoGuideReminderOptOutDate(final CrmNotificationType notificationType) {
		// Works for any notification type, not only the no-guide reminder. Its per-type key gets
		// the current time in milliseconds, which getCrmReminderOptOutDate() turns back into a
		// Date.
		setLong(CRM_REMINDER_OPT_OUT_DATE_PREFIX + notificationType.name(), System.currentTimeMillis());
	}

	public int getCrmNoGuideReminderNotificationCount() {
		return mPreferences.getInt(CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT, 0);
	}

	public int incrementCrmNoGuideReminderNotificationCount() {
		// Returns the new count, so callers can act on it without a second read. For example, a
		// stored 2 is written back as 3 and 3 is returned.
		final int incrementedCount = getCrmNoGuideReminderNotificationCount() + 1;
		setInteger(CRM_NO_GUIDE_REMINDER_NOTIFICATION_COUNT, incrementedCount);
		return incrementedCount;
	}

	public int getCrmPreviewUpgradeReminderNotificationCount(final int guideId, final int tripId, final Language language) {
		// The key joins guide id, trip id and language with '|' characters. Guide 12, trip 3 and
		// language L give the prefix followed by 12|3|L, where L is the language's string form.
		return mPreferences.getInt(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + guideId + '|' + tripId + '|' + language, 0);
	}

	public int getCrmPreviewUpgradeReminderNotificationCount(final Guide guide) {
		// Builds its key from guide.getStringKey() instead of the three joined values. It reads
		// the same counter as the other overload only when that string key has the same form.
		return mPreferences.getInt(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + guide.getStringKey(), 0);
	}

	public int incrementCrmPreviewUpgradeReminderNotificationCount(final int guideId, final int tripId, final Language language) {
		final int incrementedCount = getCrmPreviewUpgradeReminderNotificationCount(guideId, tripId, language) + 1;
		// Must build the key exactly as the three-argument getter does, or every call would read 0
		// and store 1.
		setInteger(CRM_PREVIEW_UPGRADE_REMINDER_NOTIFICATION_COUNT_PREFIX + guideId + '|' + tripId + '|' + language, incrementedCount);
		return incrementedCount;
	}

	public int getCrmEventBasedDiscountNotificationCount(final String inAppPurchaseId) {
		// One counter per in-app purchase id, 0 when none has been recorded.
		return mPreferences.getInt(CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX + inAppPurchaseId, 0);
	}

	public int incrementCrmEventBasedDiscountNotificationCount(final String inAppPurchaseId) {
		final int incrementedCount = getCrmEventBasedDiscountNotificationCount(inAppPurchaseId) + 1;
		setInteger(CRM_EVENT_BASED_DISCOUNT_NOTIFICATION_COUNT_PREFIX + inAppPurchaseId, incrementedCount);
		return incrementedCount;
	}

	public void setPendingCrmReminderConversion(final CrmNotificationType notificationType) {
		setBoolean(CRM_PENDING_CONVERSION_PREFIX + notificationType.name(), true);
	}

	public void clearPendingCrmReminderConversion(final CrmNotificationType notificationType) {
		// Clearing writes false rather than removing the key. The getter reads both cases as
		// false.
		setBoolean(CRM_PENDING_CONVERSION_PREFIX + notificationType.name(), false);
	}

	public boolean isPendingCrmReminderConversion(final CrmNotificationType notificationType) {
		return mPreferences.getBoolean(CRM_PENDING_CONVERSION_PREFIX + notificationType.name(), false);
	}

	public String getGuideTimeZoneId(int guideId) {
		// null when no time zone id is stored for this guide id.
		return mPreferences.getString(GUIDE_TIMEZONE_ID_PREFIX + guideId, null);
	}

	public void setGuideTimeZoneId(int guideId, String timeZoneId) {
		setString(GUIDE_TIMEZONE_ID_PREFIX + guideId, timeZoneId);
	}

	public int getLastStartAppVersion() {
		// Unlike isFirstStartThisVersion(), a missing value reads as the version code here, not 0,
		// so this returns the version code on a fresh install.
		return mPreferences.getInt(LAST_START_VERSION, BuildConfig.VERSION_CODE);
	}

	public void updateLastStartAppVersion() {
		// Unlike setFirstStartup(false), this updates the stored version code without touching the
		// first-startup flag.
		setInteger(LAST_START_VERSION, BuildConfig.VERSION_CODE);
	}

	/**
	 * Both conditions must hold: the flag for this version code is unset or true, and the resource
	 * flag is on. If the resource is false, this always returns false whatever is stored.
	 */
	public boolean shouldReloadSkobblerMapResources() {
		return mPreferences.getBoolean(SHOULD_RELOAD_ZENTATEC_MAP_RESOURCES_PREFIX + BuildConfig.VERSION_CODE, true)
				&& mApplicationContext.getResources().getBoolean(R.bool.should_reload_zentatec_map_resources);
	}

	/**
	 * The flag is keyed with the version code, so a new version yields a fresh key that reads true
	 * again.
	 */
	public void setSkobblerMapResourcesReloaded() {
		setBoolean(SHOULD_RELOAD_ZENTATEC_MAP_RESOURCES_PREFIX + BuildConfig.VERSION_CODE, false);
	}

	public boolean isPendingNotification(int notificationType) {
		// Keyed by the integer type, so type 3 uses PENDING_NOTIFICATION_3. Unset types read
		// false.
		return mPreferences.getBoolean(PENDING_NOTIFICATION_ID_PREFIX + notificationType, false);
	}

	public void setPendingNotification(int notificationType) {
		setBoolean(PENDING_NOTIFICATION_ID_PREFIX + notificationType, true);
	}

	public void clearPendingNotification(int notificationType) {
		// Writes false rather than removing the key.
		setBoolean(PENDING_NOTIFICATION_ID_PREFIX + notificationType, false);
	}

	public void setApiRequestServerUrlOverride(String apiRequestServerUrlOverride) {
		setString(API_REQUEST_SERVER_URL_OVERRIDE, apiRequestServerUrlOverride);
	}

	public String getApiRequestServerSpecOverride() {
		// Reads the key written by setApiRequestServerUrlOverride() despite the different method
		// name. null when no override is stored.
		return mPreferences.getString(API_REQUEST_SERVER_URL_OVERRIDE, null);
	}

	public void setUserBillingCurrencyCode(String userBillingCurrencyCode) {
		setString(USER_BILLING_CURRENCY_CODE, userBillingCurrencyCode);
	}

	public String getUserBillingCurrencyCode() {
		// A stored code is returned as is. The locale fallback below runs only when nothing is
		// stored, and its result is not saved.
		String userBillingCurrencyCode = mPreferences.getString(USER_BILLING_CURRENCY_CODE, null);
		if (null == userBillingCurrencyCode) {
			// Fall back to the currency of the default locale; "XXX" means no currency
			userBillingCurrencyCode = NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode();
			// A null or empty result from the lookup also becomes null, so callers see null
			// whenever no usable currency exists.
			if (TextUtils.isEmpty(userBillingCurrencyCode) || "XXX".equals(userBillingCurrencyCode)) {
				userBillingCurrencyCode = null;
			}
		}
		return userBillingCurrencyCode;
	}

	public void setPreferredCurrencyCode(String preferredCurrencyCode) {
		setString(PREFERRED_CURRENCY_CODE, preferredCurrencyCode);
	}

	public String getPreferredCurrencyCode() {
		String currencyCode = mPreferences.getString(PREFERRED_CURRENCY_CODE, null);
		// An empty stored code counts as unset here, unlike in getUserBillingCurrencyCode(). It
		// falls through to the billing code, which may itself come from the locale or be null.
		if (TextUtils.isEmpty(currencyCode)) {
			currencyCode = getUserBillingCurrencyCode();
		}
		return currencyCode;
	}

	public String getApiPartnerIdOverride() {
		return mPreferences.getString(API_PARTNER_ID_OVERRIDE, null);
	}

	public void setApiPartnerIdOverride(String apiPartnerId) {
		setString(API_PARTNER_ID_OVERRIDE, apiPartnerId);
	}

	public String getApiUpSellPartnerIdOverride() {
		return mPreferences.getString(API_UP_SELL_PARTNER_ID_OVERRIDE, null);
	}

	public void setApiUpSellPartnerIdOverride(String apiUpSellPartnerId) {
		setString(API_UP_SELL_PARTNER_ID_OVERRIDE, apiUpSellPartnerId);
	}

	public void setShowChapterIdOnTap(boolean enable) {
		setBoolean(SHOW_CHAPTER_ID_ON_TAP, enable);
	}

	public boolean shouldShowChapterIdOnTap() {
		return mPreferences.getBoolean(SHOW_CHAPTER_ID_ON_TAP, false);
	}

	public void setSyncGuideNavigation(boolean isEnabled) {
		setBoolean(SYNC_GUIDE_NAVIGATION, isEnabled);
	}

	public boolean shouldSyncGuideNavigation() {
		return mPreferences.getBoolean(SYNC_GUIDE_NAVIGATION, false);
	}

	public String getUserLanguageKey() {
		// null when no language has been chosen.
		return mPreferences.getString(USER_LANGUAGE_KEY, null);
	}

	public void setUserLanguage(String userLanguage) {
		setString(USER_LANGUAGE_KEY, userLanguage);
	}

	public int getTutorialDisplayCount(String tutorialUniqueIdentifier) {
		// 0 for any tutorial not yet counted.
		return mPreferences.getInt(TUTORIAL_DISPLAY_COUNT_PREFIX + tutorialUniqueIdentifier, 0);
	}

	public void resetTutorialDisplayCount(String tutorialUniqueIdentifier) {
		// Scans every entry in the file rather than one key, because matching is by prefix.
		final Set<? extends Map.Entry<String, ?>> entrySet = mPreferences.getAll().entrySet();
		for (final Map.Entry<String, ?> entry : entrySet) {
			// Because of startsWith, an identifier of map also resets the counts stored for
			// mapIntro or map2, whose keys share the prefix. Only Integer values are touched. Each
			// match is set to 0 rather than removed, with its own apply().
			if (entry.getKey().startsWith(TUTORIAL_DISPLAY_COUNT_PREFIX + tutorialUniqueIdentifier) && entry.getValue() instanceof Integer) {
				setInteger(entry.getKey(), 0);
			}
		}
	}

	public void resetAllTutorialDisplayCounts() {
		final Set<? extends Map.Entry<String, ?>> entrySet = mPreferences.getAll().entrySet();
		for (final Map.Entry<String, ?> entry : entrySet) {
			// Resets every tutorial counter regardless of identifier. Non-integer values that
			// share the prefix are left alone.
			if (entry.getKey().startsWith(TUTORIAL_DISPLAY_COUNT_PREFIX) && entry.getValue() instanceof Integer) {
				setInteger(entry.getKey(), 0);
			}
		}
	}

	public void resetAllTripsLastSyncedSeconds() {
		final Set<? extends Map.Entry<String, ?>> entrySet = mPreferences.getAll().entrySet();
		for (final Map.Entry<String, ?> entry : entrySet) {
			// Only Long values are reset, matching what setTripsLastSyncedSeconds() stores, so
			// every user's sync time goes back to 0.
			if (entry.getKey().startsWith(TRIPS_LAST_SYNCED_SECONDS_PREFIX) && entry.getValue() instanceof Long) {
				setLong(entry.getKey(), 0);
			}
		}
	}

	public void incrementTutorialDisplayCount(String tutorialUniqueIdentifier) {
		final String key = TUTORIAL_DISPLAY_COUNT_PREFIX + tutorialUniqueIdentifier;
		// Unlike the POI and guide-open counters, this key carries no version name, so tutorial
		// counts survive app updates.
		setInteger(key, mPreferences.getInt(key, 0) + 1);
	}

	public boolean wasWarningShown(final Warning warning) {
		// One flag per Warning constant, keyed by its enum name, so renaming a constant loses its
		// stored flag.
		return mPreferences.getBoolean(WAS_WARNING_SHOWN_PREFIX + warning.name(), false);
	}

	public void setWasWarningShown(final Warning warning) {
		setBoolean(WAS_WARNING_SHOWN_PREFIX + warning.name(), true);
	}

	public boolean shouldUseMetricSystem() {
		// With nothing stored, the default comes from the device-wide system locale, not the
		// app's. For example, en_US gives the ISO3 country USA, which matches Locale.US and yields
		// false. de_DE gives DEU and yields true.
		return mPreferences.getBoolean(USE_METRIC_SYSTEM, !Resources.getSystem().getConfiguration().locale.getISO3Country().equalsIgnoreCase(
				Locale.US.getISO3Country()));
	}

	public void
			setUseMetricSystem(boolean useMetricSystem
			)
	{
		setBoolean(USE_METRIC_SYSTEM, useMetricSystem);
	}

	public boolean deletedOldMapFiles(String currentMapVersion) {
		// Per map version string. A version never marked reads false.
		return mPreferences.getBoolean(DELETED_OLD_MAP_FILES_PREFIX + currentMapVersion, false);
	}

	public void setDeletedOldMapFiles(String currentMapVersion) {
		setBoolean(DELETED_OLD_MAP_FILES_PREFIX + currentMapVersion, true);
	}

	public MapProvider.TransportType getPreferredTransportType() {
		// name is null when unset, which matches no constant.
		final String name = mPreferences.getString(PREFERRED_TRANSPORT_TYPE, null);
		// Only types listed in MapFragment.SUPPORTED_TRANSPORT_TYPES are returned. A stored name
		// for any other type, or no stored name, falls back to PEDESTRIAN.
		for (final MapProvider.TransportType transportType : MapFragment.SUPPORTED_TRANSPORT_TYPES) {
			if (transportType.name().equals(name)) {
				return transportType;
			}
		}
		return MapProvider.TransportType.PEDESTRIAN;
	}

	public void setPreferredTransportType(final MapProvider.TransportType transportType) {
		// Stores the enum name, which the getter compares against. A null transportType throws
		// NullPointerException here.
		setString(PREFERRED_TRANSPORT_TYPE, transportType.name());
	}

	public boolean isMigrationPerformed(final int migrationVersion) {
		// One flag per migration number, so migration 4 uses MIGRATION_PERFORMED_4. Migrations
		// never marked read false.
		return mPreferences.getBoolean(MIGRATION_PERFORMED_PREFIX + migrationVersion, false);
	}

	public void setMigrationPerformed(final int migrationVersion) {
		setBoolean(MIGRATION_PERFORMED_PREFIX + migrationVersion, true);
	}

	public boolean shouldShowTestAds() {
		return mPreferences.getBoolean(SHOULD_SHOW_TEST_ADS, false);
	}

	public void setShowTestAds(final boolean shouldShowTestAds) {
		setBoolean(SHOULD_SHOW_TEST_ADS, shouldShowTestAds);
	}

	public boolean shouldShowAdRequestToast() {
		return mPreferences.getBoolean(SHOULD_SHOW_AD_REQUEST_TOAST, false);
	}

	public void setShowAdRequestToast(final boolean shouldShowAdRequestToast) {
		setBoolean(SHOULD_SHOW_AD_REQUEST_TOAST, shouldShowAdRequestToast);
	}

	public boolean isAppIntroductionShown() {
		return mPreferences.getBoolean(APP_INTRODUCTION_SHOWN, false);
	}

	public void setAppIntroductionShown(final boolean isAppIntroductionShown) {
		setBoolean(APP_INTRODUCTION_SHOWN, isAppIntroductionShown);
	}

	public void setUaHash(final String uaHash) {
		setString(UA_HASH, uaHash);
	}

	public String getUaHash() {
		// null when unset.
		return mPreferences.getString(UA_HASH, null);
	}

	public boolean fellBackToInternalStorage() {
		return mPreferences.getBoolean(FELL_BACK_TO_INTERNAL_STORAGE, false);
	}

	public void setFellBackToInternalStorage(final boolean fellBackToInternalStorage) {
		setBoolean(FELL_BACK_TO_INTERNAL_STORAGE, fellBackToInternalStorage);
	}

	public String getPreAppliedCouponCode(final String inAppPurchaseId) {
		// One coupon code per in-app purchase id, null when none is pre-applied.
		return mPreferences.getString(KEY_PRE_APPLIED_COUPON_CODE_PREFIX + inAppPurchaseId, null);
	}

	public void setPreAppliedCouponCode(final String inAppPurchaseId, final String couponCode) {
		setString(KEY_PRE_APPLIED_COUPON_CODE_PREFIX + inAppPurchaseId, couponCode);
	}

	public void setGuideDeeplinkCouponCode(final String unqiueIdentifier, final String couponCode) {
		setString(GUIDE_DEEPLINK_COUPON_CODE_PREFIX + unqiueIdentifier, couponCode);
	}

	public String getGuideDeeplinkCouponCode(final String unqiueIdentifier) {
		return mPreferences.getString(GUIDE_DEEPLINK_COUPON_CODE_PREFIX + unqiueIdentifier, null);
	}

	public void setEventBasedDiscountEndTime(final String inAppPurchaseId, final long endTime) {
		setLong(KEY_EVENT_BASED_DISCOUNT_END_TIME_PREFIX + inAppPurchaseId, endTime);
	}

	public long getEventBasedDiscountEndTime(final String inAppPurchaseId) {
		// 0 when no end time is stored for this purchase id. The long is kept exactly as the
		// caller passed it.
		return mPreferences.getLong(KEY_EVENT_BASED_DISCOUNT_END_TIME_PREFIX + inAppPurchaseId, 0);
	}

	public void setEventBasedDiscountStartTime(final String inAppPurchaseId, final long startTime) {
		setLong(KEY_EVENT_BASED_DISCOUNT_START_TIME_PREFIX + inAppPurchaseId, startTime);
	}

	public long getEventBasedDiscountStartTime(final String inAppPurchaseId) {
		// 0 when no start time is stored for this purchase id.
		return mPreferences.getLong(KEY_EVENT_BASED_DISCOUNT_START_TIME_PREFIX + inAppPurchaseId, 0);
	}

	public boolean isEventBasedDiscountFinished(final String inAppPurchaseId) {
		return mPreferences.getBoolean(KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX + inAppPurchaseId, false);
	}

	public boolean isEventBasedDiscountEndOverrideApplied(final String inAppPurchaseId, final int versionCode) {
		// The version code is part of the key: purchase id p and version code 57 give the prefix
		// followed by p_57. An override marked applied for one version code therefore reads false
		// for the next.
		return mPreferences.getBoolean(KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX + inAppPurchaseId + '_' + versionCode, false);
	}

	public void setEventBasedDiscountEndOverrideApplied(final String inAppPurchaseId, final int versionCode, boolean isApplied) {
		setBoolean(KEY_EVENT_BASED_DISCOUNT_END_OVERRIDE_APPLIED_PREFIX + inAppPurchaseId + '_' + versionCode, isApplied);
	}

	public void setEventBasedDiscountFinished(final String inAppPurchaseId, final boolean isFinished) {
		setBoolean(KEY_EVENT_BASED_DISCOUNT_FINISHED_PREFIX + inAppPurchaseId, isFinished);
	}

	public void setApiNetworkDebuggingEnabled(boolean isEnabled) {
		setBoolean(KEY_API_NETWORK_DEBUGGING_ENABLED, isEnabled);
	}

	public boolean isApiNetworkDebuggingEnabled() {
		return mPreferences.getBoolean(KEY_API_NETWORK_DEBUGGING_ENABLED, false);
	}

	public void setNetworkStatus(String networkStatus) {
		setString(NETWORK_STATUS, networkStatus);
	}

	public String getNetworkStatus() {
		return mPreferences.getString(NETWORK_STATUS, null);
	}

	public void setShowPushWarning(final boolean showPushWarning) {
		setBoolean(SHOW_PUSH_WARNING, showPushWarning);
	}

	public boolean shouldShowPushWarning() {
		// Defaults to true, so the warning shows until it is turned off.
		return mPreferences.getBoolean(SHOW_PUSH_WARNING, true);
	}

	public long getPreferredAccommodationBookingCheckInDate() {
		// 0 means no preferred date is stored. The long is kept exactly as the caller passed it.
		return mPreferences.getLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE, 0);
	}

	public long getPreferredAccommodationBookingCheckOutDate() {
		return mPreferences.getLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE, 0);
	}

	public void setPreferredAccommodationBookingCheckInDate(long checkInDate) {
		setLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_IN_DATE, checkInDate);
	}

	public void setPreferredAccommodationBookingCheckOutDate(long checkOutDate) {
		setLong(PREFERRED_ACCOMMODATION_BOOKING_CHECK_OUT_DATE, checkOutDate);
	}

	public boolean isSingleGuideAppMandatoryFirstGuideUpdateCompleted(final Language mandatoryGuideLanguage) {
		// Keyed by the language's getKey(), so each language has its own completion flag.
		return mPreferences.getBoolean(IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX + mandatoryGuideLanguage.getKey(), false);
	}

	public void setSingleGuideAppMandatoryFirstGuideUpdateCompleted(final Language mandatoryGuideLanguage, final boolean completed) {
		setBoolean(IS_SINGLE_GUIDE_APP_MANDATORY_FIRST_GUIDE_UPDATE_COMPLETED_PREFIX + mandatoryGuideLanguage.getKey(), completed);
	}

	public void setTripcloudAdvertisementLastDisplayedTime(long startTime) {
		setLong(TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME, startTime);
	}

	public long getTripcloudAdvertisementLastDisplayedTime() {
		return mPreferences.getLong(TRIPCLOUD_ADVERTISEMENT_LAST_DISPLAYED_TIME, 0);
	}

	public long getTripsLastSyncedSeconds(long userId) {
		// 0 when this user id has never been synced, or after resetAllTripsLastSyncedSeconds().
		return mPreferences.getLong(TRIPS_LAST_SYNCED_SECONDS_PREFIX + userId, 0);
	}

	public void setTripsLastSyncedSeconds(long userId, long lastSyncedSeconds) {
		setLong(TRIPS_LAST_SYNCED_SECONDS_PREFIX + userId, lastSyncedSeconds);
	}

	public void setDatabaseStorageDirectoryPath(final String absolutePath) {
		setString(DATABASE_STORAGE_DIRECTORY_PATH, absolutePath);
	}

	public String getDatabaseStorageDirectoryPath() {
		// null until a path has been stored.
		return mPreferences.getString(DATABASE_STORAGE_DIRECTORY_PATH, null);
	}

	public void setFileStorageDirectoryPath(final String absolutePath) {
		setString(FILE_STORAGE_DIRECTORY_PATH, absolutePath);
	}

	public String getFileStorageDirectoryPath() {
		return mPreferences.getString(FILE_STORAGE_DIRECTORY_PATH, null);
	}

	public boolean showNetworkSettingsOverlay() {
		// Defaults to true, so the overlay shows until turned off.
		return mPreferences.getBoolean(SHOW_NETWORK_SETTINGS_OVERLAY, true);
	}

	public void setNetworkSettingsOverlay(boolean show) {
		setBoolean(SHOW_NETWORK_SETTINGS_OVERLAY, show);
	}

	public void setGuideInternalInterstitialActionCount(long count) {
		setLong(GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT, count);
	}

	public long getGuideInternalIntersitialActionCount() {
		// Reads the same key that setGuideInternalInterstitialActionCount() writes. 0 when unset.
		return mPreferences.getLong(GUIDE_INTERNAL_INTERSTITIAL_ACTION_COUNT, 0);
	}

	public long getLastShownMiniappContainerUpsell() {
		return mPreferences.getLong(LAST_SHOWN_MINIAPP_CONTAINER_UPSELL, 0);
	}

	public void setLastShownMiniappContainerUpsell(long time) {
		setLong(LAST_SHOWN_MINIAPP_CONTAINER_UPSELL, time);
	}

	public void incrementAppSessionCount() {
		// Stored under APP_START_COUNT. It reads through getAppSessionCount(), so both methods use
		// the same key.
		setInteger(APP_START_COUNT, getAppSessionCount() + 1);
	}

	public int getAppSessionCount() {
		return mPreferences.getInt(APP_START_COUNT, 0);
	}

	public void setFirstSignInSession(int sessionCount) {
		setInteger(FIRST_SIGN_IN_SESSION, sessionCount);
	}

	public void setAbTestingOverride(String testName, String overrideVariant) {
		setString(AB_TESTING_OVERRIDE_PREFIX + testName, overrideVariant);
	}

	public String getAbTestingOverride(String testName) {
		// Returns the empty string, not null, when no override exists for this test name.
		return mPreferences.getString(AB_TESTING_OVERRIDE_PREFIX + testName, "");
	}

	public void setInstallId(String installId) {
		setString(KEY_INSTALL_ID, installId);
	}

	public String getInstallId() {
		return mPreferences.getString(KEY_INSTALL_ID, null);
	}

	public int getFirstSignInSession() {
		// 0 when setFirstSignInSession() has never run.
		return mPreferences.getInt(FIRST_SIGN_IN_SESSION, 0);
	}

	public long getMastercardPricelessCityPurchaseOverlayLastShown(int guideId) {
		// One timestamp per guide id, 0 when none has been recorded for that guide.
		return mPreferences.getLong(MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX + guideId, 0);
	}

	public void setMastercardPricelessCityPurchaseOverlayLastShown(int guideId, long lastShownDate) {
		setLong(MASTERCARD_PRICELESS_CITY_PURCHASE_OVERLAY_LAST_SHOWN_PREFIX + guideId, lastShownDate);
	}

	public long getMastercardAustriaPostDownloadDialogLastShown() {
		return mPreferences.getLong(MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN, 0);
	}

	public void setMastercardAustriaPostDownloadDialogLastShown(long lastShownDate) {
		setLong(MASTERCARD_AUSTRIA_POST_DOWNLOAD_DIALOG_LAST_SHOWN, lastShownDate);
	}

	@Override
	public String toString() {
		// Lists every entry in the file, one key:value per line, in whatever order the map yields
		// its keys.
		final Map<String, ?> m = mPreferences.getAll();
		final StringBuilder sb = new StringBuilder();
		for (final String key : m.keySet()) {
			sb.append(key).append(':').append(m.get(key).toString()).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Shared write path. apply() updates the in-memory values at once and writes to disk in the
	 * background, so a getter called right after sees the new value. init() then looks the same
	 * file up again.
	 */
	private void setBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
		init();
	}

	/**
	 * Public, unlike the other three writers, so outside code can write any key into this file. A
	 * null value removes the key.
	 */
	public void setString(String key, String value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(key, value);
		editor.apply();
		init();
	}

	/**
	 * Same pattern as setBoolean() for int values. Every counter increment ends here.
	 */
	private void setInteger(String key, int value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(key, value);
		editor.apply();
		init();
	}

	/**
	 * Same pattern for long values, used by the timestamps, sync seconds and resets.
	 */
	private void setLong(String key, long value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(key, value);
		editor.apply();
		init();
	}
}
