package com.garsavex.notification.push;

import android.content.Context;

/** Interface for handling push notifications from a specific service such as GCM. */
public interface PushNotificationProvider {

  /**
   * Returns the registration ID for this device, or null if registration failed.
   */
  String registerForPushNotifications(Context context);

}
