/*
 * Hosts TopLevelGuidePoiSearchFragment in place of SscFragment while keeping SscActivity's
 * chapter-title handling. Its factory builds the base guide and chapter intent aimed at this
 * class, then adds a GuideStartFragment.DisplayMode under the "MODE" extra.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.GuideStartFragment;
import com.garsavex.activities.fragments.TopLevelGuidePoiSearchFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class TopLevelGuidePoiSearchActivity extends SscActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return TopLevelGuidePoiSearchFragment.class;
	}

	public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, GuideStartFragment.DisplayMode mode, Activity caller) {
		Intent intent = SscActivity.newIntent(guide, parentChapter, caller, TopLevelGuidePoiSearchActivity.class);
		intent.putExtra("MODE", mode);
		return intent;
	}

}
