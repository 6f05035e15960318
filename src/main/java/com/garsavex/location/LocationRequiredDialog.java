package com.garsavex.location;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.helpers.ViewHelper;

/**
 * Class LocationRequiredDialog - offers functionality to check whether Location Services are enabled
 * and a valid user position can be determined. See checkLocationAvailability for further information.
 */
public class LocationRequiredDialog {

    private LocationManager mLocationManager;

    private Runnable mOnCancelRunnable;

    private boolean mShowing;

    private FragmentActivity mActivity;


    public LocationRequiredDialog(LocationManager locationManager, FragmentActivity activity,
                                  Runnable onCancelRunnable) {
        this.mLocationManager = locationManager;
        this.mOnCancelRunnable = onCancelRunnable;
        this.mActivity = activity;
    }


    /**
     * This method checks if location services are currently enabled on the device.
     * If location services are not enabled/available, it opens the corresponding location settings
     * menu (depending on "askForLocationServices" parameter).
     * If a valid user location can be determined instantly, true will be returned. Note that it
     * is possible that the described method will only check a GPS provider location. This
     * depends on the "waitForGpsLocation" parameter.
     * If a valid user location cannot be retrieved instantly, the result parameter is false and
     * the user has to retry the method call again.
     * If possible, the method will immediately display a WaitForLocation-dialog waiting for a
     * valid user position and - if a valid position has been successfully retrieved - execute
     * the "locationAvailableRunner".
     *
     * @param askForLocationServices specifies whether a dialog is opened asking the user for
     *                               activating the location settings. Normally true,
     *                               only set to false if we know that user has already
     *                               manually enabled location settings and that we are able
     *                               to retrieve a valid location.
     * @param waitForGpsLocation     specifies whether this method checks for location service
     *                               availability specific to the gps provider, not the
     *                               network provider.
     * @param locationAvailableRunner the method to execute if location services are available
     * @return true if location is enabled and a valid position could be retrieved, false otherwise
     */
    public boolean checkLocationAvailability(boolean askForLocationServices,
                                             boolean waitForGpsLocation,
                                             Runnable locationAvailableRunner) {
        Location location = mLocationManager.getLastKnownLocation();
        // With waitForGpsLocation, a non-GPS fix counts as no fix.
        if (location == null || (waitForGpsLocation && !mLocationManager.isGpsLocation(location))) {
            boolean gpsAvailable = waitForGpsLocation
                    && mLocationManager.isGpsProviderEnabled();
            // Only one of the two checks applies, chosen by waitForGpsLocation.
            boolean locationAvailable = !waitForGpsLocation
                    && mLocationManager.areLocationServicesEnabled();
            boolean locServicesOk = gpsAvailable || locationAvailable;
            if (!locServicesOk && askForLocationServices) {
                askForLocationServices(R.string.common_location_not_available);
            } else if (locServicesOk) {
                waitForLocation(locationAvailableRunner, waitForGpsLocation);
            }
            // False is returned even when waiting started; the runner is then invoked later from
            // the location callback.
            return false;
        }
        return true;
    }

    /**
     * Opens up a dialog asking the user to activate the location service if it's turned off.
     * The passed textResource specifies the dialog text.
     *
     * @param textResource the ressource id of the text to display
     */
    private void askForLocationServices(int textResource) {

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cleared before acting so that returning from settings lets the dialog be shown
                // again.
                mShowing = false;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mActivity.startActivity(gpsOptionsIntent);
                } else {
                    onCancel();
                }
            }
        };

        mShowing = true;
        DialogManager.newInstance(mActivity.getSupportFragmentManager(), mActivity)
                    .showQuestion(
                            mActivity.getString(R.string.dialog_info_title),
                            mActivity.getString(textResource),
                            mActivity.getString(R.string.common_location_gps_settings),
                            mActivity.getString(R.string.CANCEL))
                    .setOnClickListener(buttonListener);
    }


    /**
     * Method for displaying a "waiting for location" dialog that waits for
     * a valid user location.
     * If it is possible to get a valid location, the "locationAvailableRunner" is executed.
     *
     * @param locationAvailableRunner the method to run on location retrieval
     * @param waitForGpsLocation      specifies whether to wait for GPS provider or network provider
     */
    public void waitForLocation(Runnable locationAvailableRunner, boolean waitForGpsLocation) {
        // no location available, wait for location
        Location location = mLocationManager.getLastKnownLocation();
        // A usable location appearing meanwhile ends silently without running the runner; the
        // caller's earlier check is expected to handle it.
        if (location != null && (!waitForGpsLocation || mLocationManager.isGpsLocation(location))) {
            return;
        }

        WaitForLocationCancelButtonListener listener =
                new WaitForLocationCancelButtonListener(
                        locationAvailableRunner, waitForGpsLocation);
        // block GUI until we have a position
        String progressText = mActivity.getString(R.string.common_waiting_for_location);
        ProgressDialog progress = ViewHelper.createCancelableProgress(progressText,
                listener, mActivity);
        listener.setDialog(progress);
        // Back-press cannot dismiss it; only the cancel button or a valid location closes it and
        // removes the listener.
        progress.setCancelable(false);
        // If permission is missing the listener is not added, and the dialog then only closes
        // through cancel.
        mLocationManager.addListener(listener);
        mShowing = true;
        progress.show();
    }

    private void onCancel() {
        if (mOnCancelRunnable != null) {
            mOnCancelRunnable.run();
        }
    }


    /**
     * Check whether a LocationRequiredDialog is currently shown.
     *
     * @return true if a LocationRequiredDialog is shown, false otherwise
     */
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Class WaitForLocationCancelButtonListener is needed for removing the
     * WaitForLocationDialog right after a valid location has been retrieved
     * as well as for aborting the WaitForLocationDialog/the waiting for a location
     * on button click.
     */
    private class WaitForLocationCancelButtonListener
            implements DialogInterface.OnClickListener, BestAvailableLocationListener {

        private Dialog mDialog;

        private Runnable mLocationAvailableRunner;

        private boolean mWaitForGps;


        public WaitForLocationCancelButtonListener(Runnable locationAvailableRunner,
                                                   boolean waitForGps) {
            mLocationAvailableRunner = locationAvailableRunner;
            mWaitForGps = waitForGps;
        }


        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            mLocationManager.removeListener(this);
            mShowing = false;
        }


        @Override
        public void onLocationChanged(Location location) {
            // The location from the manager may be a network fix; with GPS required, those are
            // ignored and waiting continues.
            if (location != null && (!mWaitForGps
                    || android.location.LocationManager.GPS_PROVIDER.equals(location.getProvider()))) {
                // Removed before running the runner so a second update cannot run it twice.
                mLocationManager.removeListener(this);
                mDialog.dismiss();
                mShowing = false;
                if (mLocationAvailableRunner != null) {
                    mLocationAvailableRunner.run();
                }
            }
        }


        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

    }

}
