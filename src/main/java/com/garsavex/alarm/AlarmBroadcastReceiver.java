/*
 * Receives the broadcasts that AlarmScheduler sets up and passes each one to a manager picked from
 * the intent's categories. A category equal to a manager's fully qualified class name selects that
 * manager. Intents with no category are logged as a warning and dropped.
 */
package com.garsavex.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsavex.helpers.TwLog;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;

import java.util.Set;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Set<String> categories = intent.getCategories();
        if (categories == null || categories.isEmpty()) {
            TwLog.w(this.getClass(), new IllegalArgumentException("An intent category is requred"));
            return;
        }

        // Dispatch to the manager whose class name is the intent category.
        if (categories.contains(PreviewRestrictionManager.class.getName())) {
            // The preview manager is checked first, so an intent carrying both class names goes
            // only to it; it gets the application context, while the CRM manager gets the
            // receiver's context.
            PreviewRestrictionManager.getInstance().onAlarmTriggered(context.getApplicationContext(), intent);
        } else if (categories.contains(CrmNotificationManager.class.getName())) {
            CrmNotificationManager.onAlarmTriggered(context, intent);
        }
    }
}
