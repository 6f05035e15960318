/*
 * Hosts a ManageTripsFragment in a plain container layout and passes the launching intent's extras
 * to it as arguments. The static newIntent factories build that intent with the guide and user id,
 * plus either a place list item or a POI, and reject null inputs. Leaving through the up button or
 * back both end with a slide-down transition.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

/**
 * Manage trips activity, hosting a {@link ManageTripsFragment} that is added using a {@link android.support.v4.app.FragmentTransaction}.
 */
public class ManageTripsActivity extends AbstractFragmentActivity
{
	@Override
	protected void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		
		setContentView( R.layout.common_fragment_container_layout );
		
		final FragmentManager supportFragmentManager = getSupportFragmentManager();
		final String fragmentTag = ManageTripsFragment.class.getSimpleName();
		// The fragment is tagged with its class name, so when the activity is recreated the
		// restored fragment is found here and is not added a second time.
		Fragment fragment = supportFragmentManager.findFragmentByTag( fragmentTag );
		
		if (null == fragment)
		{
			try
			{
				fragment = ManageTripsFragment.class.newInstance();
				final Bundle arguments = getIntent().getExtras();
				// The extras written by newIntent (guide, user id and item or POI) become the
				// fragment's arguments.
				fragment.setArguments( arguments );
				
				supportFragmentManager
					.beginTransaction()
					.add( R.id.FragmentActivity_FragmentContainer, fragment, fragmentTag )
					.commit();
				// Runs the commit at once, so the fragment is attached before onCreate returns.
				supportFragmentManager.executePendingTransactions();
			}
			catch (InstantiationException e)
			{
				// A failed instantiation is only logged, leaving the container empty while the
				// activity stays open.
				TwLog.v( getClass(), "Failed to instantiate fragment, constructor not accessible!" );
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				TwLog.v( getClass(), "Failed to instantiate fragment, method or field not accessible!" );
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				ActivityHelper.transitionSlideDown( this );
				break;
		}
		// Returns true for every menu item, including ones not handled here.
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		ActivityHelper.transitionSlideDown( this );
	}
	
	
	private static Intent newIntent( Guide guide, long userId, Activity caller )
	{
		if (caller == null)
		{
			throw new IllegalArgumentException( "Activity must not be null!" );
		}
		final Intent intent = new Intent( caller, ManageTripsActivity.class );
		intent.putExtra( "KEY_GUIDE", guide );
		intent.putExtra( "KEY_USER_ID", userId );
		return intent;
	}
	
	public static Intent newIntent( Guide guide, long userId, PlaceListItem item, Activity caller )
	{
		if (item == null)
		{
			throw new IllegalArgumentException( "PlaceListItem must not be null!" );
		}
		// The shared private builder checks the caller and writes the guide and user id; this
		// overload then adds the item.
		final Intent intent = newIntent( guide, userId, caller );
		intent.putExtra( "KEY_PLACE_LIST_ITEM", item );
		return intent;
	}
	
	public static Intent newIntent( Guide guide, long userId, ServerSideChapter poi, Activity caller )
	{
		if (poi == null)
		{
			throw new IllegalArgumentException( "Poi must not be null!" );
		}
		// Same as the item variant, but the extra carries a POI under its own key.
		final Intent intent = newIntent( guide, userId, caller );
		intent.putExtra( "KEY_POI", poi );
		return intent;
	}
	
}
