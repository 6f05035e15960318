/*
 * Base for map tasks that need the map provider ready before work starts. performTaskWork starts
 * initialization if needed and blocks the worker thread on a monitor until the provider reports
 * ready, then calls performMapOperation. onMapProviderInitialized wakes the waiting threads.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.helpers.TwLog;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;

public abstract class AbstractMapTask extends AbstractGuideTask implements
        MapProvider.MapProviderInitializationListener {

    /**
     * Static, so every map task waits on and notifies the same monitor.
     */
    protected static final Object mMonitor = new Object();

    protected AbstractMapTask(Guide guide, Context context) {
        super(guide, context);
    }

    @Override
    protected void performTaskWork() {
        TwLog.d(getClass(), "Starting AbstractMapTask, currentThread: " + Thread.currentThread());
        MapProvider mapProvider = MapProviderFactory.getMapProvider(mContext);
        if (!mapProvider.isInitialized()){
            mapProvider.initialize(this);
            TwLog.d(getClass(), "initialize mapProvider called, currentThread: " + Thread.currentThread());
            synchronized (mMonitor) {
                try {
                    // Waits until the provider reports initialization, even if the callback
                    // already fired before this point.
                    while (!mapProvider.isInitialized()) {
                        mMonitor.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt, such as one from cancelling the running future with
                    // interruption, ends the task without running the map operation.
                    return;
                }
                finally {
                    // Wakes the other map tasks waiting on the shared monitor as this one leaves.
                    mMonitor.notifyAll();
                }
            }
        }
        TwLog.d(getClass(), "initialize success proceed with download, currentThread: " + Thread.currentThread());
        performMapOperation();
    }

    @Override
    public void onMapProviderInitialized() {
        TwLog.d(getClass(), "onMapProviderInitialized, currentThread: " + Thread.currentThread());
        synchronized (mMonitor) {
            mMonitor.notifyAll();
        }
    }

    abstract void performMapOperation();
}
