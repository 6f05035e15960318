package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.garsavex.alarm.AlarmScheduler;

import java.util.concurrent.TimeUnit;

/**
 * Handler for the mode that locks a guide once a number of hours has passed since its download.
 * The elapsed time is kept in the custom data as strings, so it survives between calls.
 */
public class RestrictionByHoursSinceGuideDownloadHandler implements RestrictionModeHandler {
    @Override
    public boolean onResume(final Bundle customData) {
        return false;
    }

    @Override
    public boolean onPause(final Bundle customData) {
        return false;
    }

    @Override
    public boolean onGuideOpened(final Bundle customData) {
        return false;
    }

    @Override
    public boolean onGuideClosed(final Bundle customData) {
        return false;
    }

    @Override
    public boolean onPoiDetailViewed(final Bundle customData) {
        return false;
    }

    @Override
    public boolean initialize(final Bundle customData, final long userId, final Context context) {
        // The elapsed time must be stored before the remaining time is read. Each
        // RestrictionValues reads the clock anew, so the next line sees the values that were just
        // saved.
        updateElapsedTime(customData);
        // Throws IllegalArgumentException if "pgr_hours_since_guide_download" is missing, not a
        // number, or not above 0.
        final long remainingTime = new RestrictionValues(customData).getRemainingTime();
        if (remainingTime <= 0) {
            // Handle the corner case where the timeout has already expired and we can instantly lock this guide.
            customData.putString("pgr_is_guide_restricted_local", "1");

        } else {
            // Extras handed to the alarm so its receiver can tell which guide and user to lock.
            final Bundle b = new Bundle();
            final int guideId = customData.getInt("guideId");
            final String language = customData.getString("language");
            b.putInt("guideId", guideId);
            b.putLong("user_id", userId);
            b.putString("language", language);
            // Combine guide id and language for creating a more unique request id.
            final int requestId = (String.valueOf(guideId) + language).hashCode();
            // The request id here must be built exactly as in onClearDeletedGuideRestrictions, or
            // the cancel will not match this alarm. remainingTime is in milliseconds.
            AlarmScheduler.scheduleAlarm(context.getApplicationContext(), requestId, new String[]{PreviewRestrictionManager.class.getName()},
                    PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD.name(), remainingTime, false, 0, b);
        }
        // Returns true in both branches, so a further asynchronous event is always possible after
        // initialize.
        return true;
    }

    /**
     * Updates the elapsed time which has passed since the guide is downloaded and stores it,
     * together with the current elapsed real time, in the custom data.
     *
     * @param customData The custom Data Bundle
     */
    private static void updateElapsedTime(final Bundle customData) {
        // Also validates the timeout, so an invalid timeout throws here before anything is
        // written.
        final RestrictionValues rv = new RestrictionValues(customData);
        long newElapsedTime = rv.getElapsedTime();
        // If the stored boot-relative time is later than now, the device has rebooted. In that
        // case nothing is added for the gap.
        if (rv.getCurrentElapsedRealTime() <= rv.getNewElapsedRealTime()) {
            // After a reboot the elapsed real time starts with zero again, so the time passed in between
            // cannot be determined and is not added.
            newElapsedTime += rv.getNewElapsedRealTime() - rv.getCurrentElapsedRealTime();
        }
        customData.putString("pgr_elapsed_time_since_guide_download", String.valueOf(newElapsedTime));
        // Stores the current boot-relative time so the next call adds only the time passed since
        // now.
        customData.putString("pgr_elapsed_real_time_since_guide_download", String.valueOf(rv.getNewElapsedRealTime()));
    }

    /**
     * @param customData The custom data bundle
     * @return The remaining time.
     */
    public static long getRemainingTime(final Bundle customData) {
        return new RestrictionValues(customData).getRemainingTime();
    }

    /**
     * @param customData The custom data bundle
     * @return The restriction timeout.
     */
    public static long getRestrictionTimeout(final Bundle customData) {
        return new RestrictionValues(customData).getRestrictionTimeout();
    }

    /**
     * @return The time unit which is used for the restriction mode.
     */
    public static TimeUnit getRestrictionTimeUnit() {
        // Hours; getRestrictionTimeout returns a count in this unit.
        return RestrictionValues.RESTRICTION_TIME_UNIT;
    }

    @Override
    public void onClearDeletedGuideRestrictions(final Context context, final Bundle customData) {
        // Must match the request id built in initialize so the same alarm is cancelled.
        final int guideId = customData.getInt("guideId");
        final String language = customData.getString("language");
        // Combine guide id and language for creating a more unique request id.
        final int requestId = (String.valueOf(guideId) + language).hashCode();
        AlarmScheduler.cancelAlarm(context.getApplicationContext(), requestId, new String[]{PreviewRestrictionManager.class.getName()},
                PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD.name());
    }

    /**
     * Reads the restriction values from the custom data of the guide.
     */
    private static final class RestrictionValues {
        static final TimeUnit RESTRICTION_TIME_UNIT = TimeUnit.HOURS;
        private static final String DEBUG_RESTRICTION_TIMEOUT_SECONDS_STRING = "60"; // Timeout for debugging alarm handling.

        /**
         * In RESTRICTION_TIME_UNIT (hours). Always above 0 once the constructor returns.
         */
        private long mRestrictionTimeout; // The time which must pass after the guide download before the guide gets locked.
        /**
         * Milliseconds.
         */
        private long mElapsedTime; // The elapsed time until the restriction references got created (elapsedTimeSinceGuideDownload).
        /**
         * Milliseconds since boot, as given by SystemClock.elapsedRealtime().
         */
        private long mCurrentElapsedRealTime; // The time elapsed since system boot for the elapsed time above (elapsedRealTimeSinceGuideDownload).
        private long mNewElapsedRealTime; // The current elapsed time since system boot.

        /**
         * @param customData The bundle which contains the restriction data.
         * @throws IllegalArgumentException If no timeout is set or is not bigger than 0
         */
        RestrictionValues(final Bundle customData) {
            final String timeoutString = customData.getString("pgr_hours_since_guide_download");
            try {
                // Integer.valueOf limits the timeout to the int range, even though the field is a
                // long.
                mRestrictionTimeout = timeoutString == null ? 0 : Integer.valueOf(timeoutString);
            } catch (final NumberFormatException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("The restriction timeout is not set to a valid number: " + timeoutString, e);
            }
            // A null timeout becomes 0 and is rejected here, the same as an explicit 0 or a
            // negative value.
            if (mRestrictionTimeout <= 0) {
                throw new IllegalArgumentException("The time restriction since guide download must be greater than 0!");

            }

            // Some elapsed realtime values...
            mNewElapsedRealTime = SystemClock.elapsedRealtime();

            // If not yet set, initialize the elapsed time and elapsed real time.
            final String elapsedTimeString = customData.getString("pgr_elapsed_time_since_guide_download");
            final String elapsedRealTimeString = customData.getString("pgr_elapsed_real_time_since_guide_download");
            // A stored value that is not a number throws NumberFormatException here, unlike the
            // timeout, which wraps it.
            mElapsedTime = elapsedTimeString == null ? 0 : Long.valueOf(elapsedTimeString);
            // With no stored value, this defaults to now, so the time passed counts as 0 on the
            // first call.
            mCurrentElapsedRealTime = elapsedRealTimeString == null ? mNewElapsedRealTime : Long.valueOf(elapsedRealTimeString);
        }

        public long getRestrictionTimeout() {
            return mRestrictionTimeout;
        }

        public long getElapsedTime() {
            return mElapsedTime;
        }

        public long getCurrentElapsedRealTime() {
            return mCurrentElapsedRealTime;
        }

        public long getNewElapsedRealTime() {
            return mNewElapsedRealTime;
        }

        /**
         * @return The remaining time.
         */
        public long getRemainingTime() {
            // Time passed since the stored elapsed real time; unknown (0) after a reboot.
            final long passedTime = mCurrentElapsedRealTime <= mNewElapsedRealTime ? mNewElapsedRealTime - mCurrentElapsedRealTime : 0;
            // Result in milliseconds; it can be negative. Example: timeout "2" gives 7,200,000 ms,
            // minus 1,000,000 elapsed and 200,000 passed, leaving 6,000,000 ms.
            return TimeUnit.MILLISECONDS.convert(mRestrictionTimeout, RESTRICTION_TIME_UNIT) - mElapsedTime - passedTime;
        }
    }
}
