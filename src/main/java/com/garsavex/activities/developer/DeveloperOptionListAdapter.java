/*
 * Binds each DeveloperOption to a setting_list_item row. The title comes from toString and the
 * subtitle from getSubtitle; the subtitle is hidden when null or empty. A toggle shows only for
 * checkable options. isCheckable and isChecked must list the same options, because isChecked
 * throws for any option outside its switch. onBindViewHolder calls isChecked only after
 * isCheckable returns true. Checked states and several subtitles are read live at bind time, so a
 * changed setting shows after the row is bound again.
 */
package com.garsavex.activities.developer;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.adapters.BaseCollectionViewAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

/**
 * Adapter for the developer options list.
 */
public class DeveloperOptionListAdapter
		extends BaseCollectionViewAdapter<DeveloperOption, DeveloperOptionListAdapter.DeveloperOptionListItemViewHolder>
{
	public DeveloperOptionListAdapter ( Activity context )
	{
		super( context );

	}

	@Override
	public DeveloperOptionListItemViewHolder onCreateViewHolder ( DeveloperOption item, View view )
	{
		return new DeveloperOptionListItemViewHolder( view );
	}

	@Override
	public void onBindViewHolder ( int position, DeveloperOption item, DeveloperOptionListItemViewHolder holder )
	{
		holder.mTitle.setText( item.toString() );

		// The guard matters: isChecked throws IllegalArgumentException for non-checkable options.
		if( isCheckable( item ) ) {
			holder.mToggle.setVisibility( View.VISIBLE );
			holder.mToggle.setChecked( isChecked( item ) );
		}
		else {
			holder.mToggle.setVisibility( View.GONE );
		}

		String subtitle = getSubtitle( item );

		// isEmpty covers both the null from the default case and an empty string, such as an empty
		// currency code.
		if( !TextUtils.isEmpty( subtitle ) ) {
			holder.mSubtitle.setVisibility( View.VISIBLE );
			holder.mSubtitle.setText( subtitle );
		}
		else {
			holder.mSubtitle.setVisibility( View.GONE );
		}
	}

	@Override
	public int getLayoutResId ( DeveloperOption item )
	{
		return R.layout.setting_list_item;
	}

	private String getSubtitle ( DeveloperOption option )
	{
		String subtitle;

		switch( option ) {
			case LOGGING:
				subtitle = "Log app events to LogCat";
			break;

			case API_REQUEST_SERVER:
				// Read from ApiManager at each bind, so a server change shows only after the list
				// rebinds.
				subtitle = ApiManager.getInstance().getApiRequestServerUrl().toString();
			break;

			case SERVER_INFO:
				subtitle = "Info about " + ApiManager.getInstance().getApiRequestServerUrl().toString();
			break;

			case SHOW_NETWORK_SETTINGS_OVERLAY:
				subtitle = "Show an app bar overlay with the current network settings";
			break;

			case AB_TESTING:
				subtitle = "Change your A/B testing variants";
			break;

			case API_PARTNER_ID:
				subtitle = ApiManager.getInstance().getApiPartnerId();
				// An empty partner ID is shown as "N/A" rather than hiding the subtitle.
				if( subtitle.isEmpty() ) {
					subtitle = "N/A";
				}
			break;

			case API_UP_SELL_PARTNER_ID:
				subtitle = ApiManager.getInstance().getApiUpSellPartnerId();
				if( subtitle.isEmpty() ) {
					subtitle = "N/A";
				}
			break;

			case SEND_PUSH_NOTIFICATION:
				subtitle = "Tell the server to send a push of the chosen type to this device";
			break;

			case SEND_UA_HASH_VIA_EMAIL:
				subtitle = "Sends the ua_hash of this device via e-mail";
			break;

			case RESET_DEVICE:
				subtitle = "Reset any server-side entries related to this device";
			break;

			case RESET_STORE_IAPS:
				subtitle = "WARNING: Do this only to reset test purchases - no refund possible!";
			break;

			case UNLINK_MOBILE_SALES:
				subtitle = "Reset any guide and package sales links for the current user";
			break;

			case TEST_ADS:
				subtitle = "Display test ads throughout the app";
			break;

			case AD_REQUEST_TOAST:
				subtitle = "Show a toast with ad information whenever an ad request is made";
			break;

			case CLEAR_IMAGE_CACHES:
				subtitle = "Deletes all the images from the memory and disk caches";
			break;

			case RESET_TUTORIALS:
				subtitle = "Resets all the tutorials in the app so they can be viewed again";
			break;

			case PREFERRED_CURRENCY:
				// No "N/A" fallback here, so a null or empty currency code hides the subtitle.
				subtitle = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
			break;

			case API_NETWORK_DEBUGGING:
				subtitle = "Enable detailed API request logging on the server for this client";
			break;

			case GUIDE_NAVIGATION_SYNC:
				subtitle = "If a user is logged in, tell the server when an SSC is opened";
			break;

			case SHOW_SSC_ID_ON_TAP:
				subtitle = "Show the ID of an SSC in a Toast when it's tapped";
			break;

			// All twenty current constants have a case, so only a newly added constant lands here
			// and gets no subtitle.
			default:
				subtitle = null;
		}

		return subtitle;
	}

	/**
	 * Seven options show toggles. A new case here needs a matching case in isChecked, or binding
	 * that row throws.
	 */
	private boolean isCheckable ( DeveloperOption option )
	{
		switch( option ) {
			case LOGGING:
			case SHOW_NETWORK_SETTINGS_OVERLAY:
			case TEST_ADS:
			case AD_REQUEST_TOAST:
			case API_NETWORK_DEBUGGING:
			case GUIDE_NAVIGATION_SYNC:
			case SHOW_SSC_ID_ON_TAP:
				return true;

			default:
				return false;
		}
	}

	private boolean isChecked ( DeveloperOption option )
	{
		// Fetched up front, though the LOGGING and API_NETWORK_DEBUGGING cases read elsewhere.
		final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

		switch( option ) {
			case LOGGING:
				return TwLog.isLoggingEnabled();

			case SHOW_NETWORK_SETTINGS_OVERLAY:
				return preferences.showNetworkSettingsOverlay();

			case TEST_ADS:
				return preferences.shouldShowTestAds();

			case AD_REQUEST_TOAST:
				return preferences.shouldShowAdRequestToast();

			case API_NETWORK_DEBUGGING:
				return ApiManager.getInstance().isApiNetworkDebuggingEnabled();

			case GUIDE_NAVIGATION_SYNC:
				return preferences.shouldSyncGuideNavigation();

			case SHOW_SSC_ID_ON_TAP:
				return preferences.shouldShowChapterIdOnTap();

			default:
				throw new IllegalArgumentException( "Non-checkable DeveloperOption: " + option.name() );
		}
	}

	protected static class DeveloperOptionListItemViewHolder extends BaseCollectionViewAdapter.ViewHolder
	{
		private TextView        mTitle;
		private TextView        mSubtitle;
		private CompoundButton  mToggle;

		public DeveloperOptionListItemViewHolder ( View view )
		{
			super( view );

			mTitle = (TextView)view.findViewById( R.id.SettingListItem_Title );
			mSubtitle = (TextView)view.findViewById( R.id.SettingListItem_Subtitle );
			mToggle = (CompoundButton)view.findViewById( R.id.SettingListItem_Toggle );
		}
	}
}
