package com.garsavex.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports app-level foreground and background transitions by counting activity callbacks. It
 * debounces them so that switching between activities does not fire spurious transitions.
 */
public final class ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * The delay after which a scheduled background/foreground state change is applied, unless
     * another state change is scheduled in the meantime.
     */
    private static final long STATE_CHANGE_VALIDITY_DELAY = 500L;


    /**
     * Callbacks run on the main thread, because they are invoked from runnables posted to the
     * main-looper handler.
     */
    public interface Listener {
        public void onTransitionedToForeground();

        public void onTransitionedToBackground();
    }


    private final class ChangeStateRunnable implements Runnable {

        private boolean mToForeground;


        private ChangeStateRunnable(boolean toForeground) {
            mToForeground = toForeground;
        }

        @Override
        public void run() {
            // The flag is updated before listeners are notified, so isInForeground already
            // reflects the new state inside the callbacks.
            mIsInForeground = mToForeground;

            if (mIsInForeground) {
                TwLog.i(ForegroundStateMonitor.class, "Transitioned to foreground.");

                // CopyOnWriteArrayList lets listeners add or remove themselves during this loop
                // without a ConcurrentModificationException.
                for (Listener listener: mListeners) {
                    listener.onTransitionedToForeground();
                }
            } else {
                TwLog.i(ForegroundStateMonitor.class, "Transitioned to background.");

                for (Listener listener : mListeners) {
                    listener.onTransitionedToBackground();
                }
            }
        }
    }


    private final List<ChangeStateRunnable> mChangeStateRunnables = new ArrayList<>();
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private volatile boolean mIsInForeground;
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped. Lifecycle callbacks arrive on
     * the main thread, so this field needs no synchronisation.
     */
    private int mSessionDepth;


    public ForegroundStateMonitor(Context context) {
        // When this object is created it attaches itself to the activity life cycle of the given
        // context and updates its internal state as the activity life cycle of its context changes.
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Not used.
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mSessionDepth++;

        if (mSessionDepth == 1) {
            // Schedule transition to foreground after delay since this may not be an actual transition.
            scheduleStateChange(true);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so an unmatched stop cannot drive the depth negative and block a later
        // foreground transition.
        mSessionDepth = mSessionDepth > 0 ? mSessionDepth - 1 : 0;

        if (mSessionDepth == 0) {
            // Schedule transition to background after delay since this may not be an actual
            // transition.
            scheduleStateChange(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public final void addListener(Listener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
            TwLog.i(getClass(), "Added listener: " + listener);
        }
    }

    /**
     * Cancels any pending change before posting the new one. A stop followed by a start within
     * 500 ms therefore leaves only the latest state pending, and the list never holds more than
     * one runnable afterwards.
     */
    private void scheduleStateChange(boolean toForeground) {
        for (ChangeStateRunnable runnable : mChangeStateRunnables) {
            mHandler.removeCallbacks(runnable);
        }
        mChangeStateRunnables.clear();

        // Schedule the change to new state, defined by toForeground.
        ChangeStateRunnable changeStateRunnable = new ChangeStateRunnable(toForeground);
        mChangeStateRunnables.add(changeStateRunnable);
        mHandler.postDelayed(changeStateRunnable, STATE_CHANGE_VALIDITY_DELAY);
    }

    public final boolean isInForeground() {
        return mIsInForeground;
    }

    public final void removeListener(Listener listener) {
        if (mListeners.remove(listener)) {
            TwLog.i(getClass(), "Removed listener: " + listener);
        }
    }
}
