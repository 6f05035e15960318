package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ToursFilteringFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Shows the tours filtering fragment under the parent chapter's title.
 */
public class ToursGridActivity extends SscActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return ToursFilteringFragment.class;
	}

	/**
	 * Create an {@link Intent} invoking {@link ToursGridActivity}.
	 * @param guide the current guide.
	 * @param parentChapter the current chapter.
	 * @param caller the calling activity.
	 */
	public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, Activity caller) {
		// Passes ToursGridActivity as callee so the intent starts this subclass, not plain
		// SscActivity.
		return SscActivity.newIntent(guide, parentChapter, caller, ToursGridActivity.class);
	}

}
