package com.garsavex.notification.push;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.notification.push.gcm.GcmPushNotificationProvider;

import java.util.Collections;
import java.util.List;

/**
 * Static entry point for obtaining and caching the device's push notification ID.
 */
public final class PushNotificationManager {

  /** Ordered list of {@link PushNotificationProvider}s. */
  private static final List<? extends PushNotificationProvider> PROVIDERS =
      Collections.singletonList(new GcmPushNotificationProvider());

  /**
   * Register with the various {@link PushNotificationProvider}s, and cache the push notification ID.
   *
   * @return the push notification ID, if successfully retrieved; otherwise the cached one
   */
  public static String registerForPushNotifications(Context context) {
    // A resource flag turns the feature off per build. In that case null is returned and no cached
    // ID is used.
    if (!context.getResources().getBoolean(R.bool.enable_push_notification)) {
      TwLog.i(PushNotificationManager.class, "Push notifications were disabled at compile time.");
      return null;
    }

    UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
    String pushNotificationId = null;

    for (PushNotificationProvider provider : PROVIDERS) {
      // A provider that throws is treated like one that returns null, and the next provider is
      // tried.
      try {
        pushNotificationId = provider.registerForPushNotifications(context);
      } catch (Exception e) {
        TwLog.w(
            PushNotificationManager.class,
            "Failed to register for push notifications with: " + provider.getClass().getSimpleName());
      }
      if (pushNotificationId != null) {
        // successful - cache and return
        prefs.setPushNotificationId(pushNotificationId);
        TwLog.i(
            PushNotificationManager.class,
            "Successfully registered for push notifications with: "
            + provider.getClass().getSimpleName() + ". Push notification ID is: " + pushNotificationId);
        return pushNotificationId;
      }
    }
    TwLog.w(PushNotificationManager.class,
        "Failed to register for push notifications. No known providers supported on this device.");
    // If every provider fails, the last successfully cached ID is returned, or whatever the
    // preferences hold, possibly null.
    return prefs.getPushNotificationId();
  }

  /** @return the cached push notification ID, if we could retrieve it from the shared preferences; otherwise null */
  public static String getCachedPushNotificationId() {
    UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
    return prefs.getPushNotificationId();
  }

}
