/*
 * Schedules, cancels and routes the app's CRM reminder notifications through alarms. Each schedule
 * method checks a resource-configured set of enabled types, a stored opt-out date where one
 * applies, and server config values. It then registers up to three step alarms. Each alarm's id is
 * the hashCode of the type name plus the one-based step, and preview reminders also include the
 * guide's ids. When an alarm fires, onAlarmTriggered maps the intent action back to a
 * CrmNotificationType and either builds the notification through that type's handler or clears a
 * pending conversion. A click stores a pending conversion, which a 60-minute alarm later clears.
 * Cancel methods rebuild the same id strings, so the key formulas in each schedule/cancel pair
 * must stay identical.
 */
package com.garsavex.notification.crm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.push.gcm.GcmBroadcastReceiver;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Static-only entry point. The synchronized methods share the class monitor, so setting and
 * clearing pending conversions cannot interleave with each other or with building the enabled-type
 * cache.
 */
public final class CrmNotificationManager {

	/**
	 * Paired with PENDING_CONVERSION_CLEAR_TIME_UNIT: 60 minutes converts to 3,600,000 ms before a
	 * clicked notification's pending conversion is cleared.
	 */
	private static final int PENDING_CONVERSION_CLEAR_TIMEOUT = 60;
	
	/**
	 * Category carried by every alarm this class registers, set to the fully qualified class name.
	 */
	public static final String INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER = CrmNotificationManager.class.getName();
	/**
	 * Extra category that marks an alarm as a clear-pending-conversion timer rather than a
	 * reminder; onAlarmTriggered branches on it.
	 */
	public static final String INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION =
			"com.garsavex.crm.INTENT_CATEGORY_CLEAR_PENDING_CONVERSION";
	
	/**
	 * Category set for reminder alarms; scheduling, lookup and cancel of a reminder must all pass
	 * this same array.
	 */
	private static final String[] INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY = new String[] {
			INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER };
	
	/**
	 * Category set for the clear timer. That alarm's id is the bare action hashCode, so every
	 * lookup, cancel and schedule of it uses this array.
	 */
	private static final String[] INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY = new String[] {
		INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER, INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION };
	
	private static final TimeUnit PENDING_CONVERSION_CLEAR_TIME_UNIT = TimeUnit.MINUTES;
	
	/**
	 * Bundle keys the handlers read. The ordinal is the one-based step number of the alarm that
	 * fired.
	 */
	public static final String KEY_CRM_NOTIFICATION_ORDINAL = "CRM_NOTIFICATION_ORDINAL";
	public static final String KEY_CRM_NOTIFICATION_GUIDE_ID = "CRM_NOTIFICATION_GUIDE_ID";
	public static final String KEY_CRM_NOTIFICATION_TRIP_ID = "CRM_NOTIFICATION_TRIP_ID";
	public static final String KEY_CRM_NOTIFICATION_LANGUAGE = "CRM_NOTIFICATION_LANGUAGE";
	public static final String KEY_CRM_NOTIFICATION_GUIDE_NAME = "CRM_NOTIFICATION_GUIDE_NAME";
	
	/**
	 * Lazily filled by areNotificationsEnabledForType and then reused for the life of the process.
	 */
	private static volatile List<CrmNotificationType> sEnabledCrmNotificationTypes;

	/**
	 * Returns without scheduling if context or guide is null or the type is disabled. Each step
	 * whose hour value exists in the server config gets a one-shot alarm, so a step value of 24
	 * becomes 86,400,000 ms.
	 */
	public static void schedulePreviewPurchaseReminders(Context context, Guide guide) {
		if (context == null || !areNotificationsEnabledForType(context,
				CrmNotificationType.PREVIEW_PURCHASE_REMINDER) || guide == null) {
			return;
		}
		ServerConfig config = AppState.getInstance().getServerConfig();
		if (config != null && config.isStatusOK() && config.getCrmNotificationInts() != null) {
			
			Map<String, Integer> crmIntegers = config.getCrmNotificationInts();
			String action = CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name();
			
			final int guideId = guide.getLocationId();
			final int tripId = guide.getTripId();
			final String lang = guide.getLanguage().name();
			final String guideName = guide.getName();
			
			final Bundle extras = new Bundle();
			extras.putInt(KEY_CRM_NOTIFICATION_GUIDE_ID, guideId);
			extras.putInt(KEY_CRM_NOTIFICATION_TRIP_ID, tripId);
			extras.putString(KEY_CRM_NOTIFICATION_LANGUAGE, lang);
			extras.putString(KEY_CRM_NOTIFICATION_GUIDE_NAME, guideName);
			
			String[] timeoutKeys =
					new String[] { "mobile_crm_preview_notification_hours_step_1",
					"mobile_crm_preview_notification_hours_step_2",
					"mobile_crm_preview_notification_hours_step_3" };
			TimeUnit timeoutUnit = TimeUnit.HOURS;
			// The key concatenates location id, trip id and type name. For location 12 and trip 3,
			// step 1's alarm id is the hashCode of "123PREVIEW_PURCHASE_REMINDER1".
			String reminderKey = "" + guide.getLocationId() + guide.getTripId() + action;
			for (int i = 0, count = timeoutKeys.length; i < count; i++) {
				Integer timeOut = crmIntegers.get(timeoutKeys[i]);
				// A missing step value skips only that step; the remaining steps are still
				// scheduled.
				if (timeOut == null) {
					TwLog.i(CrmNotificationManager.class, "No timeout defined for key: " +
							timeoutKeys[i] + "\nSkipping notification scheduling...");
					continue;
				}
				// Each alarm gets its own copy so that one step's ordinal does not overwrite
				// another's.
				final Bundle notificationExtras = new Bundle(extras);
				notificationExtras.putInt(KEY_CRM_NOTIFICATION_ORDINAL, i + 1); // Is one based
				// The 0 fills the slot where scheduleNoGuideReminders passes its repeat interval.
				AlarmScheduler.scheduleAlarm(context, (reminderKey + (i + 1)).hashCode(),
						INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action,
						TimeUnit.MILLISECONDS.convert(timeOut, timeoutUnit), true, 0, notificationExtras);
			}
		}
	}
	
	/**
	 * Unlike scheduling, this does not check the enabled-type list. It cancels the shown
	 * notification, runs the handler's dismiss logic on a synthesized intent, then removes all
	 * three step alarms.
	 */
	public static void cancelPreviewPurchaseReminders(Context context, Guide guide,
			boolean cancelAndClearPendingIfAny) {
		if (context == null || guide == null) {
			return;
		}
		if (cancelAndClearPendingIfAny) {
			clearCrmReminderPendingConversion(context, CrmNotificationType.PREVIEW_PURCHASE_REMINDER);
		}
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
		
		final String action = CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name();
		String reminderKey = "" + guide.getLocationId() + guide.getTripId() + action;
		// The displayed notification id is the key's hashCode without any step suffix.
		notifManager.cancel(reminderKey.hashCode());
		
		Intent pendingIntent = new Intent();
		// The stored reminder count picks the ordinal, and the id put in the synthesized intent
		// follows the same key-plus-step formula used for the step alarms.
		int ordinal = DataController.getInstance().getUserSharedPreferences()
				.getCrmPreviewUpgradeReminderNotificationCount(guide);
		PreviewPurchaseReminderHandler.PendingPreviewPurchaseReminder pending =
				new PreviewPurchaseReminderHandler.PendingPreviewPurchaseReminder(guide.getGuideId(),
				guide.getTripId(), guide.getLanguage(), guide.getName(), ordinal);
		pendingIntent.putExtra("PENDING_PREVIEW_PURCHASE_REMINDER", pending);
		pendingIntent.putExtra(GcmBroadcastReceiver.NOTIFICATION_ID, (reminderKey + ordinal).hashCode());
		CrmNotificationType.PREVIEW_PURCHASE_REMINDER.newHandler()
				.onNotificationDismissed(context, pendingIntent, notifManager);
		
		// Steps 1 to 3 match the three timeout keys used when scheduling.
		for (int i = 1; i <= 3; i++) {
			AlarmScheduler.cancelAlarm(context, (reminderKey + i).hashCode(),
					INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action);
		}
	}

	/**
	 * Stops at the first failing condition: type enabled, no opt-out, no step alarm still
	 * registered, no downloaded or accessible guide, no package linked to the signed-in user, and
	 * a usable server config.
	 */
	public static void scheduleNoGuideReminders(Context context) {
		if (context == null || !areNotificationsEnabledForType(context,
				CrmNotificationType.NO_GUIDE_REMINDER)) {
			return;
		}
	
		UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
		
		final Date optOutDate = prefs.getCrmReminderOptOutDate(CrmNotificationType.NO_GUIDE_REMINDER);
		if (optOutDate != null) {
			// User has previously opted out from receiving the no-guide reminders
			return;
		}
		
		String[] timeoutKeys =
				new String[] { "mobile_crm_no_guide_notification_timeout_step_1",
				"mobile_crm_no_guide_notification_timeout_step_2",
				"mobile_crm_no_guide_notification_timeout_step_3" };
		String action = CrmNotificationType.NO_GUIDE_REMINDER.name();
		for (int i = 0, count = timeoutKeys.length; i < count; i++) {
			// If any of the three step alarms is still registered, the method returns, so repeated
			// calls do not restart the sequence.
			boolean scheduled = AlarmScheduler.isAlarmScheduled(context, (action + (i + 1)).hashCode(),
					INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action);
			if (scheduled) {
				TwLog.i(CrmNotificationManager.class, "No-guide reminders already scheduled.");
				return;
			}
		}
		
		GuideManager guideManager = GuideManager.getInstance();
		boolean anyAccessibleGuide = false;
		final List<GuideDataModel> myGuides = guideManager.getCurrentGuideList().getImmutableMyGuidesList();
		final long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
		for (GuideDataModel guideDataModel : myGuides) {
			// A guide counts if it is either downloaded or accessible to the signed-in user.
			if (guideDataModel.isDownloaded() || guideDataModel.isAccessible(signedInUserId)) {
				anyAccessibleGuide = true;
				break;
			}
		}
		
		if (anyAccessibleGuide) {
			TwLog.i(CrmNotificationManager.class,
					"The user has guides, skipping scheduling no-guide reminders...");
			return;
		}
		
		boolean anyAccessiblePackage = false;
		final List<PackageDataModel> myPackages = guideManager.getCurrentPackageList().getPackages();
		for (PackageDataModel packageDataModel : myPackages) {
			// A package counts only when its linked user id equals the signed-in user's id.
			if (packageDataModel.getLinkedUserId() == signedInUserId) {
				anyAccessiblePackage = true;
				break;
			}
		}
		
		if (anyAccessiblePackage) {
			TwLog.i(CrmNotificationManager.class,
					"The user has packages, skipping scheduling no-guide reminders...");
			return;
		}
		
		ServerConfig config = AppState.getInstance().getServerConfig();
		if (config != null && config.isStatusOK() && config.getCrmNotificationInts() != null) {
			Map<String, Integer> crmIntegers = config.getCrmNotificationInts();
			TimeUnit timeOutUnit = TimeUnit.HOURS;
			Integer finalRepeatInterval = crmIntegers
					.get("mobile_crm_no_guide_notification_final_repeat_interval");
			// A missing repeat interval is only logged; the last step then fires once like the
			// others.
			if (finalRepeatInterval == null) {
				TwLog.i(CrmNotificationManager.class,
						"No repeat interval defined for the last notification!");
			}
			for (int i = 0, count = timeoutKeys.length; i < count; i++) {
				Integer timeOut = crmIntegers.get(timeoutKeys[i]);
				if (timeOut == null) {
					TwLog.i(CrmNotificationManager.class, "No timeout defined for key: " +
							timeoutKeys[i] + "\nSkipping notification scheduling...");
					continue;
				}
				long repeatInterval = 0; // Only the last notification repeats, using the
										// server-defined interval if there is one.
				if (i == (count - 1) && finalRepeatInterval != null) {
					repeatInterval = finalRepeatInterval;
				}
				
				Bundle extras = new Bundle();
				extras.putInt(KEY_CRM_NOTIFICATION_ORDINAL, i + 1); // Is one based
				
				AlarmScheduler.scheduleAlarm(context, (action + (i + 1)).hashCode(),
						INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action,
						TimeUnit.MILLISECONDS.convert(timeOut, timeOutUnit), true,
						TimeUnit.MILLISECONDS.convert(repeatInterval, timeOutUnit), extras);
			}
		}
	}
	
	/**
	 * The displayed notification uses the bare type-name hashCode as its id, and the step alarms
	 * use the type name plus 1 to 3.
	 */
	public static void cancelNoGuideReminders(Context context, boolean cancelAndClearPendingIfAny) {
		if (context == null) {
			return;
		}
		
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
		
		if (cancelAndClearPendingIfAny) {
			clearCrmReminderPendingConversion(context, CrmNotificationType.NO_GUIDE_REMINDER);
		}
		final String action = CrmNotificationType.NO_GUIDE_REMINDER.name();
		notifManager.cancel(action.hashCode());
		for (int i = 1; i <= 3; i++) {
			AlarmScheduler.cancelAlarm(context, (action + i).hashCode(),
					INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action);
		}
	}

	/**
	 * Needs server strings for the product id and coupon code. If either is missing, everything is
	 * cancelled. Otherwise it checks the finished flag, existing alarms and ownership of the
	 * product before scheduling up to three one-shot alarms.
	 */
	public static void scheduleEventBasedDiscount(Context context) {
		if (context == null || !areNotificationsEnabledForType(context,
				CrmNotificationType.EVENT_BASED_DISCOUNT)) {
			return;
		}
	
		UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
		
		final Date optOutDate = prefs.getCrmReminderOptOutDate(CrmNotificationType.EVENT_BASED_DISCOUNT);
		if (optOutDate != null) {
			// User has previously opted out from receiving the event based discount notifications
			return;
		}
		
		String[] timeoutKeys =
				new String[] { "mobile_crm_upsell_notification_hours_step_1",
				"mobile_crm_upsell_notification_hours_step_2",
				"mobile_crm_upsell_notification_hours_step_3" };
		
		ServerConfig config = AppState.getInstance().getServerConfig();
		if (config != null && config.isStatusOK()) {
			
			final UserSharedPreferences userSharedPrefs = DataController.getInstance().getUserSharedPreferences();
			
			Map<String, String> crmStrings = config.getCrmNotificationStrings();
			final String productId = crmStrings.get("mobile_crm_upsell_product_id");
			final String couponCode = crmStrings.get("mobile_crm_upsell_product_coupon_code");
			
			if (productId == null || couponCode == null) {
				/**
				 * The event based discount for the current product has been cancelled by the
				 * server, so we should cancel all notifications 
				 */
				TwLog.i(CrmNotificationManager.class, "Event based discount cancelled by the server.");
				// Passing true also clears any pending conversion. The cancel path marks the
				// product finished and posts EventBasedDiscountEndedEvent.
				cancelEventBasedDiscount(context, true);
				return;
			}
			
			final EventBasedDiscountHandler eventBasedDiscountHandler = new EventBasedDiscountHandler();
			
			// The same value goes to the eligibility check, the applied check and the setter, so
			// all three refer to the same stored record.
			final int numDiscountGuides = 59;
			boolean isOverrideEligible = eventBasedDiscountHandler.isEligibleForDiscountEndOverride(productId, numDiscountGuides);
			boolean isOverrideApplied = userSharedPrefs.isEventBasedDiscountEndOverrideApplied(productId, numDiscountGuides);
			
		    // When eligible and not yet applied, the override is marked applied and the finished
		    // flag is reset. This lets a completed discount run again, but only once per product
		    // and value pair.
		    if(isOverrideEligible && !isOverrideApplied){
		        userSharedPrefs.setEventBasedDiscountEndOverrideApplied(productId, numDiscountGuides, true);
                // Clear old notification data
                userSharedPrefs.setEventBasedDiscountFinished(productId, false);
		    }
		    
			// A finished product is never rescheduled until the override branch above resets the
			// flag.
			if (userSharedPrefs.isEventBasedDiscountFinished(productId)) {
				TwLog.i(CrmNotificationManager.class, "Event based discount for this product already completed!");
				return;
			}
			
			CrmNotificationType type = CrmNotificationType.EVENT_BASED_DISCOUNT;
			
			final String action = type.name();
			
			// Same guard as the no-guide reminders: any registered step alarm means the sequence
			// is already running.
			for (int i = 0, count = timeoutKeys.length; i < count; i++) {
				boolean scheduled = AlarmScheduler.isAlarmScheduled(context, (action + (i + 1)).hashCode(),
						INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action);
				if (scheduled) {
					TwLog.i(CrmNotificationManager.class, "Event based discount already scheduled.");
					return;
				}
			}

			UserAccountManager accountManager = UserAccountManager.getInstance();
			long userId = accountManager.getSignedInUserId();
			
			GuideManager guideManager = GuideManager.getInstance();
			// The banner and the notification's dialog find the discounted package in the cached
			// package list, which nothing else fetches while no special offers page is shown.
			guideManager.refreshServerListedPackagesAsync(userId, LanguageManager.getInstance().getAppLanguage());
			// The product counts as owned if it is an accessible guide or a purchased package in
			// the currently cached lists.
			boolean accessible = guideManager.getCurrentGuideList().isAccessible(productId, userId)
					|| guideManager.getCurrentPackageList().isPurchased(productId, userId);
			if (accessible) {
				TwLog.i(CrmNotificationManager.class, "Item with product ID " +
						productId + " already purchased, skipping event based discounts for it.");
				return;
			}
			
			Map<String, Integer> crmIntegers = config.getCrmNotificationInts();
			if (crmIntegers != null) {
				TimeUnit timeOutUnit = TimeUnit.HOURS;
				for (int i = 0, count = timeoutKeys.length; i < count; i++) {
					Integer timeOutInt = crmIntegers.get(timeoutKeys[i]);
					if (timeOutInt == null) {
						TwLog.i(CrmNotificationManager.class, "No timeout defined for key: " +
								timeoutKeys[i] + "\nSkipping notification scheduling...");
						continue;
					}
					final long timeOut = TimeUnit.MILLISECONDS.convert(timeOutInt, timeOutUnit);
					
					// Stored start and end times are now plus the first and last step delays. With
					// steps of 24, 48 and 72 hours, start is now + 86,400,000 ms and end is now +
					// 259,200,000 ms. A missing step value leaves its time unset.
					if (i == count - 1) {
						userSharedPrefs.setEventBasedDiscountEndTime(productId,
								System.currentTimeMillis() + timeOut);
					}
						
					if (i == 0) {
						userSharedPrefs.setEventBasedDiscountStartTime(productId, System.currentTimeMillis() + timeOut);
					}
					
					Bundle extras = new Bundle();
					extras.putInt(KEY_CRM_NOTIFICATION_ORDINAL, i + 1); // Is one based
					
					// The delay is already in milliseconds here, unlike the other schedule
					// methods, which convert inline.
					AlarmScheduler.scheduleAlarm(context, (action + (i + 1)).hashCode(),
							INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action, timeOut, true, 0,
							extras);
				}
			}
		}
	}
	
	/**
	 * Stored coupon and start/end times are reset and the product is marked finished only when a
	 * usable server config exists. The notification and alarms are cancelled and the event is
	 * posted in every case, with a null product id when no config is available.
	 */
	public static void cancelEventBasedDiscount(Context context, boolean cancelAndClearPendingIfAny) {
		if (context == null) {
			return;
		}
		
		NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
		
		if (cancelAndClearPendingIfAny) {
			clearCrmReminderPendingConversion(context, CrmNotificationType.EVENT_BASED_DISCOUNT);
		}
		
		String productId = null;
		
		ServerConfig config = AppState.getInstance().getServerConfig();
		if (config != null && config.isStatusOK()) {
			final UserSharedPreferences userSharedPrefs = DataController.getInstance().getUserSharedPreferences();
			
			Map<String, String> crmStrings = config.getCrmNotificationStrings();
			productId = crmStrings.get("mobile_crm_upsell_product_id");

			userSharedPrefs.setPreAppliedCouponCode(productId, null);
			userSharedPrefs.setEventBasedDiscountEndTime(productId, 0);
			userSharedPrefs.setEventBasedDiscountStartTime(productId, 0);
			userSharedPrefs.setEventBasedDiscountFinished(productId, true);
		}
		
		CrmNotificationType type = CrmNotificationType.EVENT_BASED_DISCOUNT;
		final String action = type.name();
		notifManager.cancel(action.hashCode());
		for (int i = 1; i <= 3; i++) {
			AlarmScheduler.cancelAlarm(context, (action + i).hashCode(),
					INTENT_CATEGORY_CRM_NOTIFICATION_ARRAY, action);
		}
		
		// Subscribers receive the server's current product id, or null when no config was
		// available.
		EventBus.getDefault().post(new EventBasedDiscountEndedEvent(productId));
		
	}

	/**
	 * The global notifications switch is read from a new preferences instance built on the
	 * application context. An action that names no CrmNotificationType is logged by
	 * nullableValueOf and ignored.
	 */
	public static void onAlarmTriggered(Context context, Intent alarmIntent) {
		if (context == null || !(new UserSharedPreferences(context.getApplicationContext()))
				.areNotificationsEnabled() || alarmIntent == null) {
			return;
		}
		CrmNotificationType ofType = CrmNotificationType.nullableValueOf(alarmIntent.getAction());
		if (ofType != null) {
			// Clear timers also carry the manager category, so testing for the clear category is
			// what separates them from reminder alarms.
			if (alarmIntent.getCategories().contains(INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION)) {
				clearCrmReminderPendingConversion(context, ofType);
			} else {
				NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
				ofType.newHandler().onCreateNotification(context, alarmIntent, notifManager);
			}
		}
	}

	/**
	 * Activity and intent are not null-checked here. The pending conversion is recorded before the
	 * handler runs, and missing extras are replaced by Bundle.EMPTY.
	 */
	public static void onNotificationClicked(AbstractFragmentActivity activity, Intent clickedIntent) {
		String action = clickedIntent.getAction();
		if (TextUtils.isEmpty(action)) {
			TwLog.e(CrmNotificationManager.class,
					"Empty action passes with notification intent, where CrmNotificationType was expected!");
			return;
		}
		CrmNotificationType ofType = CrmNotificationType.nullableValueOf(action);
		if (ofType != null) {
			setPendingConversionForType(activity, ofType);
			
			Bundle extras = clickedIntent.getExtras();
			ofType.newHandler().onNotificationClicked(activity, extras != null ? extras : Bundle.EMPTY);
		}
	}

	/**
	 * Records the clicked type as a pending conversion and restarts its clear timer. An existing
	 * timer is cancelled first so the 60 minutes count from the latest click.
	 */
	private static synchronized void setPendingConversionForType(Context context, CrmNotificationType ofType) {
		final UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
		
		prefs.setPendingCrmReminderConversion(ofType);
		
		String action = ofType.name();
		
		final int alarmId = action.hashCode();
		
		final boolean alarmAlreadyScheduled = AlarmScheduler.isAlarmScheduled(context, alarmId,
				INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, action);
		
		if (alarmAlreadyScheduled) {
			AlarmScheduler.cancelAlarm(context, alarmId,
					INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, action);
		}
		
		// 60 minutes converts to 3,600,000 ms; no extras are attached.
		AlarmScheduler.scheduleAlarm(context, alarmId,
				INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, action,
				TimeUnit.MILLISECONDS.convert(PENDING_CONVERSION_CLEAR_TIMEOUT,
						PENDING_CONVERSION_CLEAR_TIME_UNIT), false, 0, null);
	}

	/**
	 * With no types given, the method returns immediately. For each type it also cancels that
	 * type's clear timer, since the conversion is already gone.
	 */
	public static synchronized void clearCrmReminderPendingConversion(Context context,
			CrmNotificationType... types) {
		if (context == null || types.length == 0) {
			return;
		}
		
		final UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
		for (CrmNotificationType type : types) {
			String action = type.name();
			prefs.clearPendingCrmReminderConversion(type);
			AlarmScheduler.cancelAlarm(context, action.hashCode(),
					INTENT_CATEGORY_CRM_CLEAR_PENDING_CONVERSION_ARRAY, action);
		}
	}

	/**
	 * The list is assigned and then filled inside this synchronized method, and it is only read
	 * here, so callers see it complete. A null resource array returns false without caching, so
	 * the next call retries.
	 */
	private static synchronized boolean areNotificationsEnabledForType(Context context, CrmNotificationType type) {
		if (sEnabledCrmNotificationTypes == null) {
			String[] enabledCrmNotificationTypes = context.getResources().getStringArray(
					R.array.enabled_crm_notification_types);
			if (enabledCrmNotificationTypes == null) {
				TwLog.e(CrmNotificationManager.class,
						"Enabled CRM notification types not defined in the config!");
				return false;
			}
			sEnabledCrmNotificationTypes = new ArrayList<CrmNotificationType>();
			for (String typeName : enabledCrmNotificationTypes) {
				CrmNotificationType ofType = CrmNotificationType.nullableValueOf(typeName);
				// Unknown names are logged and skipped, so one bad entry does not disable the
				// valid ones.
				if (ofType == null) {
					TwLog.e(CrmNotificationManager.class,
							"Invalid enabled CRM notification type defined in the config: " + typeName);
					continue;
				}
				sEnabledCrmNotificationTypes.add(ofType);
			}
		}
		
		return sEnabledCrmNotificationTypes.contains(type);
	}

	/**
	 * Uses the same gating as onAlarmTriggered, then forwards the intent to the matching type's
	 * handler.
	 */
	public static void onNotificationDismissed(Context context, Intent dismissedIntent) {
		if (context == null || !(new UserSharedPreferences(context.getApplicationContext()))
				.areNotificationsEnabled() || dismissedIntent == null) {
			return;
		}
		String action = dismissedIntent.getAction();
		CrmNotificationType type = CrmNotificationType.nullableValueOf(action);
		if (type != null) {
			NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
			type.newHandler().onNotificationDismissed(context, dismissedIntent, notifManager);
		}
	}
}
