package com.garsavex.notification.crm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.garsavex.activities.AbstractFragmentActivity;

/**
 * Interface defining basic behaviors on CRM type notifications.
 */
public interface CrmNotificationHandler {

    /**
     * Method executed when notification is about to be created.
     *
     * @param context             used for context
     * @param intent              intent used for message building
     * @param notificationManager manager used to show the notification
     */
    void onCreateNotification(Context context, Intent intent, NotificationManagerCompat
            notificationManager);

    /**
     * Method executed when notification has been clicked.
     *
     * @param activity used for context
     * @param data     extras of the clicked notification
     */
    void onNotificationClicked(AbstractFragmentActivity activity, Bundle data);

    /**
     * Method executed when notification is about to be dismissed.
     *
     * @param context             used for context
     * @param intent              intent of the dismissed notification
     * @param notificationManager manager used to handle the notification
     */
    void onNotificationDismissed(Context context, Intent intent, NotificationManagerCompat notificationManager);
}
