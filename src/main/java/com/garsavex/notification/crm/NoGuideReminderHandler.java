/*
 * Sends up to three reminder notifications to users with no downloaded guide, taking each step's
 * text and the title from the server config by ordinal. Creation stops if any guide in the user's
 * list is downloaded, if the config is unusable, or if the step has no text. A handled click logs
 * analytics and switches the start screen to the guides page. It then shows a dialog whose
 * checkbox opts the user out and whose positive button opens guide search. A purchase or a restore
 * cancels the remaining reminders, and only a purchase is logged as a conversion.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.guide.SearchGuidesActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.push.gcm.GcmBroadcastReceiver;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NoGuideReminderHandler implements CrmNotificationHandler{

    @Override
    public void onCreateNotification(Context context, Intent intent, NotificationManagerCompat notificationManager) {

        // One downloaded guide anywhere in the list is enough to skip the reminder.
        List<GuideDataModel> guideList = GuideManager.getInstance().getCurrentGuideList().getImmutableMyGuidesList();

        boolean downloaded = false;
        for (GuideDataModel guide : guideList) {
            if(guide.isDownloaded()) {
                downloaded = true;
                break;
            }
        }
        if(downloaded) {
            TwLog.i(getClass(), "The user has downloaded guides, skipping creating no-guide notifications");
            return;
        }

        // Creation reads the serialized config, while the click handler uses the AppState
        // instance.
        ServerConfig config = ServerConfig.getSerialized();
        if(null == config || !config.isStatusOK() || null == config.getCrmNotificationStrings()) {
            return;
        }

        int ordinal = intent.getIntExtra("CRM_NOTIFICATION_ORDINAL", 0);

        // we're not sending a push for this ordinal
        if(ordinal == 0) {
            return;
        }

        // Ordinals 1 to 3 have texts; any other value, or an empty configured text, returns below
        // without notifying.
        String action = CrmNotificationType.NO_GUIDE_REMINDER.name();
        String message = getMessageForOrdinal(config, ordinal);

        if(TextUtils.isEmpty(message)) {
            TwLog.w(getClass(), "No message defined for no guide reminder with ordinal: " + ordinal);
            return;
        }

        // The id depends only on the type name, so a later step replaces an earlier reminder that
        // is still showing.
        int notificationId = action.hashCode();

        // The truncated clock value is the request code, so each reminder's PendingIntent keeps
        // its own extras.
        int uniqueId = (int) System.currentTimeMillis();

        Intent notificationIntent = new Intent(context.getApplicationContext(), Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.setAction(action);
        notificationIntent.addCategory(CrmNotificationManager.class.getName());
        notificationIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
        notificationIntent.putExtras(intent.getExtras());
        notificationIntent.putExtra(GcmBroadcastReceiver.NOTIFICATION_ID, uniqueId);

        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), uniqueId, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        // A missing or empty title leaves the notification untitled instead of stopping it; unlike
        // the discount notification, no priority is set.
        String title = config.getCrmNotificationStrings().get("mobile_crm_no_guide_title");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext())
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setColor(context.getResources().getColor(R.color.color_primary));

        if(!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        Notification notification = builder.build();

        notificationManager.notify(notificationId, notification);

        // Records the PendingIntent id as the pending notification and logs the shown event with
        // the count returned by the increment.
        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        preferences.setPendingNotification(uniqueId);

        AnalyticsManager.getInstance().logCrmReminderShown(context, CrmNotificationType.NO_GUIDE_REMINDER,
                preferences.incrementCrmNoGuideReminderNotificationCount());
    }

    @Override
    public void onNotificationClicked( final AbstractFragmentActivity activity, Bundle data) {

        // A null activity returns before any analytics, so that click is not counted.
        if(null == activity) {
            return;
        }
        final AnalyticsManager analytics = AnalyticsManager.getInstance();

        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        final int notificationCount = preferences.getCrmNoGuideReminderNotificationCount();
        // The click is logged before the data checks, so it is counted even when the bundle is
        // empty or the ordinal is 0.
        analytics.logCrmReminderClicked(activity, CrmNotificationType.NO_GUIDE_REMINDER, notificationCount);

        if(data.isEmpty()) {
            return;
        }

        int ordinal = data.getInt("CRM_NOTIFICATION_ORDINAL", 0);

        if(ordinal == 0) {
            return;
        }

        // A missing config, or one without CRM strings, shows no dialog and leaves the start page
        // unchanged.
        ServerConfig config = AppState.getInstance().getServerConfig();

        if(null == config || !config.isStatusOK() || null == config.getCrmNotificationStrings()) {
            return;
        }

        String message = getMessageForOrdinal(config, ordinal);
        if (TextUtils.isEmpty(message)) {
            TwLog.w(getClass(), "No message defined for no guide reminder with ordinal: " + ordinal);
            return;
        }

        // Posted as sticky, so a subscriber that registers later still receives the guides page
        // selection; it is posted before the dialog appears, whatever button is chosen later.
        EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));

        LayoutInflater inflater = activity.getActivity().getLayoutInflater();

        // Inflated with no parent and passed to the dialog as its view; the layout's text shows
        // the step message, and its checkbox serves as the opt-out.
        View dialogView = inflater.inflate(R.layout.dialog_warning, null, false);
        TextView textView = (TextView) dialogView.findViewById(R.id.Dialog_Warning_Text);
        textView.setText(message);

        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.Dialog_Warning_CheckBox);

        // The checkbox is read at click time, so a checked box opts the user out with either
        // button. The reminders are cancelled with false as the flag, the opt-out date is saved,
        // and the opt-out is logged with the count read before the dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(checkBox.isChecked()) {
                    CrmNotificationManager.cancelNoGuideReminders(activity.getApplicationContext(), false);
                    preferences.updateNoGuideReminderOptOutDate(CrmNotificationType.NO_GUIDE_REMINDER);

                    analytics.logCrmReminderOptOut(activity, CrmNotificationType.NO_GUIDE_REMINDER, notificationCount);
                }

                // Only the positive button, labelled with the search-guides hint text, opens guide
                // search.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    activity.startActivity(new Intent(activity, SearchGuidesActivity.class));
                }
            }
        };

        // The title uses the same config key as the notification title, and the message travels in
        // the inflated view instead of the text argument, which is null.
        activity.getDialogManager().showPromptUser(
                config.getCrmNotificationStrings().get(
                        "mobile_crm_no_guide_title"),
                null,
                dialogView,
                activity.getString(R.string.input_hint_search_guides),
                activity.getString(R.string.dialog_no_thanks), null)
                .setOnClickListener(listener);
    }

    /**
     * Steps 1 to 3 each have their own text key; other ordinals log an error and return null,
     * which both callers treat as no message.
     */
    private static String getMessageForOrdinal(ServerConfig config, int ordinal) {
        String message = null;
        switch (ordinal){
            case 1:
                message = config.getCrmNotificationStrings().get("mobile_crm_no_guide_notification_text_step_1");
                break;
            case 2:
                message = config.getCrmNotificationStrings().get("mobile_crm_no_guide_notification_text_step_2");
                break;
            case 3:
                message = config.getCrmNotificationStrings().get("mobile_crm_no_guide_notification_text_step_3");
                break;
            default:
                TwLog.e(NoGuideReminderHandler.class, "Invalid ordinal for preview reminder notification: " + ordinal);
        }

        return message;
    }

    @Override
    public void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat notificationManager) {

    }

    /**
     * Every purchase reaching this method is logged as a conversion, with no check for a pending
     * one, and then the reminders are cancelled with true as the flag.
     */
    public void onItemPurchased(PurchasableItem item, Context context) {

        TwLog.i(getClass(), "Guide restored: " + item + "\n" + "Cancelling no guide push!");


        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        AnalyticsManager.getInstance().logCrmReminderConverted(context,
                CrmNotificationType.NO_GUIDE_REMINDER, item, preferences.getCrmNoGuideReminderNotificationCount());
        CrmNotificationManager.cancelNoGuideReminders(context, true);
    }

    /**
     * A restore only cancels the reminders; no conversion is logged.
     */
    public void onItemRestored(PurchasableItem item, Context context) {

        TwLog.i(getClass(), "Package deal restored: " + item + "\n" + "Cancelling no guide push!");

        CrmNotificationManager.cancelNoGuideReminders(context, true);
    }
}
