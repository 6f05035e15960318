package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Hosts a single fragment chosen by getFragmentClass(); subclasses swap the fragment but reuse the
 * chapter-based title and the intent extras built by newIntent.
 */
public class SscActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// the parent ServerSideChapter is the currently active chapter
		// its title will be used as title of the Activity, if its not null
		ServerSideChapter parent = (ServerSideChapter) getIntent().getSerializableExtra("KEY_PARENT_CHAPTER");
		if (parent != null) {
			if (!TextUtils.isEmpty(parent.getTitle())) {
				setTitle(parent.getTitle());
			}
		}
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return SscFragment.class;
	}

	/**
	 * Subclasses pass their own class as callee so they share the "KEY_GUIDE" and
	 * "KEY_PARENT_CHAPTER" extras that onCreate reads back.
	 */
	public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, Activity caller, Class<? extends SscActivity> callee) {
		Intent intent = new Intent(caller, callee);
		intent.putExtra("KEY_GUIDE", guide);
		intent.putExtra("KEY_PARENT_CHAPTER", parentChapter);
		return intent;
	}

	/**
	 * Create an {@link Intent} invoking {@link SscActivity}.
	 * @param guide the current guide.
	 * @param parentChapter the current chapter.
	 * @param caller the calling activity.
	 */
	public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, Activity caller) {
		return SscActivity.newIntent(guide, parentChapter, caller, SscActivity.class);
	}

}
