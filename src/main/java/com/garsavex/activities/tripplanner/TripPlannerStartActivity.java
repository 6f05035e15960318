/*
 * Starts the trip planner. It hosts a single TripPlannerStartFragment, sets the trip planner title
 * once the base setup has run, and provides newIntent to open it with a guide attached.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.Guide;

/**
 * Main {@link android.app.Activity} for the Trip Planner feature.
 */
public class TripPlannerStartActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called after super.onCreate, so the base single-fragment setup has already run.
        setTitle(R.string.trip_planner_title);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return TripPlannerStartFragment.class;
    }

    /**
     * Throws IllegalArgumentException for a null guide; the guide is stored under "KEY_GUIDE", the
     * same key TripActivity uses.
     */
    public static Intent newIntent(@NonNull Guide guide, Activity activity) {
        if (guide == null) {
            throw new IllegalArgumentException("Guide must not be null!");
        }

        Intent i = new Intent(activity, TripPlannerStartActivity.class);
        i.putExtra("KEY_GUIDE", guide);

        return i;
    }
}
