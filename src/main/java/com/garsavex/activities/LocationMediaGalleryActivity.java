/*
 * Hosts the location media gallery fragment in a margin-free container beneath a half-transparent
 * black toolbar. The fragment receives the launching intent's extras and is created only when the
 * fragment manager holds none under its class-name tag.
 */
package com.garsavex.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.fragments.LocationMediaGalleryFragment;
import com.garsavex.helpers.ColorManager;

public class LocationMediaGalleryActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment_app_bar);
        View fragmentContainer = findViewById(R.id.SingleFragmentActivity_FragmentContainer);
        ViewGroup.MarginLayoutParams params
                = (ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();
        // Zeroes the margins the shared layout gives the container; the params object is changed
        // in place before the first layout pass, so no setLayoutParams call is needed.
        params.setMargins(0, 0, 0, 0);

        setPrimaryColor(Color.BLACK);

        Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        // Black with an alpha factor of 0.5 gives a half-transparent toolbar.
        toolbar.setBackgroundColor(ColorManager.getWithAlpha(Color.BLACK, 0.5f));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        LocationMediaGalleryFragment fragment
                = (LocationMediaGalleryFragment) fragmentManager.findFragmentByTag(
                    LocationMediaGalleryFragment.class.getSimpleName());

        // After recreation the restored fragment is found by tag, so a second one is not added.
        if (fragment == null) {
            fragment = new LocationMediaGalleryFragment();
            fragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction()
                    .add(R.id.SingleFragmentActivity_FragmentContainer,
                            fragment, LocationMediaGalleryFragment.class.getSimpleName())
                    .commit();
            fragmentManager.executePendingTransactions();
        }
    }
}
