/*
 * Builds the launch intent for a place's related tours and hosts the list fragment.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.RelatedToursListFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Lists the tours related to a place; the fragment sets the title from the place's name.
 */
public class RelatedToursListActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return RelatedToursListFragment.class;
    }

    /**
     * The guide and the place go under the SscFragment keys. SingleFragmentActivity hands the
     * intent extras to the fragment as its arguments, so the fragment finds them under its own
     * keys.
     */
    public static Intent newIntent(Guide guide, ServerSideChapter place, Activity caller) {
        Intent intent = new Intent(caller, RelatedToursListActivity.class);
        intent.putExtra(SscFragment.KEY_GUIDE, guide);
        intent.putExtra(SscFragment.KEY_PARENT_CHAPTER, place);
        return intent;
    }
}
