package com.garsavex.services;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsavex.helpers.TwLog;

/**
 * Helper class for services, which handles in binding the service to an activity.
 * It removes the redundance and the code duplication inside of the activities.
 */
public class ServiceBindHelper<ServiceClass extends Service, LocalBinder extends IBinder> {

    /**
     * True if the service is bound.
     */
    private boolean isServiceBound = false;

    /**
     * Set only while connected; cleared on unbind and on disconnect.
     */
    private LocalBinder localBinder = null;

    /**
     * The Activity to which the service is bound.
     */
    private Activity boundActivity = null;

    /**
     * The class object of the bounded service.
     */
    private Class<ServiceClass> serviceClass = null;

    /**
     * The callback used as method for the callback events.
     */
    private ServiceConnectedCallback<LocalBinder> callback = null;

    /**
     * Interface which defines the events fired when the service
     * connects and disconnects.
     */
    public interface ServiceConnectedCallback<LocalBinder> {
        /**
         * Called after the connection with a service has been established.
         */
        void onConnected(LocalBinder service);

        /**
         * Called when the connection with the service has been lost.
         */
        void onDisconnect(LocalBinder service);
    }

    /**
     * Creates a new Object which handles in binding the service to the activity.
     *
     * @param serviceClass
     * @param boundActivity
     * @param callback
     */
    public ServiceBindHelper(Class<ServiceClass> serviceClass, Activity boundActivity, ServiceConnectedCallback<LocalBinder> callback) {
        this.serviceClass = serviceClass;
        this.boundActivity = boundActivity;
        this.callback = callback;
    }

    /**
     * Establishes a connection with the service.
     */
    public void doBindService() {
        if (!this.isServiceBound) {
            // Starting the service as well as binding it keeps it running after unbinding until it
            // stops itself.
            Intent mediaServiceIntent = new Intent(this.boundActivity, this.serviceClass);
            this.boundActivity.getApplicationContext().startService(mediaServiceIntent);
            // Uses the application context, so the binding is not tied to the activity's own
            // context.
            this.boundActivity.getApplicationContext().bindService(mediaServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Marked bound right after the request, before onServiceConnected runs, so repeated
            // calls do not bind twice.
            this.isServiceBound = true;
        }
    }

    /**
     * Disconnects the connection with a service.
     */
    public void doUnbindService() {
        if (this.isServiceBound) {
            try {
                // unbindService throws if the connection is no longer registered. The failure is
                // logged so the state below is still reset.
                this.boundActivity.getApplicationContext().unbindService(serviceConnection);
            } catch (Exception e) {
                TwLog.e(getClass(), "Unbinding service failed: ", e);
            }
            this.isServiceBound = false;
            this.localBinder = null;
        }
    }

    public boolean isServiceBound() {
        return this.isServiceBound;
    }

    /**
     * ServiceConnection for the service, to connect and disconnect the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The cast is unchecked. A binder of another type fails only where LocalBinder is used.
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been established; the binder is cast
            // back to the local binder class.
            localBinder = (LocalBinder) service;
            if (callback != null) {
                callback.onConnected(localBinder);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly lost.
            localBinder = null;
            // Clearing the flag lets the next doBindService bind again.
            isServiceBound = false;
            if (callback != null) {
                // localBinder is already null at this point, so the callback receives null.
                callback.onDisconnect(localBinder);
            }
        }
    };

}
