/*
 * Drives a staged discount campaign for one product named in the server config, using scheduled
 * CRM notifications. Each scheduled intent carries a step ordinal. Step 1 stores the coupon for
 * the product and posts an EventBasedDiscountStartedEvent. Steps 1 and 2 show a notification whose
 * text comes from the config, and step 3 ends the campaign. When a click is handled,
 * onNotificationClicked offers the discounted item in a dialog that leads to the purchase screen.
 * Buying or restoring the campaign product or the unlimited package ends the campaign early. The
 * remaining public methods expose the item, the promo text and the stored start and end times.
 */
package com.garsavex.notification.crm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.push.gcm.GcmBroadcastReceiver;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class EventBasedDiscountHandler implements CrmNotificationHandler{

    /**
     * Entries use the form packageId->versionCode, the same string that
     * isEligibleForDiscountEndOverride builds; the list is immutable and holds exactly one entry.
     */
    public static final List<String> EVENT_BASED_DISCOUNT_END_OVERRIDE_CONFIG = Collections.singletonList("com.garsavex.garsavex.all.package.0004->115");

    @Override
    public void onCreateNotification(Context context, Intent intent, NotificationManagerCompat notificationManager) {
        // A missing extra reads as 0, which the next checks treat as no step to act on.
        int ordinal = intent.getIntExtra("CRM_NOTIFICATION_ORDINAL", 0);

        // Step 3 is handled before any config check, so the campaign still ends when the server
        // config is missing or lacks the product keys.
        if (ordinal == 3) {
            TwLog.i(getClass(), "Final period, finishing event based discounts");
            CrmNotificationManager.cancelEventBasedDiscount(context, true);
            return;
        }

        if(0 == ordinal) {
            return;
        }

        ServerConfig config = AppState.getInstance().getServerConfig();

        if(null == config || !config.isStatusOK()) {
            return;
        }

        // Both keys must be present; if either is missing the step is skipped without cancelling
        // anything.
        String productId = config.getCrmNotificationStrings().get("mobile_crm_upsell_product_id");
        String couponCode = config.getCrmNotificationStrings().get("mobile_crm_upsell_product_coupon_code");

        if(null == productId || null == couponCode) {
            return;
        }

        long userId = UserAccountManager.getInstance().getSignedInUserId();
        GuideManager guideManager = GuideManager.getInstance();
        // If the signed-in user already owns the product, as an accessible guide or as a purchased
        // package, the campaign ends instead of advertising it.
        if(guideManager.getCurrentGuideList().isAccessible(productId, userId) ||
                guideManager.getCurrentPackageList().isPurchased(productId, userId)) {
            TwLog.i(CrmNotificationManager.class, "Item with product ID " + productId + " already purchased, skipping event based discounts for it.");

            CrmNotificationManager.cancelEventBasedDiscount(context, true);

            return;
        }

        // Only the first step stores the coupon and announces the start; step 2 just shows its
        // reminder.
        if(ordinal == 1) {
            DataController.getInstance().getUserSharedPreferences().setPreAppliedCouponCode(productId, couponCode);
            EventBus.getDefault().post(new EventBasedDiscountStartedEvent(productId));
        }

        String action = CrmNotificationType.EVENT_BASED_DISCOUNT.name();
        String message = getMessageForOrdinal(config, ordinal);
        // The id depends only on the type name, so each new step replaces the previous discount
        // notification instead of stacking beside it.
        int notificationId = action.hashCode();

        // Casting the millisecond clock to int keeps only its low 32 bits. The value is used as
        // the request code, so each notification gets its own PendingIntent, and it is also passed
        // as the notification id extra.
        int uniqueId = (int) System.currentTimeMillis();

        Intent notificationIntent = new Intent(context.getApplicationContext(), Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(action);
        notificationIntent.addCategory(CrmNotificationManager.class.getName());
        notificationIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
        // Copying the incoming extras carries CRM_NOTIFICATION_ORDINAL and any other scheduling
        // extras into the intent that Main receives.
        notificationIntent.putExtras(intent.getExtras());
        notificationIntent.putExtra(GcmBroadcastReceiver.NOTIFICATION_ID, uniqueId);

        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), uniqueId, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification notification = new NotificationCompat.Builder(context.getApplicationContext())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(context.getString(R.string.tabbar_name_package_deals_tag))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setColor(ContextCompat.getColor(context, R.color.color_primary))
                .build();

        notificationManager.notify(notificationId, notification);

        // The per-product count is incremented here, and the value the increment returns goes to
        // analytics with the shown event.
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        preferences.setPendingNotification(uniqueId);

        AnalyticsManager.getInstance().logCrmReminderShown(context, CrmNotificationType.EVENT_BASED_DISCOUNT,
                preferences.incrementCrmEventBasedDiscountNotificationCount(productId));
    }

    @Override
    public void onNotificationClicked(AbstractFragmentActivity activity, Bundle data) {
        // Ordinal 0 means no step was delivered, so no dialog is shown.
        int ordinal = data.getInt("CRM_NOTIFICATION_ORDINAL");

        if(ordinal == 0) {
            return;
        }

        ServerConfig config = AppState.getInstance().getServerConfig();

        // Null comes back when the config is unusable, the campaign for the product is finished,
        // an id is empty or the item is not cached; in each case no dialog appears.
        PurchasableItem item = getDiscountedPurchasableItem(config, DataController.getInstance().getUserSharedPreferences());
        if(null == item) {
            return;
        }

        String message = getMessageForOrdinal(config, ordinal);
        if(null == message) {
            return;
        }

        // Every button unlocks the orientation again; only the positive one logs the click and
        // opens the purchase screen with SALES_PUSH as the source.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {

                    AnalyticsManager.getInstance().logEventDiscountClicked(item, "dialog");

                    activity.startActivity(PurchaseActivity.newPurchaseIntent(item, PurchaseSource.SALES_PUSH, activity));
                }
                ActivityHelper.unlockOrientation(activity);
            }
        };

        // Locked before the prompt is shown; the listener above releases the lock after any button
        // press.
        ActivityHelper.lockOrientation(activity);
        activity.getDialogManager().showPromptUser(activity.getString(R.string.tabbar_name_package_deals_tag), message, null, activity.getString(R.string.common_details), activity.getString(R.string.dialog_no_thanks), null)
                .setOnClickListener(listener);
    }

    @Override
    public void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat notificationManager) {}

    /**
     * Maps steps 1 and 2 to their configured texts; any other ordinal, including 3, logs an error
     * and yields null.
     */
    private String getMessageForOrdinal(ServerConfig config, int ordinal) {
        String message = null;
        switch (ordinal){
            case 1:
                message = config.getCrmNotificationStrings().get("mobile_crm_upsell_notification_text_step_1");
                break;
            case 2:
                message = config.getCrmNotificationStrings().get("mobile_crm_upsell_notification_text_step_2");
                break;
            default:
                TwLog.e(NoGuideReminderHandler.class, "Invalid ordinal for preview reminder notification: " + ordinal);
        }

        return message;
    }

    public void onItemPurchased(PurchasableItem item, Context context) {

        // The item's base in-app id is compared below with both the unlimited package id and the
        // configured campaign product.
        String itemId = item.getBaseInAppId();
        ServerConfig config = AppState.getInstance().getServerConfig();
        String productId = null;
        if(null != config && config.isStatusOK()) {
            productId = config.getCrmNotificationStrings().get("mobile_crm_upsell_product_id");
        }

        // When the config is unusable productId stays null, so only the unlimited package can
        // match.
        boolean unlimitedPurchased = itemId.equals(context.getString(R.string.unlimited_package_base_in_app_id));
        boolean discountProduct = (null != productId && itemId.equals(productId));

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        // A conversion is logged only for the campaign product itself, only while a conversion is
        // still pending for this type, and with the number of discount notifications shown for
        // that product.
        if(discountProduct && userSharedPreferences.isPendingCrmReminderConversion(CrmNotificationType.EVENT_BASED_DISCOUNT)) {
            AnalyticsManager.getInstance().logCrmReminderConverted(context,
                    CrmNotificationType.EVENT_BASED_DISCOUNT, item, userSharedPreferences.getCrmEventBasedDiscountNotificationCount(productId));
        }

        // Either match ends the campaign; buying the unlimited package ends it without logging a
        // conversion.
        if(unlimitedPurchased || discountProduct ) {
            TwLog.i(getClass(), (unlimitedPurchased ? "Unlimited package" : "Event based discount product") + "purchased, clearing event based discount.");

            CrmNotificationManager.cancelEventBasedDiscount(
                    context.getApplicationContext(), true);
        }
    }

    /**
     * Works like onItemPurchased but takes a raw id and never logs a conversion.
     */
    public void onItemRestored(String itemId, Context context) {

        // strip the A/B testing suffix
        itemId = PurchasableItem.AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN.matcher(itemId).replaceAll("");

        // The suffix is removed above, so a restored variant id compares equal to the plain
        // product id and the unlimited package id.
        ServerConfig config = AppState.getInstance().getServerConfig();
        String productId = null;
        if(null != config && config.isStatusOK()) {
            productId = config.getCrmNotificationStrings().get("mobile_crm_upsell_product_id");
        }

        boolean unlimitedRestored = itemId.equals(context.getString(R.string.unlimited_package_base_in_app_id));
        boolean discountProduct = (null != productId && itemId.equals(productId));

        if(unlimitedRestored || discountProduct ) {
            TwLog.i(getClass(), (unlimitedRestored ? "Unlimited package" : "Event based discount product") + "restored, clearing event based discount.");

            CrmNotificationManager.cancelEventBasedDiscount(
                    context.getApplicationContext(), true);
        }
    }

    /**
     * Looks up a cached package first and falls back to a cached guide, both by product id and the
     * current app language; if both miss, the result stays null.
     */
    public PurchasableItem getDiscountedPurchasableItem(ServerConfig config, UserSharedPreferences sharedPreferences) {
        PurchasableItem item = null;
        if(null != config && config.isStatusOK() && null != config.getCrmNotificationStrings()) {
            String productId = config.getCrmNotificationStrings().get("mobile_crm_upsell_product_id");

            // A finished campaign returns null before the coupon is checked, so no item is offered
            // once the campaign has ended.
            if (sharedPreferences.isEventBasedDiscountFinished(productId)) {
                return null;
            }

            String couponCode = config.getCrmNotificationStrings().get("mobile_crm_upsell_product_coupon_code");

            if(TextUtils.isEmpty(productId) || TextUtils.isEmpty(couponCode)) {
                TwLog.w(getClass(), "Product ID and discount code for event based discount not available!");
                return null;
            }

            GuideManager guideManager = GuideManager.getInstance();

            Language appLanguage = LanguageManager.getInstance().getAppLanguage();
            item = guideManager.getCachedServerListedPackage(productId, appLanguage);
            if(null == item) {
                item = guideManager.getCachedServerListedGuide(productId, appLanguage);
            }
        }

        return item;
    }

    /**
     * Returns null when the config is missing or not OK, and also when the promotion key is
     * absent.
     */
    public String getDiscountPromoText(ServerConfig config) {

        if(null != config && config.isStatusOK()) {
            return config.getCrmNotificationStrings().get("mobile_crm_upsell_promotion_text");
        }

        return null;
    }

    /**
     * Both time getters read per-product values straight from user preferences, keyed by the
     * product id passed in.
     */
    public long getDiscountEndTime(String productId) {

        return DataController.getInstance().getUserSharedPreferences().getEventBasedDiscountEndTime(productId);
    }

    public long getDiscountStartTime(String productId) {

        return DataController.getInstance().getUserSharedPreferences().getEventBasedDiscountStartTime(productId);
    }

    /**
     * For example packageId "com.garsavex.garsavex.all.package.0004" with versionCode 115 builds
     * the one listed entry and returns true.
     */
    public boolean isEligibleForDiscountEndOverride(String packageId, int versionCode) {

        // Matching is exact: package id 0004 with versionCode 116 builds an entry ending in ->116,
        // which is not listed, so the result is false.
        String entry = packageId + "->" + versionCode;

        return EVENT_BASED_DISCOUNT_END_OVERRIDE_CONFIG.contains(entry);
    }
}
