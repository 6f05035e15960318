/*
 * Hosts the map fragment in a plain container layout, passing the launching intent's extras as its
 * arguments.
 */
package com.garsavex.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.garsavex.R;
import com.garsavex.activities.fragments.MapFragment;

public class MapActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_fragment_container_layout);

        FragmentManager fragmentManager = getSupportFragmentManager();
        MapFragment mapFragment
                = (MapFragment) fragmentManager.findFragmentByTag(MapFragment.class.getSimpleName());

        // The tag lookup finds a fragment restored after recreation, so a new one is added only
        // when none exists; the commit runs asynchronously, so the fragment is not yet attached
        // when onCreate returns.
        if (mapFragment == null) {
            mapFragment = new MapFragment();
            mapFragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction()
                    .add(R.id.FragmentActivity_FragmentContainer,
                            mapFragment, MapFragment.class.getSimpleName())
                    .commit();
        }
    }
}
