/*
 * Posts CRM reminders for previewed guides that are not in the user's current guide list, one
 * notification per guide. On Lollipop and later, two or more reminders are also gathered under a
 * grouped inbox-style summary. A static ordered set, shared by every instance, tracks the
 * reminders currently shown. onCreateNotification posts a single notification and adds it to the
 * set. A dismissal removes the entry and then either rebuilds the summary or falls back to one
 * single. A tap opens the guide or the guides page and empties the set.
 */
package com.garsavex.notification.crm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.NotificationDismissedHandlerActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.network.ServerConfig;
import com.garsavex.notification.push.gcm.GcmBroadcastReceiver;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no state of its own apart from the static fields, so every instance shares the same
 * pending set and summary id.
 */
public class PreviewPurchaseReminderHandler implements CrmNotificationHandler {
    /**
     * Extra key under which the reminder is serialized into both the content intent and the
     * dismiss bundle; the click and dismiss callbacks read it back from there.
     */
    public static final String KEY_PENDING_PREVIEW_PURCHASE_REMINDER = "PENDING_PREVIEW_PURCHASE_REMINDER";

    /**
     * Group key shared by the single and summary notifications so the system can nest the singles
     * under the summary; it is applied only on Lollipop and later.
     */
    private static final String NOTIFICATION_GROUP_KEY_PREVIEW_REMINDER = "com.garsavex.notification.group.PREVIEW_REMINDER";
    /**
     * Reminders currently shown, in insertion order, which is the order of the lines in the
     * summary. Membership uses PendingPreviewPurchaseReminder.equals, so a second reminder for the
     * same guide, trip and language is not added again, and the first entry keeps its name and
     * ordinal. The set lives only in memory and starts empty with each process.
     */
    private static final Set<PendingPreviewPurchaseReminder> PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS =
            new LinkedHashSet<>();
    /**
     * The current time in milliseconds, truncated to int once at class load and fixed from then
     * on; dismissal compares the incoming id against it to tell the summary apart from the
     * singles.
     */
    private static int SUMMARY_NOTIFICATION_ID = (int) System.currentTimeMillis();


    /**
     * The analytics count is the value returned by incrementing a stored counter keyed by guide,
     * trip and language, so each reminder that reaches the end of this path raises it by one.
     */
    @Override
    public void onCreateNotification(Context context, Intent intent, NotificationManagerCompat notificationManager) {
        // Any required extra that is missing or zero, or a guide that is already in the user's
        // list, silently skips the reminder. An unknown language string also skips it.
        final int guideId = intent.getIntExtra("CRM_NOTIFICATION_GUIDE_ID", 0);
        if (guideId != 0) {
            final int tripId = intent.getIntExtra("CRM_NOTIFICATION_TRIP_ID", 0);
            final String languageString = intent.getStringExtra("CRM_NOTIFICATION_LANGUAGE");
            if (languageString != null) {
                final Language language;
                try {
                    // valueOf needs the exact enum constant name; any other spelling throws
                    // IllegalArgumentException, which is caught just below.
                    language = Language.valueOf(languageString);
                } catch (IllegalArgumentException e) {
                    TwLog.e(getClass(), "Unknown language for preview reminder notification: " + languageString);
                    return;
                }
                // The reminder is skipped when isValue reports the guide id as present in the
                // current guide list.
                if (!GuideManager.getInstance().getCurrentGuideList().isValue(guideId)) {
                    final int ordinal = intent.getIntExtra("CRM_NOTIFICATION_ORDINAL", 0);
                    if (ordinal != 0) {
                        final String guideName = intent.getStringExtra("CRM_NOTIFICATION_GUIDE_NAME");
                        if (guideName != null) {
                            final PendingPreviewPurchaseReminder pending =
                                    new PendingPreviewPurchaseReminder(
                                            guideId,
                                            tripId,
                                            language,
                                            guideName,
                                            ordinal);
                            // Order matters: the single is posted first because
                            // updateSummaryNotification returns early when the set holds only this
                            // entry and relies on the caller having shown it. A second distinct
                            // reminder grows the set to two, so the summary is posted alongside
                            // both singles.
                            showSingleNotification(pending, context, notificationManager);
                            updateSummaryNotification(context, notificationManager, true, pending);

                            AnalyticsManager.getInstance().logCrmReminderShown(
                                    context,
                                    CrmNotificationType.PREVIEW_PURCHASE_REMINDER,
                                    DataController.getInstance().getUserSharedPreferences()
                                            .incrementCrmPreviewUpgradeReminderNotificationCount(
                                                    pending.getGuideId(),
                                                    pending.getTripId(),
                                                    pending.getLanguage()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reached from a tap on either a single or the summary; the extras hold the reminder that
     * built that notification, which for the summary is the one most recently added or removed.
     */
    @Override
    public void onNotificationClicked(AbstractFragmentActivity activity, Bundle extras) {
        if (activity != null && extras != null) {
            final PendingPreviewPurchaseReminder pending =
                    (PendingPreviewPurchaseReminder) extras.getSerializable(KEY_PENDING_PREVIEW_PURCHASE_REMINDER);
            // If the reminder is missing or its guide is already in the list, nothing happens and
            // the pending set is left as it is.
            if (pending != null && !GuideManager.getInstance().getCurrentGuideList().isValue(pending.getGuideId())) {
                // With more than one pending reminder the tap may concern several guides, so a
                // sticky event, which is kept for subscribers that register later, asks the main
                // screen to select the guides page. Below Lollipop the set is never filled, so
                // this branch is not taken there.
                if (PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size() > 1) {
                    EventBus.getDefault().postSticky(
                            new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES)
                    );
                } else {
                    // Searches the cached server listing for the reminder's language. Each entry
                    // matching guide id, trip id and language starts GuideStartActivity, and if
                    // none matches nothing is started.
                    final List<? extends Guide> allGuides = GuideManager.getInstance().getCachedServerListedGuides(pending.getLanguage());
                    for (final Guide guide : allGuides) {
                        if (guide.getGuideId() == pending.getGuideId()
                                && guide.getTripId() == pending.getTripId()
                                && guide.getLanguage() == pending.getLanguage()) {
                            activity.startActivity(GuideStartActivity.newIntent(guide, activity));
                        }
                    }
                }
                // Any handled tap clears every pending reminder, so the next reminder starts a new
                // group at size one.
                PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.clear();
                // Logs the stored count as it is, without incrementing it.
                AnalyticsManager.getInstance().logCrmReminderClicked(
                        activity,
                        CrmNotificationType.PREVIEW_PURCHASE_REMINDER,
                        DataController.getInstance().getUserSharedPreferences()
                                .getCrmPreviewUpgradeReminderNotificationCount(
                                        pending.getGuideId(),
                                        pending.getTripId(),
                                        pending.getLanguage()));
            }
        }
    }

    @Override
    public void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat notificationManager) {
        if (context != null) {
            final Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras != null && notificationManager != null) {
                final PendingPreviewPurchaseReminder pending =
                        (PendingPreviewPurchaseReminder) extras.getSerializable(KEY_PENDING_PREVIEW_PURCHASE_REMINDER);
                if (pending != null) {
                    // The summary's delete intent reuses the content intent's extras, which
                    // include NOTIFICATION_ID set to SUMMARY_NOTIFICATION_ID. A single's dismiss
                    // bundle holds only the reminder.
                    final int notificationId = intent.getIntExtra(GcmBroadcastReceiver.NOTIFICATION_ID, 0);
                    // If the summary notification is dismissed, clear all pending preview purchase reminders.
                    if (notificationId == SUMMARY_NOTIFICATION_ID) {
                        PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.clear();
                        notificationManager.cancel(SUMMARY_NOTIFICATION_ID);
                    } else {
                        // A fresh reminder is built from the deserialized one; because equals
                        // compares only guide id, trip id and language, it matches and removes the
                        // set entry for the dismissed guide.
                        updateSummaryNotification(context, notificationManager, false, new PendingPreviewPurchaseReminder(
                                pending.getGuideId(),
                                pending.getTripId(),
                                pending.getLanguage(),
                                pending.getName(),
                                pending.getOrdinal()));
                    }
                }
            }
        }
    }

    /**
     * Posts nothing unless the server config's status is OK and it has a CRM strings map. Ordinal
     * 1 to 3 picks the step text; any other value is logged and the method returns without
     * posting. After posting, the id is recorded through setPendingNotification.
     */
    private void showSingleNotification(PendingPreviewPurchaseReminder pending, Context context, NotificationManagerCompat notificationManager) {
        final ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        if (serverConfig != null && serverConfig.isStatusOK() && serverConfig.getCrmNotificationStrings() != null) {
            final String notificationAction = CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name();
            // This will be used as unique identifier per preview guide.
            final int notificationId = (
                    "" +
                            pending.getGuideId() +
                            pending.getTripId() +
                            notificationAction)
                    .hashCode();

            final String notificationText;

            switch (pending.getOrdinal()) {
                case 1:
                    notificationText = serverConfig.getCrmNotificationStrings().get("mobile_crm_preview_notification_text_step_1");
                    break;
                case 2:
                    notificationText = serverConfig.getCrmNotificationStrings().get("mobile_crm_preview_notification_text_step_2");
                    break;
                case 3:
                    notificationText = serverConfig.getCrmNotificationStrings().get("mobile_crm_preview_notification_text_step_3");
                    break;
                default:
                    TwLog.e(getClass(), "Invalid ordinal for preview reminder notification: " + pending.getOrdinal());
                    return;
            }

            // Every "%s" in the server text becomes the guide name; for example "Continue %s" with
            // the name "Rome" gives "Continue Rome".
            final String finalText = notificationText.replace("%s", pending.getName());

            // A tap opens Main; CLEAR_TOP with SINGLE_TOP reuses a Main already at the top of the
            // task instead of stacking a new one. The action and categories label the intent as a
            // CRM preview reminder.
            Intent gotoAppIntent = new Intent(context.getApplicationContext(), Main.class);
            gotoAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            gotoAppIntent.setAction(notificationAction);
            gotoAppIntent.addCategory(CrmNotificationManager.class.getName());
            gotoAppIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
            gotoAppIntent.putExtra(KEY_PENDING_PREVIEW_PURCHASE_REMINDER, pending);
            gotoAppIntent.addCategory(CrmNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER);
            gotoAppIntent.putExtra(GcmBroadcastReceiver.NOTIFICATION_ID, notificationId);

            // The request code is the current time, so each post gets its own PendingIntent, and
            // FLAG_CANCEL_CURRENT drops an earlier one that has the same code.
            final PendingIntent contentIntent = PendingIntent.getActivity(
                    context.getApplicationContext(),
                    (int) System.currentTimeMillis(),
                    gotoAppIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // The dismiss intent carries only the reminder, stored under the same key that
            // onNotificationDismissed reads back.
            final Bundle dismissBundle = new Bundle();
            dismissBundle.putSerializable(KEY_PENDING_PREVIEW_PURCHASE_REMINDER, pending);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context.getApplicationContext())
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentText(finalText)
                            .setContentTitle(context.getString(R.string.preview_restriction_info_title_free_preview))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(finalText))
                            .setContentIntent(contentIntent)
                            .setDeleteIntent(
                                    NotificationDismissedHandlerActivity.newDismissIntent(
                                            context,
                                            notificationAction,
                                            null,
                                            dismissBundle))
                            .setColor(ContextCompat.getColor(context, R.color.color_primary));
            // Grouping is used only where updateSummaryNotification also acts; on older versions
            // each reminder stays a standalone notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setGroup(NOTIFICATION_GROUP_KEY_PREVIEW_REMINDER);
            }
            notificationManager.notify(notificationId, builder.build());
            DataController.getInstance().getUserSharedPreferences().setPendingNotification(notificationId);
        }
    }

    /**
     * With add true, the reminder is added to the set; with add false, it is removed. The
     * resulting size decides the outcome: two or more posts the summary again with every name, one
     * left after a removal cancels the summary and shows that reminder as a single again, and zero
     * cancels the summary. For example, if A and B are pending and B is dismissed, the size
     * becomes 1, so the summary is cancelled and A is shown as a single. Below Lollipop the method
     * does nothing.
     */
    public void updateSummaryNotification(Context context, NotificationManagerCompat notificationManager, boolean add, PendingPreviewPurchaseReminder pending) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean hasMultiple = false;
            boolean hasSingle = false;
            if (add) {
                PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.add(pending);
                if (PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size() == 1) {
                    // the first notification will be shown always as single notification,
                    // that is handled by caller code,
                    // so don't do anything in that case
                    return;
                } else if (PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size() > 1) {
                    // show the summary notification
                    hasMultiple = true;
                }
            } else {
                // Removal matches by guide id, trip id and language; removing a reminder that is
                // not in the set leaves the set unchanged.
                PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.remove(pending);
                final int size = PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.size();
                if (size > 1) {
                    hasMultiple = true;
                } else if (size == 1) {
                    hasSingle = true;
                }
            }

            // The else branch runs only after a removal that leaves one or zero entries, because
            // an add always ends either at the early return or with hasMultiple set.
            if (hasMultiple) {
                NotificationCompat.InboxStyle pendingGuidesNotificationStyle =
                        new NotificationCompat.InboxStyle();

                // One inbox line per pending guide name, in insertion order.
                for (PendingPreviewPurchaseReminder pendingItem : PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS) {
                    pendingGuidesNotificationStyle.addLine(pendingItem.getName());
                }

                // create the summary notification
                Intent gotoAppIntent = new Intent(context.getApplicationContext(), Main.class);
                gotoAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                gotoAppIntent.setAction(CrmNotificationType.PREVIEW_PURCHASE_REMINDER.name());
                gotoAppIntent.addCategory(CrmNotificationManager.class.getName());
                gotoAppIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
                // The summary carries the reminder passed in, so a tap on it delivers the most
                // recently added or removed reminder to onNotificationClicked. These extras also
                // become the summary's dismiss extras.
                gotoAppIntent.putExtra(KEY_PENDING_PREVIEW_PURCHASE_REMINDER, pending);
                gotoAppIntent.addCategory(CrmNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER);
                gotoAppIntent.putExtra(GcmBroadcastReceiver.NOTIFICATION_ID, SUMMARY_NOTIFICATION_ID);

                // Same time-based request code as the singles, so the summary gets its own
                // PendingIntent.
                final PendingIntent contentIntent = PendingIntent.getActivity(
                        context.getApplicationContext(),
                        (int) System.currentTimeMillis(),
                        gotoAppIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                final NotificationCompat.Builder summaryNotificationBuilder =
                        new NotificationCompat.Builder(context.getApplicationContext())
                                .setContentIntent(contentIntent)
                                .setDeleteIntent(
                                        NotificationDismissedHandlerActivity.newDismissIntent(
                                                context,
                                                gotoAppIntent.getAction(),
                                                null,
                                                gotoAppIntent.getExtras()))
                                .setAutoCancel(true)
                                .setContentTitle(context.getString(R.string.preview_reminder_group_title))
                                .setSmallIcon(R.drawable.ic_notification)
                                .setStyle(
                                        pendingGuidesNotificationStyle
                                                .setBigContentTitle(context.getString(R.string.preview_reminder_group_title))
                                                .setSummaryText(context.getString(R.string.preview_restricted_upgrade_button)))
                                .setGroup(NOTIFICATION_GROUP_KEY_PREVIEW_REMINDER)
                                .setColor(ContextCompat.getColor(context, R.color.color_primary))
                                .setGroupSummary(true);
                // Posting under the fixed summary id replaces the previous summary, so its lines
                // always match the current set.
                notificationManager.notify(SUMMARY_NOTIFICATION_ID, summaryNotificationBuilder.build());
                DataController.getInstance().getUserSharedPreferences().setPendingNotification(SUMMARY_NOTIFICATION_ID);
            } else {
                notificationManager.cancel(SUMMARY_NOTIFICATION_ID);
            }

            if (hasSingle) {
                // so only one pending reminder is still open,
                // so display it as a single notification instead of the summary view
                final PendingPreviewPurchaseReminder singleInfoPending = PENDING_PREVIEW_PURCHASE_REMINDER_NOTIFICATIONS.iterator().next();
                // Posts it again under its hash-derived id, with the same text step it was created
                // with.
                showSingleNotification(singleInfoPending, context, notificationManager);
            }
        }
    }

    /**
     * Serializable value carried in intent extras and kept in the pending set. Identity covers
     * only guide id, trip id and language; name and ordinal are ignored, so reminders that differ
     * only in step or name count as the same.
     */
    public static final class PendingPreviewPurchaseReminder implements Serializable {
        private final int mGuideId;
        private final int mTripId;
        private final Language mLanguage;
        private final String mName;
        private final int mOrdinal;

        public PendingPreviewPurchaseReminder(int guideId, int tripId, Language language, String name, int ordinal) {
            mGuideId = guideId;
            mTripId = tripId;
            mLanguage = language;
            mName = name;
            mOrdinal = ordinal;
        }

        public int getGuideId() {
            return mGuideId;
        }

        public int getTripId() {
            return mTripId;
        }

        public Language getLanguage() {
            return mLanguage;
        }

        public String getName() {
            return mName;
        }

        public int getOrdinal() {
            return mOrdinal;
        }

        @Override
        public String toString() {
            return "PendingPreviewPurchaseReminder{" +
                    "mGuideId=" + mGuideId +
                    ", mTripId=" + mTripId +
                    ", mLanguage=" + mLanguage +
                    ", mName='" + mName + '\'' +
                    ", mOrdinal=" + mOrdinal +
                    '}';
        }

        /**
         * The language is compared by reference, which is enough for enum values.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PendingPreviewPurchaseReminder that = (PendingPreviewPurchaseReminder) o;

            return mGuideId == that.mGuideId
                    && mTripId == that.mTripId
                    && !(mLanguage != that.mLanguage);
        }

        /**
         * Combines the same three fields as equals with multiplier 31, so equal reminders get
         * equal hashes; a null language would throw here, though onCreateNotification always
         * supplies one.
         */
        @Override
        public int hashCode() {
            int result = mGuideId;
            result = 31 * result + mTripId;
            result = 31 * result + mLanguage.hashCode();
            return result;
        }
    }
}
