/*
 * Reacts to the paid-download broadcast by loading the guide named in its extras and cancelling
 * that guide's preview purchase reminders. The guide id, trip id and language extras identify the
 * guide row in the database. If a preview purchase reminder conversion is pending, it is logged
 * before the reminders are cancelled. A missing guide id, a missing language or an unknown guide
 * ends handling with at most a debug log, and a database error is only printed.
 */
package com.garsavex.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.DataController;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.notification.crm.CrmNotificationType;

import java.sql.SQLException;

public class PaidDownloadBroadcastReceiver extends BroadcastReceiver {

    public static final String PAID_DOWNLOAD_INTENT_ACTION =
            "com.garsavex.intent.ACTION_PAID_DOWNLOAD";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            // The extra defaults to 0 when absent, so a guide id of 0 counts as missing and the
            // broadcast is ignored without any log.
            final int guideId = intent.getIntExtra("guideId", 0);
            if (guideId != 0) {
                // Unlike the guide id, a trip id of 0 is not rejected and is used as is in the
                // lookup.
                final int tripId = intent.getIntExtra("tripId", 0);
                final Language language = (Language) intent
                        .getSerializableExtra("language");
                if (language != null) {
                    try {
                        final Guide guide = DBHelperFactory.getHelper()
                                .getGuideDao().getGuide(guideId, tripId,
                                language);
                        if (guide == null) {
                            TwLog.d(getClass(), "Empty resultSet!");
                        }
                        else {
                            final Context applicationContext = context
                                    .getApplicationContext();
                            final UserSharedPreferences userSharedPreferences = DataController
                                    .getInstance().getUserSharedPreferences();
                            // check whether we have conversion tracking for this type of
                            // reminder
                            if (userSharedPreferences
                                    .isPendingCrmReminderConversion(CrmNotificationType.PREVIEW_PURCHASE_REMINDER)) {
                                // log the conversion
                                final AnalyticsManager analyticsManager = AnalyticsManager
                                        .getInstance();
                                analyticsManager
                                        .logCrmReminderConverted(
                                                applicationContext,
                                                CrmNotificationType.PREVIEW_PURCHASE_REMINDER,
                                                guide,
                                                userSharedPreferences
                                                        .getCrmPreviewUpgradeReminderNotificationCount(guide));
                            }
                            // Runs whether or not a conversion was logged, so a found guide always
                            // has its preview reminders cancelled.
                            CrmNotificationManager
                                    .cancelPreviewPurchaseReminders(
                                            applicationContext, guide, true);
                        }
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // Only an absent or empty bundle is logged here; a zero guide id or a missing language
            // returns silently.
            TwLog.d(getClass(), "Empty bundle!");
        }
    }

}
