/*
 * Hosts PickCoordinatesFragment to pick a map position. Each newIntent overload fills in defaults
 * and passes to the fragment's own intent builder with this activity as the target. A missing
 * position defaults to 0.0, 0.0 and a missing name to an empty string.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.garsavex.activities.fragments.AbstractFragment;

public class PickCoordinatesActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return PickCoordinatesFragment.class;
    }

    /**
     * Returning false leaves every menu item, including home, to the fragment or the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item selections are not handled here
        return false;
    }

    public static Intent newIntent(Context context) {
        return newIntent(0.0, 0.0, "", context);
    }

    public static Intent newIntent(Context context, String locationName) {
        return newIntent(0.0, 0.0, locationName, context);
    }

    public static Intent newIntent(double startingLatitude,
                                   double startingLongitude,
                                   Context context) {
        return newIntent(startingLatitude, startingLongitude, "", context);
    }

    public static Intent newIntent(double startingLatitude,
                                   double startingLongitude,
                                   String locationName,
                                   Context context) {
        // The fragment builds the intent itself and is given this class, so the activity and its
        // extras stay consistent in one place.
        return PickCoordinatesFragment
                .newIntent(startingLatitude, startingLongitude, locationName,
                        context, PickCoordinatesActivity.class);
    }

}
