/*
 * Wraps one location-details request. The constructor fixes the context, network manager, location
 * id, tag and flags. startFetch builds a LocationDetailsRequest for the given language, runs it
 * asynchronously and keeps its future; when the request finishes, the stored listener receives the
 * response's details. cancelLoading cancels a pending future and drops the listener, so a later
 * finish delivers nothing. isRequestRunning reports whether the held future is still pending.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.support.annotation.NonNull;

import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.LocationDetailsRequest;
import com.garsavex.network.api.LocationDetailsResponse;

import java.util.Set;
import java.util.concurrent.Future;

public class LocationDetailsLoadingHelper {

    public interface OnLocationDetailsLoadedListener {
        void onLoaded(@NonNull LocationDetails loadedLocationDetails);
    }


    public static final String PLACEHOLDER_URL_TOUR_SOURCE = "TWTOURSOURCE";

    private NetworkManager mNetworkManager;
    private OnLocationDetailsLoadedListener mListener;
    private Context mContext;
    private int mLocationId;
    private String mTag;
    private Set<LocationDetailsRequest.Flag> mFlags;
    private Future<?> mRequestFuture;


    public LocationDetailsLoadingHelper(Context context,
                                        NetworkManager networkManager,
                                        int locationId,
                                        String tag,
                                        Set<LocationDetailsRequest.Flag> flags) {
        mContext = context;
        mNetworkManager = networkManager;
        mLocationId = locationId;
        mTag = tag;
        mFlags = flags;
    }


    public void startFetch(OnLocationDetailsLoadedListener listener, Language appLanguage) {
        // With no active connection, this returns at once without storing the listener or starting
        // a request, so this listener is never called.
        if (!mNetworkManager.isActiveNetworkConnected()) {
            return;
        }

        // The listener is held in a field, so cancelLoading can clear it and stop delivery.
        mListener = listener;

        LocationDetailsRequest detailsRequest = new LocationDetailsRequest(mContext,
                appLanguage,
                mLocationId,
                mTag,
                mFlags);

        mRequestFuture = mNetworkManager.executeAsyncWithFuture(detailsRequest,
                new ConnectionListener<LocationDetailsResponse>() {
                    // Start, cancel and error are ignored, so a failed request leaves the listener
                    // uncalled.
                    @Override
                    public void onStart(Request<LocationDetailsResponse> request) {
                    }

                    @Override
                    public void onCancel(Request<LocationDetailsResponse> request) {
                    }

                    @Override
                    public void onError(Request<LocationDetailsResponse> request, Exception exception) {
                    }

                    @Override
                    public void onFinish(Request<LocationDetailsResponse> request,
                                         LocationDetailsResponse response) {
                        TwLog.d(LocationDetailsLoadingHelper.class, "Location details fetched.");

                        if (mListener != null) {
                            mListener.onLoaded(response.getLocationDetails());
                        }
                    }
                });
    }

    public void cancelLoading() {
        if (isRequestRunning()) {
            mRequestFuture.cancel(true);
        }

        // Both fields are cleared even when the request already finished, so isRequestRunning then
        // reads false and a late onFinish finds no listener.
        mRequestFuture = null;
        mListener = null;
    }

    public boolean isRequestRunning() {
        // This is false before any fetch, after cancelLoading, and once the future completes or is
        // cancelled.
        return mRequestFuture != null && !mRequestFuture.isCancelled() && !mRequestFuture.isDone();
    }
}
