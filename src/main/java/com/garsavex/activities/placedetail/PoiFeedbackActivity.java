/*
 * Activity that hosts PoiFeedbackFragment as its single fragment. Callers get the launch intent
 * from newIntent, which delegates to the fragment's own builder and passes this activity class
 * along.
 */
package com.garsavex.activities.placedetail;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.Guide;

public class PoiFeedbackActivity extends SingleFragmentActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for every menu item, so this activity consumes none of them itself.
        return false;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return PoiFeedbackFragment.class;
    }

    public static Intent newIntent(Guide guide, int locationId, Context context) {
        // The activity class is passed in so the fragment's intent builder targets this host.
        return PoiFeedbackFragment.newIntent(guide, locationId, PoiFeedbackActivity.class, context);
    }
}
