/*
 * Runs no UI and handles a notification being dismissed. The pending intent from newDismissIntent
 * carries the notification's action, categories and extras. When that intent fires, onCreate
 * passes it to CrmNotificationManager and closes at once.
 */
package com.garsavex.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garsavex.notification.crm.CrmNotificationManager;

public class NotificationDismissedHandlerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrmNotificationManager.onNotificationDismissed(getApplicationContext(),
                getIntent());

        // Finishes right after handling, so nothing stays on screen or in the back stack.
        finish();
    }

    public static PendingIntent newDismissIntent(Context context, String action,
            String[] categories, Bundle extras) {
        Intent handlerActivityIntent = new Intent(context,
                NotificationDismissedHandlerActivity.class);

        // The new-task flag is needed because this intent may be started from the notification
        // system, outside any activity task.
        handlerActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        handlerActivityIntent.setAction(action);

        if (categories != null) {
            for (String category : categories) {
                handlerActivityIntent.addCategory(category);
            }
        }

        handlerActivityIntent.putExtras(extras);

        // The time-based request code, cut to an int, makes each call produce its own pending
        // intent instead of reusing one created for an earlier notification.
        return PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(), handlerActivityIntent, 0);
    }
}
