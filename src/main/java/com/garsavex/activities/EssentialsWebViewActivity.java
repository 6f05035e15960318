/*
 * A web view screen whose content fragment is EssentialsWebViewFragment; everything else comes
 * from WebViewActivity.
 */
package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.EssentialsWebViewFragment;

public class EssentialsWebViewActivity extends WebViewActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return EssentialsWebViewFragment.class;
	}
}
