/*
 * Opens a chapter's POI grid by building the shared chapter-screen intent with this class as the
 * target, and hosts the grid fragment.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.PoiGridFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Shows the POI grid of a chapter under the chapter's title.
 */
public class PoiGridActivity extends SscActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return PoiGridFragment.class;
	}

	/**
	 * Takes the same arguments as the other chapter screens; only the target class differs.
	 */
	public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, Activity caller) {
		return SscActivity.newIntent(guide, parentChapter, caller, PoiGridActivity.class);
	}
}
