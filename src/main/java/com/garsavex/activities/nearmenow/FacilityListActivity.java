package com.garsavex.activities.nearmenow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;

/**
 * An {@link android.app.Activity} that shows a list of {@link com.garsavex.models.Facility} for a specific
 * {@link com.garsavex.models.FacilityType}.
 */
public class FacilityListActivity extends SingleFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            setTitle(R.string.near_me_now_title);
        }
    }

    /**
     * The fragment reads its extras from the arguments, so the keys set in newIntent must match
     * those the fragment parses.
     */
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return FacilityListFragment.class;
    }

    /**
     * Creates a new {@link android.content.Intent} with the supplied arguments.
     *
     * @param guide        The {@link com.garsavex.models.Guide} in which the facilities reside that this activity will list
     * @param launchedFrom Indicates where this activity has been launched from
     * @param activity     The context to create the intent from
     * @return A new intent
     */
    public static Intent newIntent(Guide guide, FacilityType selectedType, double selectedDistance, NearMeNowLaunchedFrom launchedFrom, Activity activity) {
        // Guide and type are required here; the fragment throws IllegalArgumentException in
        // onCreate if either extra is null.
        Intent intent = new Intent(activity, FacilityListActivity.class);
        intent.putExtra(FacilityListFragment.KEY_NEAR_ME_NOW_LAUNCHED_FROM, launchedFrom);
        intent.putExtra(FacilityListFragment.KEY_GUIDE, guide);
        intent.putExtra(FacilityListFragment.KEY_SELECTED_TYPE, selectedType);
        intent.putExtra(FacilityListFragment.KEY_SELECTED_RANGE, selectedDistance);
        return intent;
    }
}
