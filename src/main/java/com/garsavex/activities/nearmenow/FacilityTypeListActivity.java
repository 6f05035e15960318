package com.garsavex.activities.nearmenow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An {@link android.app.Activity} that shows a list of {@link com.garsavex.models.FacilityType} items of a
 * certain guide.
 */
public class FacilityTypeListActivity extends SingleFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            setTitle(R.string.near_me_now_title);
        }
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return FacilityTypeListFragment.class;
    }

    /**
     * Creates a new {@link android.content.Intent} with the supplied arguments.
     *
     * @param activity Context of the calling activity
     * @return A new intent
     */
    public static Intent newIntent(Guide guide, Activity activity) {
        Intent intent = new Intent(activity, FacilityTypeListActivity.class);
        // The literal key equals FacilityListFragment.KEY_GUIDE's value and must stay in step with
        // it.
        intent.putExtra("KEY_GUIDE", guide);
        return intent;
    }

    /**
     * Creates a new {@link android.content.Intent} with the supplied arguments.
     *
     * @param activity Context of the calling activity
     * @return A new intent
     */
    public static Intent newIntent(Guide guide, List<Integer> selectedFacilityTypeIds, Activity activity) {
        // The delegated call already set the guide extra; putting it again replaces it with the
        // same value.
        Intent intent = newIntent(guide, activity);
        intent.putExtra("KEY_GUIDE", guide);
        // Copied into an ArrayList because Intent extras need a Serializable list type.
        intent.putExtra("facility_types", new ArrayList(selectedFacilityTypeIds));
        return intent;
    }

    /**
     * Creates a new {@link android.content.Intent} with the supplied arguments.
     *
     * @param activity Context of the calling activity
     * @return A new intent
     */
    public static Intent newIntent(Guide guide, List<Integer> selectedFacilityTypeIds, double selectedRange, Activity activity) {
        Intent intent = newIntent(guide, selectedFacilityTypeIds, activity);
        // Same extra key the facility list passes on to the map, so the range survives the round
        // trip.
        intent.putExtra("facility_display_range", selectedRange);
        return intent;
    }

    /**
     * Convenience method to check if there are facilities available in this guide.
     *
     * @param guide {@link com.garsavex.models.Guide} to check for facilities
     * @return True if there are facilities available in this guide, false otherwise
     */
    public static boolean supportsNearMeNow(Guide guide) {
        // Make a simple query to check if facilities are available for this guide
        boolean hasFacilities = false;
        try {
            // The limit of 1 keeps the check cheap; the count is above 0 only if the guide and
            // trip both match a facility row.
            hasFacilities = DBHelperFactory.getHelper().getFacilityDao()
                    .queryBuilder().limit(1L).where()
                    .eq("guideId", guide.getGuideId()).and()
                    .eq("tripId", guide.getTripId()).countOf() > 0;
        } catch (SQLException e) {
            // A database error is logged and reported as no facilities, so the feature stays
            // hidden instead of crashing.
            TwLog.w(FacilityTypeListActivity.class, "Could not check if there are any facilities available for this guide!", e);
        }
        return hasFacilities;
    }
}
