/*
 * Hosts a WebViewFragment in a SingleFragmentActivity and sets the activity title from the
 * "webview_title" intent extra.
 */
package com.garsavex.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.WebViewFragment;

public class WebViewActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("webview_title");
		// A missing or empty extra leaves the default title in place.
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return WebViewFragment.class;
	}

}
