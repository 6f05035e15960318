/*
 * Singleton that chains Deeplinkers. initialize must run once, with a non-null context, before
 * handleDeeplink. It builds the list, adding the Branch implementation only when the
 * branch_deeplinking_enabled resource is true, and initializes each one. Every handleDeeplink call
 * gets its own Scheduler, which tries the Deeplinkers in list order. A null result from one moves
 * on to the next, and the first non-null intent goes to the caller's listener and ends the chain.
 */
package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton class for handling deeplinking.
 */
public class DeeplinkManager implements Deeplinker {
    private Context mApplicationContext;
    private List<Deeplinker> mDeeplinkers;

    public static DeeplinkManager get() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void initialize(Context context) {
        // Repeat calls are ignored, which keeps the first context and list.
        if (mApplicationContext != null) {
            TwLog.w(getClass(), "Duplicate call to initialize!");
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null!");
        }

        mApplicationContext = context;
        mDeeplinkers = new ArrayList<>();

        // When the flag is off the list stays empty, and Scheduler.start then returns without ever
        // calling the listener.
        if (mApplicationContext.getResources().getBoolean(R.bool.branch_deeplinking_enabled)) {
            mDeeplinkers.add(new BranchDeeplinker());
        }

        for (Deeplinker deeplinker : mDeeplinkers) {
            deeplinker.initialize(context);
        }
    }

    /**
     * Does not stop in case of failure, it will schedule deeplinking processing with all available processors until the
     * first succeeds.
     *
     * @param intent   The current intent.
     * @param activity An activity which can be used as the base context for launching another activity.
     * @param listener Deeplinking callback.
     */
    @Override
    public void handleDeeplink(Intent intent, AppCompatActivity activity, DeeplinkListener listener) {
        new Scheduler(mDeeplinkers).start(intent, activity, listener);
    }

    private static final class LazyHolder {
        /**
         * Created on the first get call; class initialization guarantees a single instance.
         */
        private static final DeeplinkManager INSTANCE = new DeeplinkManager();
    }

    private static class Scheduler implements DeeplinkListener {
        /**
         * mNext indexes the Deeplinker currently being tried, and mCount is fixed from the list
         * size at construction.
         */
        private boolean mStarted;
        private int mNext;
        private List<Deeplinker> mDeeplinkers;
        private int mCount;

        private Intent mIntent;
        private AppCompatActivity mActivity;
        private DeeplinkListener mListener;

        public Scheduler(List<Deeplinker> deeplinkers) {
            mDeeplinkers = deeplinkers;
            mCount = mDeeplinkers.size();
        }

        /**
         * This can arrive on RouteIntentAsync's worker thread, so the listener and the next
         * Deeplinker then run on that thread too.
         */
        @Override
        public void onProcessed(Intent transitionIntent) {
            if (transitionIntent != null) {
                if (mListener != null) {
                    mListener.onProcessed(transitionIntent);
                }

                // mNext has not moved yet, so this names the Deeplinker that succeeded.
                TwLog.i(this.getClass(), "Deeplinking handled by: " + mDeeplinkers.get(mNext).getClass()
                        .getSimpleName
                                ());
                return;
            }

            mNext++;

            // With two Deeplinkers, a null from index 1 makes mNext 2, which equals mCount, so the
            // listener receives null.
            if (mNext >= mCount) {
                // It's over, none of them could handle the intent.
                if (mListener != null) {
                    mListener.onProcessed(null);
                }

                TwLog.i(this.getClass(), "Ran out of Deeplinkers, none of them handled the intent.");
                return;
            }

            // At this point the chain stops without telling the listener.
            if (mActivity.getSupportFragmentManager().isDestroyed()) {
                // The activity is gone, so stop trying further deeplinkers.
                TwLog.e(this.getClass(), "Activity was destroyed, aborting deeplinking!");
                return;
            }

            tryNext();
        }

        private void tryNext() {
            Deeplinker next = mDeeplinkers.get(mNext);
            TwLog.i(getClass(), "Attempting deeplinking with: " + next.getClass().getSimpleName());
            next.handleDeeplink(mIntent, mActivity, this);
        }

        public void start(Intent intent, AppCompatActivity activity, DeeplinkListener listener) {
            // A Scheduler runs once, and a repeated start is rejected.
            if (mStarted) {
                TwLog.e(this.getClass(), "Handling already started once!");
                return;
            }
            if (mCount == 0) {
                TwLog.e(this.getClass(), "Can't schedule deeplink handling, no Deeplinkers available!");
                return;
            }

            mStarted = true;
            mIntent = intent;
            mActivity = activity;
            mListener = listener;

            mNext = 0;

            tryNext();
        }
    }
}
