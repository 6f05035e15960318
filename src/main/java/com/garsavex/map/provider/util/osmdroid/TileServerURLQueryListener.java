/*
 * Receives the result of a request for the tile server address and, on success, points the tile
 * provider at that server. A usable reply with a non-empty address replaces the provider's tile
 * source. Errors or an empty address leave the current source in place, and any message in the
 * reply is logged either way.
 */
package com.garsavex.map.provider.util.osmdroid;

import android.text.TextUtils;

import com.garsavex.helpers.TwLog;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.MapTileServerResponse;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public final class TileServerURLQueryListener implements ConnectionListener<MapTileServerResponse> {

    /**
     * Provider whose tile source is replaced when a server address arrives.
     */
    private MapTileProviderDefault mTileProvider;

    public TileServerURLQueryListener(MapTileProviderDefault tileProvider) {

        mTileProvider = tileProvider;

    }

    @Override
    public void onStart(Request<MapTileServerResponse> request) {}

    @Override
    public void onCancel(Request<MapTileServerResponse> request) {}

    @Override
    public void onError(Request<MapTileServerResponse> request, Exception exception) {
        TwLog.e(getClass(), "Could not fetch URL for tile server from API, using default.");

    }

    @Override
    public void onFinish(Request<MapTileServerResponse> request, MapTileServerResponse response) {
        // Only a non-null, non-failed reply with a non-empty address changes the source.
        if (response != null && !response.requestFailed()) {
            String tileServer = response.getTileServer();
            if (!TextUtils.isEmpty(tileServer)) {
                TwLog.d(getClass(), "got new tile server from API:" + tileServer);
                // New source spans zoom 0 to 18, with 256-pixel PNG tiles fetched from the
                // returned base address.
                mTileProvider.setTileSource(new XYTileSource("tiles", ResourceProxy.string.mapnik, 0, 18, 256, ".png", tileServer));
            }
        }

        // Logged even when the request failed, so server error text still reaches the log.
        String message = null;
        if( response != null) {
            message = response.getMessage();
        }

        if (!TextUtils.isEmpty(message)) {
            TwLog.d(getClass(), message);
        }
    }
}
