/*
 * Hosts AbTestVariantSelectionFragment in a single-fragment activity and sets a fixed screen title
 * once the base activity has been created.
 */
package com.garsavex.activities.developer;

import android.os.Bundle;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class AbTestVariantSelectionActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		//noinspection ConstantConditions
		setTitle( "Select A/B testing variants" );
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass ()
	{
		return AbTestVariantSelectionFragment.class;
	}
}
