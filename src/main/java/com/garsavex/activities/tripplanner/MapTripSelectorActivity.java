/*
 * Hosts MapTripSelectorFragment in a plain fragment container, passing the launching Intent's
 * extras to it as its arguments. newIntent packs the guide ID, user ID, all lists with geo
 * coordinates and the selected lists under fixed keys. Leaving the screen through Up or Back plays
 * a slide-down transition.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;

import java.util.ArrayList;
import java.util.List;

public class MapTripSelectorActivity extends AbstractFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_fragment_container_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        String fragmentTag = MapTripSelectorFragment.class.getSimpleName();
        // On recreation the framework restores the fragment under this tag, so a new one is added
        // only when none exists.
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

        if (null == fragment) {
            try {
                fragment = MapTripSelectorFragment.class.newInstance();
                // The fragment receives the Intent extras written by newIntent as its arguments.
                fragment.setArguments(getIntent().getExtras());
                fragmentManager.beginTransaction()
                        .add(R.id.FragmentActivity_FragmentContainer, fragment, fragmentTag)
                        .commit();
                // Runs the add at once, so the fragment is attached before onCreate returns.
                fragmentManager.executePendingTransactions();
            } catch (InstantiationException e) {
                // Instantiation failures are only logged, which leaves the container empty.
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not " +
                        "accessible!");
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            ActivityHelper.transitionSlideDown(this);
        }

        // Returns true for every menu item, including those other than Home.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActivityHelper.transitionSlideDown(this);
    }

    public static Intent newIntent(
            int guideId,
            long userId,
            List<PlaceList> allListsWithGeoChildren,
            List<PlaceList> selectedLists,
            Activity caller) {
        final Intent intent = new Intent(caller, MapTripSelectorActivity.class);
        intent.putExtra("KEY_GUIDE_ID", guideId);
        intent.putExtra("KEY_USER_ID", userId);
        // Both lists are copied into ArrayLists, which are Serializable and so fit putExtra; later
        // changes to the caller's lists do not reach the Intent.
        intent.putExtra("KEY_ALL_PLACE_LISTS_WITH_GEO_COORDINATES",
                new ArrayList<>(allListsWithGeoChildren));
        intent.putExtra("KEY_SELECTED_PLACE_LISTS",
                new ArrayList<>(selectedLists));
        return intent;
    }
}
