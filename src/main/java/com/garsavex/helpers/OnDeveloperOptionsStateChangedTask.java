package com.garsavex.helpers;

import android.os.AsyncTask;

import com.garsavex.DataController;
import com.garsavex.api.ApiManager;
import com.garsavex.network.NetworkManager;

import de.greenrobot.event.EventBus;

/**
 * This is the task that actually performs all the required changes to the app as a whole when switching the developer
 * options on and off.
 *
 */
public final class OnDeveloperOptionsStateChangedTask extends AsyncTask<Void, Void, Void> {

    /**
     * Posted once the logging, network and API changes are in effect, so subscribers react to the
     * new state.
     */
    public static class DeveloperOptionsStateChangedEvent {

        public final boolean enabled;


        public DeveloperOptionsStateChangedEvent(boolean enabled) {
            this.enabled = enabled;
        }
    }


    @Override
    protected Void doInBackground(Void... params) {
        // We will do all of this on a background thread to avoid locking up the UI.
        boolean devOptionsEnabled = DataController
                .getInstance()
                .getUserSharedPreferences()
                .areDeveloperOptionsEnabled();

        // Logging is toggled first, so the resets that follow are logged according to the new
        // setting.
        TwLog.setLoggingEnabled(devOptionsEnabled);

        // Reset the request handler of the networking.
        NetworkManager.getInstance().resetRequestHandler();

        ApiManager api = ApiManager.getInstance();

        // Toggle API network debugging, and reset the API request server when disabling.
        if (devOptionsEnabled) {
            api.setApiNetworkDebuggingEnabled(true);
        } else {
            api.setApiNetworkDebuggingEnabled(false);
            // The server is reset only when disabling, so a custom server chosen in developer
            // options cannot outlive them.
            api.resetApiRequestServerToDefault();
        }

        // Issue an event to signal that the developer options have changed meaning different
        // approaches might need to be taken from here on depending on what is the current state
        // of the developer options.
        EventBus.getDefault().post(new DeveloperOptionsStateChangedEvent(devOptionsEnabled));

        return null;
    }
}
