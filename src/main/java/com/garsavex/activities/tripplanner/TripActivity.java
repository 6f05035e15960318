/*
 * Hosts a single TripFragment and builds the Intent that opens it, with the place list, a fallback
 * name and the guide as extras.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;

public class TripActivity extends SingleFragmentActivity {

    /**
     * Throws IllegalArgumentException for a null list, a null or empty fallback name, or a null
     * guide; activity is not checked and becomes the Intent's source context.
     */
    public static Intent newIntent(PlaceList placeList, String fallbackName, Guide guide, Activity activity) {
        if (placeList == null) {
            throw new IllegalArgumentException("PlaceList must not be null!");
        }

        if (TextUtils.isEmpty(fallbackName)) {
            throw new IllegalArgumentException("Fallback name must not be empty or null!");
        }

        if (guide == null) {
            throw new IllegalArgumentException("Guide must not be null!");
        }

        Intent i = new Intent(activity, TripActivity.class);
        // The extra keys are string literals, so any code that reads them must use exactly the
        // same strings.
        i.putExtra("PLACE_LIST", placeList);
        i.putExtra("FALLBACK_NAME", fallbackName);
        i.putExtra("KEY_GUIDE", guide);

        return i;
    }
    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return TripFragment.class;
    }
}
