/*
 * Receives GCM broadcasts and turns each accepted message into a system notification that opens
 * Main, carrying the push notification ID. onReceive filters out error and deletion broadcasts,
 * and also filters out every message while the user has notifications turned off. It then parses
 * the ID and passes the text to sendNotification, which builds the notification, posts it and
 * records the ID as pending. The two methods share the mContext field, so sendNotification depends
 * on onReceive having set it first.
 */
package com.garsavex.notification.push.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

/** This class is used for handling GCM broadcasts */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extra keys read from the GCM intent; NOTIFICATION_ID is also reused as an extra key on the
     * intent sent to Main.
     */
    public static String KEY_PUSH_NOTIFICATION_MESSAGE = "message";
    public static String NOTIFICATION_ID = "pn_id";
    /** Key for the notification group which contains all server push notifications. */
    private static final String NOTIFICATION_GROUP_KEY_SERVER_PUSH = "com.garsavex.notification.group.SERVER_PUSH";
    /**
     * Set at the start of each onReceive and read by sendNotification, so sendNotification only
     * works after onReceive has stored it.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        mContext = context;
        TwLog.v(getClass(), "Received GCM message");
        // An intent without extras is logged and gets no result code.
        if (intent != null && intent.getExtras() != null) {
            String messageType = gcm.getMessageType(intent);
            // Send-error and deleted-message broadcasts, and any message while notifications are
            // turned off, post nothing but still reach RESULT_OK below.
            if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) &&
                    !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType) &&
                    DataController.getInstance().getUserSharedPreferences().areNotificationsEnabled()) {
                String remotePushNotificationMessage = intent.getExtras().getString(KEY_PUSH_NOTIFICATION_MESSAGE);
                String remotePushNotificationId = intent.getExtras().getString(NOTIFICATION_ID);
                // A missing or non-numeric pn_id becomes 0, so all such messages share
                // notification ID 0 and each replaces the last.
                int pushNotificationId = StringUtils.parseInt(remotePushNotificationId, 0);
                sendNotification(remotePushNotificationMessage, pushNotificationId);
            }
            setResultCode(Activity.RESULT_OK);
        } else {
            TwLog.e(getClass(), "Received Intent with missing data: " + intent);
        }
    }

    private void sendNotification(String msg, int pushNotificationId) {
        Intent notificationIntent = new Intent(this.mContext, Main.class);
        notificationIntent.addCategory("com.garsavex.intent.category.GARSAVEX_NOTIFICATION");
        // The same ID goes in under two keys, so code reading either key gets it.
        notificationIntent.putExtra("PUSH_NOTIFICATION_ID", pushNotificationId);
        notificationIntent.putExtra(GcmBroadcastReceiver.NOTIFICATION_ID, pushNotificationId);
        // If Main is already in the task, the activities above it are cleared and that instance
        // receives the intent through onNewIntent instead of a new instance being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code comes from the current time, truncated to int, so each notification
        // gets its own PendingIntent. With a shared code, FLAG_UPDATE_CURRENT would overwrite the
        // extras of earlier notifications, because extras do not make PendingIntents distinct.
        PendingIntent contentIntent = PendingIntent.getActivity(this.mContext, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY_SERVER_PUSH)
                .setColor(mContext.getResources().getColor(R.color.color_primary))
                .build();

        // Both paths post under pushNotificationId, so a later message with the same ID replaces
        // the one shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // use support library version
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(mContext);
            notificationManager.notify(pushNotificationId, notification);
        } else {
            // fall back to notification manager
            NotificationManager notificationManager =
                    (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(pushNotificationId, notification);
        }
        // Records the ID as pending through a new preferences object built on the application
        // context.
        new UserSharedPreferences(mContext.getApplicationContext()).setPendingNotification(pushNotificationId);
    }
}
