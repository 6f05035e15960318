/*
 * Picks the welcome guide by running guide selectors in a fixed priority order and keeps the best
 * result seen so far. Each strategy from a resource list is posted to the main looper, one delay
 * increment later than the one before it. Each posted runnable either skips itself or starts an
 * async selector and records that selector's Future. Results come back through
 * onWelcomeGuideSelected, which keeps a result only if its strategy ranks at least as high as the
 * current one in mApplicableStrategies. Only the current strategy and guide are serialized into
 * the saved-state bundle; everything else is rebuilt by initializeTransientData after creation or
 * restore.
 */
package com.garsavex.activities.welcome;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Handles all welcome guide selections and provides a cached result for the one with the highest priority.
 */
public class WelcomeGuideSelectionHelper implements Serializable {

    private static final String LOG_TAG = "WELCOME_GUIDE_SELECTION";

    private static final String STATE_WELCOME_GUIDE_SELECTION_HELPER = "STATE_WELCOME_GUIDE_SELECTION_HELPER";

    private static final long serialVersionUID = -3481303776629973521L;

    /**
     * Transient fields are not written to the bundle and must be rebuilt through
     * initializeTransientData before any other method is used.
     */
    private transient Context mApplicationContext;
    private transient Language mLanguage;

    private transient List<WelcomeGuideSelectionStrategy> mStartSelectionStrategies;
    private transient List<WelcomeGuideSelectionStrategy> mPostStartSelectionStrategies;
    private transient List<WelcomeGuideSelectionRunnable> mQueuedSelectionRunnables;

    private transient volatile Handler mSelectionFutureHandler;
    private transient volatile List<WelcomeGuideSelectionStrategy> mApplicableStrategies;
    private transient LinkedHashMap<WelcomeGuideSelectionStrategy, Future<Void>> mStrategyFutureMap;
    private transient long mWelcomeGuideFallbackDelayIncrement;

    private transient boolean mRestoredFromConfigChange;

    /**
     * These two non-transient fields are the only state carried across a save and restore; they
     * are volatile because the handler runnables read them outside the synchronized methods.
     */
    private volatile WelcomeGuideSelectionStrategy mCurrentStrategy;
    private volatile Guide mCurrentGuide;

    private WelcomeGuideSelectionHelper() {}

    private void initializeTransientData(Context applicationContext, Language language, boolean restoredFromConfigChange) {
        // Holding the application context rather than the caller's context keeps the helper from
        // referencing an activity after a configuration change.
        mApplicationContext = applicationContext.getApplicationContext();
        mLanguage = language;
        setRestoredFromConfigChange(restoredFromConfigChange);

        mSelectionFutureHandler = new Handler(Looper.getMainLooper());
        mStrategyFutureMap = new LinkedHashMap<>();
        mQueuedSelectionRunnables = new ArrayList<>();

        mWelcomeGuideFallbackDelayIncrement = mApplicationContext.getResources().getInteger(R.integer.welcome_guide_fallback_delay_increment);

        mStartSelectionStrategies = loadSelectionStrategies(R.array.welcome_guide_selection_strategies_start);
        mPostStartSelectionStrategies = loadSelectionStrategies(R.array.welcome_guide_selection_strategies_post_start);
        // When no post-start strategies are configured, later rescheduling reuses the same list
        // instance as the start strategies.
        if (mPostStartSelectionStrategies.isEmpty()) {
            mPostStartSelectionStrategies = mStartSelectionStrategies;
        }
    }

    /**
     * Returns a new instance of {@link com.garsavex.activities.welcome.WelcomeGuideSelectionHelper} and initializes its transient data.
     *
     * @param applicationContext The application's context.
     * @param savedInstanceState An optional bundle from which to restore data.
     *
     * @return An initialized instance of {@link com.garsavex.activities.welcome.WelcomeGuideSelectionHelper}.
     */
    public static WelcomeGuideSelectionHelper getInstanceForState(Context applicationContext, Language language, Bundle savedInstanceState) {
        WelcomeGuideSelectionHelper welcomeGuideSelectorHelper = null;
        if (savedInstanceState != null) {
            welcomeGuideSelectorHelper = (WelcomeGuideSelectionHelper) savedInstanceState.getSerializable(STATE_WELCOME_GUIDE_SELECTION_HELPER);
        }

        if (welcomeGuideSelectorHelper == null) {
            welcomeGuideSelectorHelper = new WelcomeGuideSelectionHelper();
        }

        // The restored flag is true whenever a bundle exists, even if it held no saved helper, so
        // the next visibility change will not reschedule.
        welcomeGuideSelectorHelper.initializeTransientData(applicationContext, language, savedInstanceState != null);

        return welcomeGuideSelectorHelper;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The instance is not Cloneable, so super.clone() already throws; either way, cloning
        // always fails with CloneNotSupportedException.
        super.clone();

        throw new CloneNotSupportedException();
    }

    private List<WelcomeGuideSelectionStrategy> loadSelectionStrategies(final int selectionOrderResource) {
        final ArrayList<WelcomeGuideSelectionStrategy> selectionStrategies = new ArrayList<>();
        final String[] selectionOrderStrings = getApplicationContext().getResources().getStringArray(selectionOrderResource);

        final LocationManager locationManager = LocationManager.getInstance();
        for (final String selectionOrderString : selectionOrderStrings) {
            // valueOf throws IllegalArgumentException if a resource entry does not exactly match
            // an enum constant name.
            final WelcomeGuideSelectionStrategy selectionStrategy = WelcomeGuideSelectionStrategy.valueOf(selectionOrderString);

            // check if any location-based strategies are in the list, but location services are disabled
            if (selectionStrategy != WelcomeGuideSelectionStrategy.NEAREST || locationManager.hasLocationPermission() && locationManager.areLocationServicesEnabled()) {
                selectionStrategies.add(selectionStrategy);
            }
        }

        // Only the start list must be non-empty; an empty post-start list is allowed because
        // initializeTransientData then falls back to the start list.
        if (selectionOrderResource == R.array.welcome_guide_selection_strategies_start && selectionStrategies.isEmpty()) {
            throw new IllegalStateException("You must specify at least one WelcomeGuideSelectionStrategy in the resource string array called"
                    + "welcome_guide_selection_strategies_start!");
        }

        return selectionStrategies;
    }

    public void startSelectionProcess() {
        TwLog.i(getClass(), "OnCreateView with:\n"
                + "Start selection strategies = " + mStartSelectionStrategies.toString() + "\nPost start selection strategies = " + mPostStartSelectionStrategies.toString()
                + "\nCurrent guide = " + (mCurrentGuide != null ? mCurrentGuide.getTitle() : null) + "\nCurrent selection strategy = " + mCurrentStrategy);

        // A guide restored from saved state suppresses the initial scheduling.
        if (mCurrentGuide == null) {
            scheduleWelcomeGuideSelections(mStartSelectionStrategies);
        }
    }

    private void scheduleWelcomeGuideSelections(List<WelcomeGuideSelectionStrategy> startSelectionStrategies) {
        // Any earlier round is cancelled first, so only one set of runnables and futures is active
        // at a time.
        cancelAllWelcomeGuideSelections();

        // Swapping the applicable list also changes how comparePriority ranks results that arrive
        // later, including ones from a round that was just cancelled.
        setApplicableStrategies(startSelectionStrategies);

        TwLog.i(getClass(), "Beginning scheduling for:\nApplicable strategies = " + mApplicableStrategies.toString() + "\nCurrent strategy = " + mCurrentStrategy);

        final int size = startSelectionStrategies.size();
        final List<WelcomeGuideSelectionRunnable> runnables = new ArrayList<>(size);

        setStrategyFutureMap(new LinkedHashMap<WelcomeGuideSelectionStrategy, Future<Void>>(size));

        for (int i = 0; i < size; i++) {
            final WelcomeGuideSelectionStrategy strategy = startSelectionStrategies.get(i);

            // nothing to schedule if the top strategy is already current and needs no refresh
            if (mCurrentStrategy == strategy && i == 0 && !mCurrentStrategy.shouldRefresh()) {
                break;
            }

            TwLog.i(getClass(), "Scheduling selection for:\nStrategy = " + strategy + "\nDelay = " + i * mWelcomeGuideFallbackDelayIncrement + " milliseconds");

            // schedule each strategy with an increasing delay
            final WelcomeGuideSelectionRunnable runnable = new WelcomeGuideSelectionRunnable(strategy);
            runnables.add(runnable);
            // The delay grows linearly with the index; with an increment of d, the third strategy
            // (i = 2) starts after 2d, so higher-priority selectors get a head start before the
            // fallbacks run.
            mSelectionFutureHandler.postDelayed(runnable, i * mWelcomeGuideFallbackDelayIncrement);
        }

        TwLog.i(LOG_TAG, "No selections scheduled.");

        // The runnables are kept so that cancelAllWelcomeGuideSelections can remove them from the
        // handler before they fire.
        setQueuedSelectionRunnables(runnables);
    }

    private synchronized void cancelAllWelcomeGuideSelections() {
        final Set<WelcomeGuideSelectionStrategy> strategySet = mStrategyFutureMap != null ? mStrategyFutureMap.keySet() : Collections.<WelcomeGuideSelectionStrategy> emptySet();
        for (final WelcomeGuideSelectionStrategy strategy : strategySet) {
            // cancel(true) may interrupt a running selection; it returns false for futures that
            // have already completed, and those are not logged.
            if (mStrategyFutureMap.get(strategy).cancel(true)) {
                TwLog.i(getClass(), "Cancelling selection for strategy: " + strategy);
            }
        }

        // clear strategy future map
        setStrategyFutureMap(null);

        // cancel all queued selection runnables
        if (mQueuedSelectionRunnables != null && !mQueuedSelectionRunnables.isEmpty()) {
            TwLog.i(getClass(), "Unscheduling all pending selections.");

            for (final Runnable queuedSelectionRunnable : mQueuedSelectionRunnables) {
                // Removing the callbacks only stops runnables that have not started yet; a
                // runnable that has already run is covered by the future cancellation above.
                mSelectionFutureHandler.removeCallbacks(queuedSelectionRunnable);
            }

            setQueuedSelectionRunnables(null);
        }
    }

    /**
     * A lower index means a higher priority, and a strategy that is missing from the list
     * (including a null current strategy) ranks last as Integer.MAX_VALUE. For example, with
     * [NEAREST, LAST_OPENED], comparing NEAREST with LAST_OPENED gives 0 - 1 = -1. Indices are
     * never negative, so the subtraction cannot overflow.
     */
    private int comparePriority(final WelcomeGuideSelectionStrategy lhs, final WelcomeGuideSelectionStrategy rhs) {
        int lhsPriority = mApplicableStrategies.indexOf(lhs);
        lhsPriority = lhsPriority != -1 ? lhsPriority : Integer.MAX_VALUE;

        int rhsPriority = mApplicableStrategies.indexOf(rhs);
        rhsPriority = rhsPriority != -1 ? rhsPriority : Integer.MAX_VALUE;

        return lhsPriority - rhsPriority;
    }

    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable(WelcomeGuideSelectionHelper.STATE_WELCOME_GUIDE_SELECTION_HELPER, this);
    }

    public void cancelSelectionProcess() {
        cancelAllWelcomeGuideSelections();
    }

    /**
     * Returns true only when the stored guide actually changes; a result that only updates the
     * strategy returns false.
     */
    public synchronized boolean onWelcomeGuideSelected(WelcomeGuideSelectedEvent welcomeGuideSelectedEvent) {
        boolean guideChanged = false;

        final WelcomeGuideSelectionStrategy selectionStrategy = welcomeGuideSelectedEvent.getStrategy();
        final Guide selectedGuide = welcomeGuideSelectedEvent.getGuide();

        // The selection has completed, so its future no longer needs to be cancelled.
        mStrategyFutureMap.remove(selectionStrategy);

        TwLog.i(getClass(), "Received selection:\nStrategy = " + selectionStrategy + "\nGuide = " + selectedGuide.getTitle());

        final int priorityComparison = comparePriority(selectionStrategy, mCurrentStrategy);
        // A result is dropped if its strategy ranks lower, or if it ranks the same and names the
        // same guide, checked by reference or by id. For example, if LAST_OPENED is current and a
        // NEAREST result arrives while NEAREST ranks higher, the comparison is negative and the
        // result is accepted.
        if (priorityComparison > 0 || priorityComparison == 0
                && (selectedGuide == mCurrentGuide || (mCurrentGuide != null && mCurrentGuide.getGuideId() == selectedGuide.getGuideId()))) {
            TwLog.i(getClass(), "Selection discarded, priority not higher than current:\nCurrent strategy = " + mCurrentStrategy + "\nCurrent guide = "
                    + mCurrentGuide.getTitle());

            return guideChanged;
        }

        // The strategy is adopted even when the guide is equal to the current one, so later
        // runnables and refresh checks compare against the newer strategy.
        setCurrentStrategy(selectionStrategy);

        if (mCurrentGuide == null || !mCurrentGuide.equals(selectedGuide)) {
            setCurrentGuide(selectedGuide);
            guideChanged = true;
        }

        return guideChanged;
    }

    public void setUserVisibleHint(final boolean isVisibleToUser) {
        if (isVisibleToUser) {
            // The first visibility after a restore only clears the flag, so selections are not
            // rescheduled for a configuration change; each later visibility reruns the post-start
            // strategies.
            if (mRestoredFromConfigChange) {
                setRestoredFromConfigChange(false);
            } else {
                TwLog.i(getClass(), "Scheduling selections after visibility change.");
                scheduleWelcomeGuideSelections(mPostStartSelectionStrategies);
            }
        }
    }

    protected final synchronized void setCurrentStrategy(WelcomeGuideSelectionStrategy currentStrategy) {
        mCurrentStrategy = currentStrategy;
        TwLog.i(getClass(), "Setting current strategy: " + currentStrategy);
    }

    public final WelcomeGuideSelectionStrategy getCurrentStrategy() {
        return mCurrentStrategy;
    }

    private synchronized void setCurrentGuide(Guide currentGuide) {
        mCurrentGuide = currentGuide;
        TwLog.i(getClass(), "Setting current guide: " + currentGuide.getTitle());
    }

    public final Guide getCurrentGuide() {
        return mCurrentGuide;
    }

    private synchronized void setApplicableStrategies(List<WelcomeGuideSelectionStrategy> applicableStrategies) {
        mApplicableStrategies = applicableStrategies;
    }

    public final List<WelcomeGuideSelectionStrategy> getApplicableStrategies() {
        // The returned list is a read-only view of the current applicable strategies.
        return Collections.unmodifiableList(mApplicableStrategies);
    }

    private synchronized void setStrategyFutureMap(Map<WelcomeGuideSelectionStrategy, Future<Void>> strategyFutureMap) {
        // A LinkedHashMap or null is stored as given; any other map is copied into a new
        // LinkedHashMap so that insertion order is kept.
        if (strategyFutureMap == null || strategyFutureMap instanceof LinkedHashMap) {
            mStrategyFutureMap = (LinkedHashMap<WelcomeGuideSelectionStrategy, Future<Void>>) strategyFutureMap;
        } else {
            mStrategyFutureMap = new LinkedHashMap<>(strategyFutureMap);
        }
    }

    public final Map<WelcomeGuideSelectionStrategy, Future<Void>> getStrategyFutureMap() {
        return Collections.unmodifiableMap(mStrategyFutureMap);
    }

    private synchronized void setQueuedSelectionRunnables(List<WelcomeGuideSelectionRunnable> queuedSelectionRunnables) {
        mQueuedSelectionRunnables = queuedSelectionRunnables;
    }

    public List<WelcomeGuideSelectionRunnable> getQueuedSelectionRunnables() {
        // Returns the live list, which the runnables remove themselves from as they run.
        return mQueuedSelectionRunnables;
    }

    private void setRestoredFromConfigChange(boolean restoredFromConfigChange) {
        mRestoredFromConfigChange = restoredFromConfigChange;
    }

    protected final Context getApplicationContext() {
        return mApplicationContext;
    }

    protected final Language getLanguage() {
        return mLanguage;
    }

    /**
     * Runs on the main looper at its scheduled delay and decides, at that moment, whether its
     * strategy is still worth starting.
     */
    private final class WelcomeGuideSelectionRunnable implements Runnable {

        private WelcomeGuideSelectionStrategy mStrategy;

        public WelcomeGuideSelectionRunnable(WelcomeGuideSelectionStrategy strategy) {
            mStrategy = strategy;
        }

        @Override
        public void run() {
            // Skips when a current strategy exists and either it is this same strategy and does
            // not refresh, or it ranks strictly higher than this one; with no current strategy,
            // the selection always starts.
            if (mCurrentStrategy != null && (mCurrentStrategy == mStrategy && !mStrategy.shouldRefresh() || comparePriority(mCurrentStrategy, mStrategy) < 0)) {
                TwLog.i(getClass(), "Unscheduling selection for strategy: " + mStrategy);
            } else {
                TwLog.i(getClass(), "Starting selection for strategy: " + mStrategy);

                // The Future is recorded so that a later cancel round can interrupt this
                // selection.
                mStrategyFutureMap.put(mStrategy, mStrategy.newSelector().selectGuideAsync(getApplicationContext(), getLanguage()));
            }

            if (mQueuedSelectionRunnables != null) {
                // Dropping itself from the queue keeps the queue down to the runnables that are
                // still pending.
                mQueuedSelectionRunnables.remove(this);
            }
        }
    }
}
