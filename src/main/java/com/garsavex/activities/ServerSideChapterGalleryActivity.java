package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ServerSideChapterGalleryFragment;

/**
 * Hosts the chapter gallery; the fragment reads "SSC_Gallery__ParentChapter" and the optional
 * "SSC_Gallery__SelectedChapter" from the intent extras.
 */
public class ServerSideChapterGalleryActivity extends SingleFragmentActivity {

	/**
	 * There is no intent builder here; callers must put the gallery extras that the fragment reads
	 * themselves.
	 */
	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return ServerSideChapterGalleryFragment.class;
	}
}
