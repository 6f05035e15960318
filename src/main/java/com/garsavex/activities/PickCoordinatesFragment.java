/*
 * Shows a movable map centered on a start point and, when the done button is tapped, returns the
 * map center as the picked point. The start comes from the saved state if there is one, otherwise
 * from the arguments. onCreateView builds the map from those two fields, and readMapCenter writes
 * the current center back into the same fields before the result is set or the state is saved. The
 * tile provider is created with the view and detached in onDestroyView.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.map.provider.util.osmdroid.MapTileProviderDefault;
import com.garsavex.map.provider.util.osmdroid.TileServerURLQueryListener;
import com.garsavex.models.Guide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.MapTileServerRequest;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Lets the user move a map under a fixed center mark and returns the center as the picked
 * coordinates: result {@link Activity#RESULT_OK} with {@link #KEY_LATITUDE} and
 * {@link #KEY_LONGITUDE}, and {@link #KEY_LOCATION_NAME} passed back unchanged.
 */
public class PickCoordinatesFragment extends AbstractFragment {

    public static final String KEY_LATITUDE = "LATITUDE";
    public static final String KEY_LONGITUDE = "LONGITUDE";
    public static final String KEY_LOCATION_NAME = "LOCATION_NAME";

    /**
     * Tile edge length in pixels, handed to the MapView.
     */
    private static final int MAP_TILE_PIXEL_SIZE = 256;
    /**
     * Zoom used when no start point was given, so the whole world is visible; ZOOM_LEVEL_PLACE is
     * used otherwise.
     */
    private static final int ZOOM_LEVEL_WORLD = 2;
    private static final int ZOOM_LEVEL_PLACE = 17;

    private MapTileProviderDefault mTileProvider;
    private MapView mMapView;
    /**
     * Hold the start point until readMapCenter overwrites them with the map center in degrees.
     */
    private double mLatitude;
    private double mLongitude;
    private String mLocationName;

    /**
     * Puts the start point and the name under the same keys that onCreate reads and that the
     * result uses.
     */
    public static Intent newIntent(double startingLatitude, double startingLongitude, String locationName,
                                   Context context, Class<? extends Activity> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(KEY_LATITUDE, startingLatitude);
        intent.putExtra(KEY_LONGITUDE, startingLongitude);
        intent.putExtra(KEY_LOCATION_NAME, locationName);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so after recreation the last map center comes back
        // instead of the original start.
        Bundle source = savedInstanceState != null ? savedInstanceState : getArguments();
        if (source != null) {
            mLatitude = source.getDouble(KEY_LATITUDE);
            mLongitude = source.getDouble(KEY_LONGITUDE);
            mLocationName = source.getString(KEY_LOCATION_NAME);
        }
        // Needed for this fragment to receive onOptionsItemSelected, which handles the home item.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_pick_coordinates;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle(TextUtils.isEmpty(mLocationName) ? getString(R.string.pick_coordinates_title) : mLocationName);

        // Same tiles as the guide map: the current guide's tiles, from the server the API names.
        Guide guide = DataController.getInstance().getCurrentGuide();
        // With no current guide, the provider gets guide id 0.
        mTileProvider = new MapTileProviderDefault(getApplicationContext(), guide != null ? guide.getGuideId() : 0);
        // The request runs asynchronously, and its listener is given the tile provider so the
        // response can reach the map's tile source.
        NetworkManager.getInstance().executeAsync(
                new MapTileServerRequest(getApplicationContext(), LanguageManager.getInstance().getAppLanguage()),
                new TileServerURLQueryListener(mTileProvider));

        mMapView = new MapView(getApplicationContext(), MAP_TILE_PIXEL_SIZE,
                new DefaultResourceProxyImpl(getApplicationContext()), mTileProvider);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        // A start of exactly 0,0 counts as no start. For example, 48.2, 16.37 opens at zoom 17,
        // while 0,0 opens at zoom 2.
        boolean hasStart = mLatitude != 0.0 || mLongitude != 0.0;
        mMapView.getController().setZoom(hasStart ? ZOOM_LEVEL_PLACE : ZOOM_LEVEL_WORLD);
        mMapView.getController().setCenter(new GeoPoint(mLatitude, mLongitude));
        ((ViewGroup) findViewById(R.id.pick_coordinates_fragment_map_container)).addView(mMapView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.pick_coordinates_fragment_done).setOnClickListener(this);

        return mContentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pick_coordinates_fragment_done) {
            readMapCenter();
            Intent result = new Intent();
            result.putExtra(KEY_LATITUDE, mLatitude);
            result.putExtra(KEY_LONGITUDE, mLongitude);
            result.putExtra(KEY_LOCATION_NAME, mLocationName);
            getActivity().setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving by the home item reports a cancel, so the caller gets no coordinates.
            getActivity().setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts microdegrees to degrees, so 48208176 becomes 48.208176. Without a map view, the
     * last stored values stay as they are.
     */
    private void readMapCenter() {
        if (mMapView != null) {
            IGeoPoint center = mMapView.getMapCenter();
            mLatitude = center.getLatitudeE6() / 1E6;
            mLongitude = center.getLongitudeE6() / 1E6;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the center first, so the saved state holds where the user panned rather than the
        // start.
        readMapCenter();
        outState.putDouble(KEY_LATITUDE, mLatitude);
        outState.putDouble(KEY_LONGITUDE, mLongitude);
        outState.putString(KEY_LOCATION_NAME, mLocationName);
    }

    @Override
    public void onDestroyView() {
        // Nulling the map view as well makes later readMapCenter calls keep the stored values.
        if (mTileProvider != null) {
            mTileProvider.detach();
            mTileProvider = null;
        }
        mMapView = null;
        super.onDestroyView();
    }
}
