/*
 * Broadcast receiver that, without checking the intent's action, first gets the
 * preview-restriction singleton. Three seconds later it schedules the no-guide CRM reminders and
 * clears the pending-conversion state for every CRM notification type.
 */
package com.garsavex.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.notification.crm.CrmNotificationType;
import com.garsavex.preview.PreviewRestrictionManager;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Initialize preview restriction state before scheduling.
        PreviewRestrictionManager.getInstance();
        // Reschedule CRM reminders after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // onReceive runs on the main thread, so the Handler binds to the main looper and
                // this runnable runs there.
                CrmNotificationManager.scheduleNoGuideReminders(context.getApplicationContext());
                CrmNotificationManager.clearCrmReminderPendingConversion(context, CrmNotificationType.values());
            }
        }, 3000);
    }
}
