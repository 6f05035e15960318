/*
 * Hosts DeveloperOptionsFragment in a single-fragment activity that has no navigation drawer. It
 * sets the title from a string resource after base creation.
 */
package com.garsavex.activities.developer;

import android.os.Bundle;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

public class DeveloperOptionsActivity extends SingleFragmentActivity
{
	//==============================================================================================
	// Activity
	//==============================================================================================
	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		//noinspection ConstantConditions
		setTitle( R.string.nav_drawer_developer_options );
	}

	@Override
	protected boolean shouldShowNavigationDrawer ()
	{
		return false;
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass ()
	{
		return DeveloperOptionsFragment.class;
	}

	/**
	 * Returns false without calling super, so the event is left unconsumed and Android passes it
	 * on to the hosted fragment's menu handling.
	 */
	@Override
	public boolean onOptionsItemSelected ( MenuItem item )
	{
		// Menu items are not handled here
		return false;
	}
}
