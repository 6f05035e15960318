/*
 * Schedules, cancels and queries AlarmManager alarms that broadcast to AlarmBroadcastReceiver. An
 * alarm is identified by its request code (alarmId) together with a target intent built from
 * categories, action and optional extras. Whether an alarm exists is decided by looking up a
 * matching PendingIntent, and PendingIntent matching ignores extras. Callers must therefore pass
 * the same id, categories and action to cancel or query an alarm as they used to schedule it. Bad
 * input is logged, not thrown.
 */
package com.garsavex.alarm;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

public class AlarmScheduler {
    /**
     * A second call with the same id and intent does nothing, so the first trigger time, interval
     * and extras stay in force. The offset is relative to now on the clock chosen by isRTC: for
     * example, 60000 fires about one minute after the call. A repeatInterval above zero makes the
     * alarm repeat; zero or less makes it fire once.
     */
    @SuppressLint("NewApi")
    public static void scheduleAlarm(Context context, int alarmId, String[] intentCategories, String intentAction, long triggerAtOffsetMillis, boolean isRTC, long repeatInterval, Bundle intentExtras) {
        // Validate input.
        if (triggerAtOffsetMillis <= 0) {
            // Zero and negative offsets are rejected, so a scheduled alarm always lies in the
            // future relative to its base clock.
            TwLog.w(AlarmScheduler.class, new IllegalArgumentException("Trigger offset must be greater than 0!"));
            return;
        }

        final Intent intent = newAlarmTargetIntent(context, intentCategories, intentAction, intentExtras);
        if (intent == null) {
            return;  // Stop, since we cannot create the intent.
        }

        // Now actually schedule the alarm, unless it is already scheduled.
        if (!isAlarmScheduled(context, alarmId, intent)) {
            // Both types wake the device; RTC follows wall-clock time, which the user or network
            // can change, while ELAPSED_REALTIME counts from boot and ignores such changes.
            final int alarmType = isRTC ? AlarmManager.RTC_WAKEUP : AlarmManager.ELAPSED_REALTIME_WAKEUP;
            // The base must come from the same clock as the alarm type, because AlarmManager reads
            // targetTime in that clock; mixing them would put the trigger far from the intended
            // moment.
            final long triggerAtOffset = isRTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();

            // Flags 0 creates the PendingIntent, or reuses an existing one, for this id and
            // intent; its existence is what isAlarmScheduled and cancelAlarm later detect.
            final PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), alarmId, intent, 0);
            final long targetTime = triggerAtOffset + triggerAtOffsetMillis;

            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (repeatInterval > 0) {
                // Returning here keeps the one-shot path below from also setting the same
                // PendingIntent.
                am.setRepeating(alarmType, targetTime, repeatInterval, pi);
                return;
            }

            // set() is inexact from API 19 on, so use setExact() there
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(alarmType, targetTime, pi);
            } else {
                am.set(alarmType, targetTime, pi);
            }
        }
    }

    /**
     * Builds the intent without extras, which still matches the scheduled one because extras are
     * not part of PendingIntent matching; does nothing if no alarm is found.
     */
    public static void cancelAlarm(Context context, int alarmId, String[] intentCategories, String intentAction) {
        final Intent intent = newAlarmTargetIntent(context, intentCategories, intentAction, null);
        if (intent == null) {
            return;  // Stop, since we cannot create the intent.
        }

        final PendingIntent pi = getExistingAlarmPendingIntent(context, alarmId, intent);
        if (pi != null) {   // If it's non-null, means the PendingIntent is created before, so the alarm has been scheduled before and not yet cancelled.
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);  // Cancel
            // Cancelling the PendingIntent also removes it from the system, so a later
            // isAlarmScheduled returns false and scheduleAlarm can set the alarm again.
            pi.cancel();    // Concurrency control: Any other currently running or later to be run intent will immediately receive an exception.
        }
    }

    /**
     * Also returns false when the intent cannot be built, for example when the action is null, and
     * logs that as an error.
     */
    public static boolean isAlarmScheduled(Context context, int alarmId, String[] intentCategories, String intentAction) {
        final Intent intent = newAlarmTargetIntent(context, intentCategories, intentAction, null);
        if (intent == null) {
            TwLog.e(AlarmScheduler.class, "Could not create alarm intent!");
            return false;
        }
        return isAlarmScheduled(context, alarmId, intent);
    }

    private static PendingIntent getExistingAlarmPendingIntent(Context context, int alarmId, Intent alarmIntent) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so checking for an
        // alarm never registers one by itself.
        return PendingIntent.getBroadcast(context.getApplicationContext(), alarmId, alarmIntent, PendingIntent.FLAG_NO_CREATE);
    }

    private static boolean isAlarmScheduled(Context context, int alarmId, Intent alarmIntent) {
        return getExistingAlarmPendingIntent(context, alarmId, alarmIntent) != null;
    }

    /**
     * Returns null, after logging a warning and the full input, when categories are null or empty
     * or the action is null. The explicit receiver class keeps the broadcast inside this app's
     * receiver.
     */
    private static Intent newAlarmTargetIntent(Context context, String[] categories, String action, Bundle extras) {
        final Intent intent = new Intent(context, AlarmBroadcastReceiver.class);

        if (categories == null || categories.length == 0) {
            TwLog.w(AlarmScheduler.class, new IllegalArgumentException("At least one intent category is requred"));
            logUnableToCreateTargetIntent(categories, action, extras);
            return null;
        }

        // Add categories
        for (final String category : categories) {
            intent.addCategory(category);
        }

        if (action == null) {
            TwLog.w(AlarmScheduler.class, new IllegalArgumentException("An intent action is requred"));
            logUnableToCreateTargetIntent(categories, action, extras);
            return null;
        }

        // Set action
        intent.setAction(action);

        if (extras != null) {
            intent.putExtras(extras);
        }

        return intent;
    }

    private static void logUnableToCreateTargetIntent(String[] categories, String action, Bundle extras) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Could not create target intent:");
        // Null categories print as null; otherwise they are joined with commas.
        sb.append("\nCategories = ").append(categories != null ? StringUtils.join(categories, ',') : null);
        sb.append("\nAction = ").append(action);
        sb.append("\nExtras = ").append(extras != null ? extras.toString() : null);
        final String message = sb.toString();

        TwLog.e(AlarmScheduler.class, message);
    }
}
