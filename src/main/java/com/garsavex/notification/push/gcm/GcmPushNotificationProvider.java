package com.garsavex.notification.push.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.garsavex.R;
import com.garsavex.notification.push.PushNotificationProvider;

import java.io.IOException;

/** Push notification provider which uses the Google Cloud Messaging service. */
public final class GcmPushNotificationProvider implements PushNotificationProvider {

  @Override
  public String registerForPushNotifications(Context context) {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    String senderId = context.getString(R.string.gcm_sender_id);
    String pushNotificationId = null;
    try {
      pushNotificationId = gcm.register(senderId);
    } catch (IOException e) {
      // failed to register with the GCM servers
      // do nothing
    }
    return pushNotificationId;
  }

}
