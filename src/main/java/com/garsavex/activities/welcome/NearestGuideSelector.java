/*
 * Picks the premium guide closest to the user and posts it as a WelcomeGuideSelectedEvent tagged
 * NEAREST. When LocationManager already has a last known location, selectGuideAsync starts the
 * background search at once. Otherwise it registers this object as a listener, and
 * onLocationChanged later unregisters it, stores the fix and starts the search. The returned
 * future keeps no state of its own and reads the shared volatile fields, so it also follows a task
 * that starts after it was returned.
 */
package com.garsavex.activities.welcome;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Implementation of {@link WelcomeGuideSelector} that attempts to select the guide nearest to the
 * user's current location.
 */
public class NearestGuideSelector implements WelcomeGuideSelector, BestAvailableLocationListener {

    /**
     * Set on each selectGuideAsync call and read by the background task to choose which cached
     * guide list to scan.
     */
    private Language mLanguage;

    private volatile NearestGuideSelectionFuture mSelectionFuture;
    private volatile NearestGuideSelectionTask mSelectionTask;
    /**
     * True only while this instance is registered with LocationManager and waiting for a fix. The
     * future uses this flag, together with a null task, to tell waiting apart from cancelled.
     */
    private volatile boolean mIsListeningForLocation;
    private volatile Location mCurrentLocation;

    @Override
    public Future<Void> selectGuideAsync(Context context, Language language) {
        // An earlier selection that has finished or been cancelled may be replaced, but a pending
        // one may not.
        if (mSelectionFuture != null && !mSelectionFuture.isDone()) {
            throw new IllegalStateException("Selection already in progress!");
        }

        // Grab the selector input parameters and get the last known location
        mLanguage = language;
        final LocationManager locationManager = LocationManager.getInstance();
        mCurrentLocation = locationManager.getLastKnownLocation();

        if (mCurrentLocation != null) {
            // A previous location is available, so launch the selection right away
            setListeningForLocation(false);
            mSelectionTask = new NearestGuideSelectionTask();
            mSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Start listening for a location
            mSelectionTask = null;
            locationManager.addListener(this);
            setListeningForLocation(true);
        }

        mSelectionFuture = new NearestGuideSelectionFuture();
        return mSelectionFuture;
    }

    /**
     * The listener is removed first so that later fixes cannot start a second task. The location
     * is stored before the task starts because the task reads it.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Don't listen for further location changes
        LocationManager.getInstance().removeListener(this);
        // Cache the new location
        setCurrentLocation(location);
        // Stop listening for the location and immediately launch the selection task
        setListeningForLocation(false);
        mSelectionTask = new NearestGuideSelectionTask();
        mSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private synchronized void setListeningForLocation(boolean isListeningForLocation) {
        mIsListeningForLocation = isListeningForLocation;
    }

    private synchronized void setCurrentLocation(Location location) {
        mCurrentLocation = location;
    }

    private final class NearestGuideSelectionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            final List<? extends Guide> listedGuides = GuideManager.getInstance()
                    .getCachedServerListedGuides(mLanguage);
            // Location.distanceBetween writes the distance in meters into element 0 of this array,
            // which is reused for every guide.
            final float[] distanceResults = new float[1];
            // Starts far above any distance on Earth, so the first premium guide always becomes
            // the candidate. For example, with premium guides at 1200 m and then 800 m, the second
            // one wins.
            float distance, minDistance = Integer.MAX_VALUE;
            Guide nearestGuide = null;
            for (Guide guide : listedGuides) {
                // Honor cancellation
                if (isCancelled()) {
                    break;
                }
                // Choose the premium guide with the minimum distance
                if (guide.getProductType() == GuideProductType.PREMIUM) {
                    Location.distanceBetween(guide.getLatitude(), guide.getLongitude(), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), distanceResults);
                    distance = distanceResults[0];
                    if (distance < minDistance) {
                        minDistance = distance;
                        nearestGuide = guide;
                    }
                }
            }
            // Broadcast the result
            if (!isCancelled()) {
                // The event is posted even when no premium guide was found, in which case it
                // carries a null guide.
                EventBus.getDefault().post(new WelcomeGuideSelectedEvent(nearestGuide, WelcomeGuideSelectionStrategy.NEAREST));
            }
            return null;
        }
    }

    private class NearestGuideSelectionFuture implements Future<Void> {

        /**
         * While waiting for a location there is no task, so cancelling unregisters the listener
         * and clears the flag, which makes isDone and isCancelled both return true. Once a task
         * exists, the call is passed on to that task.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean result = false;
            if (!isDone()) {
                if (mIsListeningForLocation) {
                    LocationManager.getInstance().removeListener(NearestGuideSelector.this);
                    setListeningForLocation(false);
                    result = true;
                } else {
                    result = mSelectionTask.cancel(mayInterruptIfRunning);
                }
            }
            return result;
        }

        @Override
        public boolean isCancelled() {
            // Without a task, listening stopped only through a cancel made before any location arrived.
            return (mSelectionTask != null && mSelectionTask.isCancelled()) || (mSelectionTask == null && !mIsListeningForLocation);
        }

        @Override
        public boolean isDone() {
            // A cancelled task counts as done even if its background work is still running.
            return (mSelectionTask != null && (mSelectionTask.getStatus() == AsyncTask.Status.FINISHED || mSelectionTask.isCancelled())) ||
                    (mSelectionTask == null && !mIsListeningForLocation);
        }

        /**
         * The chosen guide reaches callers only through the posted event, so get carries no value
         * and returns null at once.
         */
        @Override
        public Void get() throws InterruptedException, ExecutionException {
            return null;
        }

        @Override
        public Void get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return null;
        }

    }

}
