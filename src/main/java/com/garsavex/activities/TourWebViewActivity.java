/*
 * Keeps WebViewActivity's title handling but hosts TourWebViewFragment instead of WebViewFragment.
 */
package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.TourWebViewFragment;

public class TourWebViewActivity extends WebViewActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return TourWebViewFragment.class;
	}

}
