package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MapUpgradeActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.adapters.MapUpgradeListAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.MapWayPoint;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.osm.OsmSearchItem;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.AvailableMapsRequest;
import com.garsavex.network.api.AvailableMapsResponse;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapUpgradeFragment extends AbstractGuideBillingFragment
	implements BestAvailableLocationListener, MapProvider.MapProviderInitializationListener,
			   CompoundButton.OnCheckedChangeListener, DialogInterface.OnDismissListener, MapProvider.MapViewEventListener {

	/** The delay for the initial map zoom in milliseconds */
	private static final int MAP_ZOOM_DELAY = 1500;
	
	/** The location ID of the USA, excluded from the per-guide OSM upgrade */
	private static final int USA_LOCATION_ID = 675;
	
	/** Describes the path of the map upgrade process */
	public enum MapUpgradePath {
		OSM_TO_ZENTATEC(true),
		ZENTATEC_TO_ZENTATEC(false);
		
		boolean mIsProviderChange;
		
		private MapUpgradePath(boolean isProviderChange) {
			mIsProviderChange = isProviderChange;
		}
		
		public boolean isProviderChange() {
			return mIsProviderChange;
		}
	}
	
	/** A handler that we make use of to zoom in to the target with a delay */
	private Handler mHandler;
	
	/** A reference to the Map */
	private MapProvider mMapProvider;
	
	/** The current progress slide index */
	private int mCurrentSlideIndex;
	
	/** The container for the Map */
	private ViewGroup mMapContainer;
	
	/** The first slide's container */
	private ViewGroup mSlide1Container;
	
	/** The second slide's container */
	private ViewGroup mSlide2Container;
	
	/** A list view to display the available, upgradeable maps */
	private ListView mUpgradeableEntriesListView;
	
	/** The "Close" Button */
	private Button mCloseButton;
	
	/** The TextView displaying the total file size */
	private TextView mSlide2TotalDownloadSize;
	
	/** The TextView displaying the upgrade progress */
	private TextView mSlide2UpgradeProgress;
	
	/** The TextView displaying the message of success */
	private TextView mSlide2SuccessfulMessage;
	
	/** The TextView displaying the entry count */
	private TextView mListItemCount;
	
	/** The "Previous" button */
	private Button mPreviousButton;
	
	/** The "Next" button */
	private Button mNextButton;
	
	/** The "Upgrade" button */
	private Button mUpgradeButton;
	
	/** The map upgrade list adapter */
	private MapUpgradeListAdapter mAdapter;
	
	/** The upgrade path */
	private MapUpgradePath mCurrentUpgradePath;
	
	/** The Set of guide IDs for which we try to find new map entries */
	private Set<Integer> mUpgradeableLocationIds;
	
	/** The set of the upgradeable, available map entries */
	private Set<LocationMapEntry> mUpgradeableEntries;
	
	/** The currently installed Skobbler version */
	private String mSkobblerOldVersion;
	
	/** The maximum Skobbler version to use */
	private String mSkobblerMaxVersion;
	
	/** The total size of the selected maps */
	private long mTotalSelectedSize;
	
	/** The shared preferences object */
	private UserSharedPreferences mPreferences;
	
	/** Whether the available map entries are currently being fetched */
	private boolean mIsFetchingAvailableEntries;
	
	/** A batch fetcher to get the available map entries for all upgradeable guides */
	private BatchAvailableMapEntriesFetcher mAvailableMapsFetcher;
	
	/** An AsyncTask to delete all existing map data asynchronously */
	private static final class DeleteAllMapDataTask extends AsyncTask<Void, Void, Void> {

		private MapProvider mMapProvider;
		
		DeleteAllMapDataTask(MapProvider mapProvider) {
			mMapProvider = mapProvider;
			if (mMapProvider == null) {
				throw new IllegalArgumentException("MapProvider must not be null!");
			}
		}
		
		@Override
		protected void onPreExecute() {
			// The provider is destroyed on the UI thread before the background deletion, so no
			// live map keeps its data files open while they are removed.
			if (mMapProvider.isInitialized()) {
				mMapProvider.destroy();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			long start = System.currentTimeMillis();
			
			// This runs after onPreExecute, so the provider is normally no longer initialized
			// here. Deletion is skipped if something initialized it again in between.
			if (mMapProvider != null && !mMapProvider.isInitialized()) {
				mMapProvider.deleteAllMapData();
				TwLog.i(getClass(), "Deleted outdated map data from " + mMapProvider.getClass().getSimpleName() + "in "
						  + (System.currentTimeMillis() - start));

				// The reference is cleared only after a deletion, so the task does not keep the
				// provider after its work is done.
				mMapProvider = null;	// Release the provider reference
			}
			
			return null;
		}
	}
	
	/**
	 * A helper class to add all available guide-map mappings for all guides that already were or are
	 * downloaded and should be updated.
	 */
	private static class LocationMapGuideMappingsUpdate extends AsyncTask<Context, Void, Void> {
		
		@Override
		protected Void doInBackground(Context... params) {
			List<Integer> distinctGuideIds;
			
			// Step 1 - Get the IDs of all distinct downloaded guides
			try {
				// If the query fails, no mappings are updated and the task ends quietly.
				distinctGuideIds = DBHelperFactory.getHelper().getCloudGuideLanguageDao().getDistinctGuideIds();
			} catch (SQLException e) {
				TwLog.e(getClass(), "Could not get distinct downloaded guide Ids!", e);
				return null;
			}
			
			// Step 2 - Call the MapListAPI for each of the IDs, it will update the guide mappings in the database
			// for each _AVAILABLE_ map entry in the response
			Context context = params[0].getApplicationContext();
			NetworkManager nm = NetworkManager.getInstance();
			
			for (Integer guideId : distinctGuideIds) {
				// English is used for all these requests. Only the side effect of updating the
				// database matters, not the response language.
				AvailableMapsRequest request = new AvailableMapsRequest(context, Language.en, guideId);
				nm.execute(request);
			}
			
			return null;
		}
	}
	
	/**
	 * A Runnable to zoom in to the target slowly
	 */
	private class ZoomToTargetSlow implements Runnable {

		@Override
		public void run() {
			// Zoom level 14 is reached over 6000 ms, after the 1500 ms delay set by
			// MAP_ZOOM_DELAY.
			mMapProvider.setZoomLevel(14.0f, 6000);
		}
	}
	
	/**
	 * This is an {@link AsyncTask} that tries to batch fetch the available maps for all guide IDs
	 * that are appropriate in the current situation.
	 */
	private class BatchAvailableMapEntriesFetcher extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// This runs on a worker thread. It reads fields that are set in onCreateView before
			// execute(), so changing the order there would hand it incomplete state.
			for (Integer locationId : mUpgradeableLocationIds) {
				AvailableMapsRequest request = new AvailableMapsRequest(getApplicationContext(),
						getLanguage(), locationId);
				
				// We search explicitly for Skobbler entries, while all guides are filtered by the
				// maximum Skobbler map version
				request.addQueryParams("map_provider_id", 
						MapProviderFactory.MapProviderName.ZENTATEC.getId());
				request.addQueryParams("map_version", mSkobblerMaxVersion);
				
				AvailableMapsResponse response = getNetworkManager().execute(request);
				List<LocationMapEntry> availableEntries = response.getEntries();

				// A response may hold entries for other locations, so only entries matching the
				// requested location are kept. The set removes duplicates across requests.
				for (LocationMapEntry locationMapEntry : availableEntries) {
					if (locationMapEntry.getLocationId() == locationId) {
						mUpgradeableEntries.add(locationMapEntry);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mIsFetchingAvailableEntries = false;
			
			// The waiting dialog closes only when both conditions hold: the fetch has finished and
			// the map provider is ready. If the provider finishes last, onMapProviderInitialized
			// or onMapViewCreated dismisses it instead.
			if (mCurrentSlideIndex == 1 && mMapProvider.isInitialized()) {
				dismissWaitingDialog();
			}

			// This runs on the UI thread after the fetch. The view fields are nulled in
			// onDestroyView, so this check keeps a late result from touching views that no longer
			// exist.
			if (mUpgradeableEntriesListView != null) {	// Will only be null if the view is already destroyed before this is called...
				
				// Finally we can populate the list view and display the info
				List<LocationMapEntry> entryList = new ArrayList<LocationMapEntry>(mUpgradeableEntries);
				
				// mUpgradeableEntries is a HashSet with no order, so the entries are copied and
				// sorted before they reach the adapter.
				Collections.sort(entryList, LocationMapEntry.ENTRY_COMPARATOR_ALPHABETIC_ASCENDING);
				
				mAdapter.setDataSource(entryList);
				mUpgradeableEntriesListView.setAdapter(mAdapter);
				
				// On an empty result the item count stays hidden, but the total size is still
				// shown and reads as zero.
				if (!mUpgradeableEntries.isEmpty()) {
					mListItemCount.setVisibility(View.VISIBLE);
					updateItemCount(mUpgradeableEntries.size());
				}
				
				updateTotalDownloadSize(mUpgradeableEntries);
				mSlide2TotalDownloadSize.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.map_upgrade_fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mHandler = new Handler();
		mZoomInToTargetSlow = new ZoomToTargetSlow();
		mPreferences = new UserSharedPreferences(getApplicationContext());
		mCurrentUpgradePath = mPreferences.getCurrentMapsUpgradePath();
		
		// Replace the old title by a new, more specific one depending on the path
		setTitle(mCurrentUpgradePath.isProviderChange() ? R.string.map_upgrade_fragment_slide_1_title
				 	: R.string.map_upgrade_fragment_slide_2_title);
		
		mUpgradeableLocationIds = getUpgradeableLocationIds(mCurrentUpgradePath);
		mUpgradeableEntries = new HashSet<LocationMapEntry>();
		if (mSkobblerOldVersion == null && savedInstanceState != null) {
			mSkobblerOldVersion = savedInstanceState.getString("MapUpgradeFragment_OldVersion");
		}
		if (mSkobblerOldVersion == null) {
			mSkobblerOldVersion = mPreferences.getSkobblerCurrentVersion();
		}
		mSkobblerMaxVersion = getString(R.string.zentatec_max_version);
		mTotalSelectedSize = 0;
		mCurrentSlideIndex = 0;	// Start at slide 1, with infos on OSM...
		mMapContainer = (ViewGroup) mContentView.findViewById(R.id.MapUpgradeFragment_MapContainer);
		mSlide1Container = (ViewGroup) mContentView.findViewById(R.id.MapUpgradeFragment_Slide1);
		mSlide2Container = (ViewGroup) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2);
		mSlide2TotalDownloadSize = (TextView) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2_Total_Size);
		mSlide2UpgradeProgress = (TextView) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2_UpgradeProgress);
		mSlide2SuccessfulMessage = (TextView) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2_SuccessfulMessage);
		mUpgradeableEntriesListView = (ListView) mContentView.findViewById(R.id.MapUpgradeFragment_Slide2_MapSelectionList);
		mPreviousButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Previous);
		mPreviousButton.setOnClickListener(this);
		mNextButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Next);
		mNextButton.setOnClickListener(this);
		mUpgradeButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Upgrade);
		mUpgradeButton.setOnClickListener(this);
		mCloseButton = (Button) mContentView.findViewById(R.id.MapUpgradeFragment_Button_Close);
		mCloseButton.setOnClickListener(this);
		mListItemCount = (TextView) mContentView.findViewById(R.id.AbstractListActivity__ItemCount);
		mAdapter = new MapUpgradeListAdapter(getActivity());
		mAdapter.setItemsCheckable(true);
		mAdapter.setAllItemsPrechecked(true);
		mAdapter.setListView(mUpgradeableEntriesListView);
		mAdapter.setOnCheckedChangeListener(this);
		
		// First thing to do is to set the current version to be the new maximum one, this will prevent any errors in the case of
		// being offline
		mPreferences.setSkobblerCurrentVersion(mSkobblerMaxVersion);
		
		// In any case, the provider instance is needed
		mMapProvider = MapProviderFactory.getMapProvider(getApplicationContext());
		
		if (!mCurrentUpgradePath.isProviderChange()) {
			// Skobbler -> Skobbler, only Slide 2 will be shown
			mCurrentSlideIndex = 1;
		} else {
			// OSM -> Skobbler, start with Slide 1
			if (mPreferences.mapVersionUpgradeWizardShown(mSkobblerMaxVersion)) {
				// The wizard has been shown already, skip the first slide
				mCurrentSlideIndex = 1;
			}
			
			// Only the provider change path gets a map view, so only it listens for map view
			// events.
			mMapProvider.setMapViewEventListener(this);	// We're getting a MapView for this one
		}

		// Kick off fetching the new map entries if there are any upgradeable locations
		if (!mUpgradeableLocationIds.isEmpty()) {
			mIsFetchingAvailableEntries = true;
			mAvailableMapsFetcher = new BatchAvailableMapEntriesFetcher();
			mAvailableMapsFetcher.execute();	// Run in separate thread!
		}
		
		onSlideChange(mCurrentSlideIndex);
		
		// The wizard is marked as shown as soon as it opens, whether or not the user finishes the
		// upgrade.
		mPreferences.setMapVersionUpgradeWizardShown(mSkobblerMaxVersion);
		showWaitingDialog();
		
		// On re-creation, for example after rotation, the provider may already be initialized. The
		// callback is then invoked directly so the flow continues.
		if (!mMapProvider.isInitialized()) {
			// Listener will be notified once the provider is initialized
			mMapProvider.initialize(this);
		} else {
			// Although being a listener for it, the map provider might already be initialized, also because
			// this fragment might be re-created (say: rotation), just notify the listener if it is the case...
			this.onMapProviderInitialized();
		}
		
		return mContentView;
	}
	
	@Override
	public void onDestroyView() {
		if (mHandler != null) {
			// The pending zoom is removed before the handler is dropped. Otherwise it could run
			// after the view is gone.
			mHandler.removeCallbacks(mZoomInToTargetSlow);
			mHandler = null;
		}
		
		mMapContainer = null;
		mSlide1Container = null;
		mSlide2Container = null;
		mSlide2TotalDownloadSize = null;
		mSlide2UpgradeProgress = null;
		mUpgradeableEntriesListView = null;
		mSlide2SuccessfulMessage = null;
		mPreviousButton = null;
		mNextButton = null;
		mCloseButton = null;
		mUpgradeButton = null;
		mListItemCount = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		if (mMapProvider != null) {
			// The provider is also destroyed here, and the fetch is cancelled. Its onPostExecute
			// is then skipped by AsyncTask.
			mMapProvider.destroy();
		}
		
		if (mAvailableMapsFetcher != null) {
			mAvailableMapsFetcher.cancel(true);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("MapUpgradeFragment_OldVersion", mSkobblerOldVersion);
	}
	
	@Override
	public void refreshAfterPurchase(Bundle inArgs) {
		int requestType = inArgs.getInt("GuideBillingRefreshAfterPurchase_Message");
		
		// Only this request type advances the upgrade. Every other refresh is ignored.
		if (12 == requestType) {
			List<LocationMapEntry> entries = mAdapter.getCheckedItems();
			// The finished map is taken as the head of the checked list, because upgrade() always
			// starts with the first checked entry. The list is used again below as the queue of
			// remaining work.
			LocationMapEntry freeMap = entries.remove(0);		// Remove the completed one
			
			mAdapter.getDataSet().remove(freeMap);				// Remove it from the list as well
			mAdapter.notifyDataSetChanged();
			
			updateTotalDownloadSize(entries);
			updateItemCount(entries.size());
			
			// Entries are upgraded one at a time. Each completed purchase or download starts the
			// next one, until the checked list is empty.
			if (!entries.isEmpty()) {
				// Continue with the next selected entry
				upgrade(entries.get(0));
				
				// The OSM timestamps are cleared per guide, so each guide stops counting as having
				// an OSM map as soon as its new map is in.
				if (MapUpgradePath.OSM_TO_ZENTATEC.equals(mCurrentUpgradePath)) {
					try {
						GuidePurchaseStateDao dao = DBHelperFactory.getHelper().getGuidePurchaseStateDao();
						
						List<GuidePurchaseState> states = dao.getStates(freeMap.getLocationId());
						
						removeOsmDatabaseEntries(states);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				
			} else {
				// Clearing the stored path marks the upgrade as finished, so later checks start
				// from a clean state.
				mPreferences.setCurrentMapsUpgradePath(null);
				
				mUpgradeableEntriesListView.setVisibility(View.INVISIBLE);
				mSlide2UpgradeProgress.setVisibility(View.GONE);
				mSlide2SuccessfulMessage.setVisibility(View.VISIBLE);
				mListItemCount.setVisibility(View.GONE);
				
				String title = getString(R.string.map_upgrade_fragment_title_successful);
				String message = getString(R.string.map_upgrade_fragment_message_successful);
				String ok = getString(R.string.dialog_ok);
				AlertDialogFragment finishedDialog = 
						getDialogManager().showQuestion(title, message, ok, null);
				finishedDialog.setOnDismissListener(this);
				
				// Remove all remaining OSM map entries
				if (MapUpgradePath.OSM_TO_ZENTATEC.equals(mCurrentUpgradePath)) {
					// This catches guides with OSM maps that were not part of the selected
					// entries, so hasOldMaps no longer reports them.
					removeOsmDatabaseEntries(getAllGuidesWithOsmMaps());
					
				} else if (MapUpgradePath.ZENTATEC_TO_ZENTATEC.equals(mCurrentUpgradePath)) {
					// Now we can save the maximum version as the current Skobbler version
					mPreferences.setSkobblerCurrentVersion(mSkobblerMaxVersion);	
					
					// Delete the outdated map version!
					purgeOutdatedSkobblerMapFilesAsync(getApplicationContext(), mSkobblerOldVersion);
				}
			}
		}
	}
	
	@Override
	public void refreshAfterFail(Bundle inArgs) {
		handleFailure();
	}
	
	@Override
	public void cancelRequest() {
		super.cancelRequest();
		handleFailure();
	}
	
	/**
	 * On failure or cancel the progress text is swapped back for the total size, recomputed from
	 * whatever is still checked.
	 */
	private void handleFailure() {
		mSlide2TotalDownloadSize.setVisibility(View.VISIBLE);
		mSlide2UpgradeProgress.setVisibility(View.INVISIBLE);
		
		updateTotalDownloadSize(mAdapter.getCheckedItems());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.MapUpgradeFragment_Button_Previous:
				mCurrentSlideIndex--;
				onSlideChange(mCurrentSlideIndex);
				break;
			case R.id.MapUpgradeFragment_Button_Next:
				mCurrentSlideIndex++;
				onSlideChange(mCurrentSlideIndex);
				break;
			case R.id.MapUpgradeFragment_Button_Close:
				finish();
				break;
			case R.id.MapUpgradeFragment_Button_Upgrade:
				// Kick off any "download" for the selected map entries, that are defined as instances of Guide
				// entries
				List<LocationMapEntry> checkedItems = mAdapter.getCheckedItems();
				
				if (!checkedItems.isEmpty()) {
					// mCurrentUpgradeItem is reset to 0 and upgrade() increments it before it is
					// displayed. With 3 checked items the progress reads 1 of 3, then 2 of 3, then
					// 3 of 3.
					mTotalItemsToUpgrade = checkedItems.size();
					mCurrentUpgradeItem = 0;
					mSlide2TotalDownloadSize.setVisibility(View.INVISIBLE);
					mSlide2UpgradeProgress.setVisibility(View.VISIBLE);
					
					upgrade(checkedItems.get(0));
				} else {
					Toast.makeText(getActivity(), R.string.map_upgrade_fragment_no_entries_selected, Toast.LENGTH_LONG)
						 .show();
				}
				break;
		}
	}
	
	private void upgrade(LocationMapEntry mapEntry) {
		mCurrentUpgradeItem++;
		updateDownloadProgress(mCurrentUpgradeItem, mTotalItemsToUpgrade, mapEntry.getName());
		
		// A temporary Guide carries the pending map entry so the download can go through the guide
		// billing flow of the parent class.
		Guide guide = new Guide();
		guide.setLocationId(mapEntry.getLocationId());
		guide.setName(mapEntry.getName());
		guide.setPendingMapEntry(mapEntry);
		
		downloadMap(guide);
	}
	
	/**
	 * Each state is updated on its own, so a failure on one guide is logged and the rest are still
	 * processed.
	 */
	private static void removeOsmDatabaseEntries(List<GuidePurchaseState> states) {
		for (GuidePurchaseState state : states) {
			try {
				// Clearing the map timestamp marks the guide as no longer having an OSM map
				state.setTimestampMap(null);
				
				DBHelperFactory.getHelper().getGuidePurchaseStateDao().update(state);
			} catch (SQLException e) {
				TwLog.w(MapUpgradeFragment.class, "Failed to remove OSM map entry for guide with ID "
						  + state.getGuideId());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called when the current slide has changed and an action button can be set to visible or invisible,
	 * depending on which slide is shown and what method should be used to upgrade
	 * 
	 * @param currentSlideIndex The index of the currently active slide
	 */
	private void onSlideChange(int currentSlideIndex) {
		// Only indices 0 and 1 exist. The Previous and Next buttons are shown only where the index
		// stays in that range.
		switch (currentSlideIndex) {
			case 0:	// Slide 1 (OSM -> Skobbler)
				mSlide1Container.setVisibility(View.VISIBLE);
				
				if (mUpgradeableLocationIds.isEmpty()) {
					// There are no upgradeable locations at all!
					mCloseButton.setVisibility(View.VISIBLE);
					mNextButton.setVisibility(View.GONE);
				} else {
					mCloseButton.setVisibility(View.GONE);
					mNextButton.setVisibility(View.VISIBLE);
				}
				
				mSlide2Container.setVisibility(View.GONE);
				mPreviousButton.setVisibility(View.INVISIBLE);
				mUpgradeButton.setVisibility(View.INVISIBLE);
				break;
				
			case 1:	// Slide 2 (Skobbler->Skobbler and OSM->Skobbler)
				mSlide1Container.setVisibility(View.GONE);
				mSlide2Container.setVisibility(View.VISIBLE);
				mUpgradeButton.setVisibility(View.VISIBLE);
				mNextButton.setVisibility(View.GONE);
				// On slide 2 the Close and Upgrade buttons are both shown, so the user can leave
				// without upgrading.
				mCloseButton.setVisibility(View.VISIBLE);	// ALWAYS! This will not hide the upgrade button!
				
				if (!mCurrentUpgradePath.isProviderChange()) {
					mPreviousButton.setVisibility(View.INVISIBLE);
				} else {	// isProviderChange
					mPreviousButton.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
	
	@Override
	public void onMapProviderInitialized() {
		// If we're completely upgrading from OSM to ZENTATEC, then display the map, otherwise only
		// Slide 2 is used
		if (mCurrentUpgradePath.isProviderChange()) {
			// This will add a callback to us when the MapView is created
			mMapProvider.displayMap(mMapContainer, 0);
		} else if (!mIsFetchingAvailableEntries) {
			// In the case of having a "slide 2" only, we already need to have finished fetching the available
			// map entries here
			dismissWaitingDialog();
		}
	}
	
	@Override
	public void onLocationChanged(Location newLocation) {
		if (mMapProvider != null && mMapProvider.isInitialized()) {
			mMapProvider.notifyLocationChanged(newLocation);
		}
	}
	
	/**
	 * Returns the Set of guide IDs for which we try to find new map entries.
	 * 
	 * @param upgradePath The MapUpgradePath currently being used
	 * 
	 * @return A Set of the location IDs for which possibly new map versions need to be found
	 */
	private static Set<Integer> getUpgradeableLocationIds(MapUpgradePath upgradePath) {
		Set<Integer> upgradeableEntries = new HashSet<Integer>();
		
		// A null path gives an empty set, so no fetch is started and slide 1 offers only Close.
		if (upgradePath != null) {
			switch (upgradePath) {
			
				case OSM_TO_ZENTATEC:
					List<GuidePurchaseState> states = getAllGuidesWithOsmMaps();
					
					for (GuidePurchaseState state : states) {
						int guideId = state.getGuideId();
						
						// This location is left out here and in hasOldMaps, so it never makes the
						// wizard appear.
						if (guideId != USA_LOCATION_ID) {	// The USA is excluded
							upgradeableEntries.add(guideId);
						}
					}
					
					break;
					
				case ZENTATEC_TO_ZENTATEC:
					List<LocationMapEntry> existingMapEntries = getAllLocationMapEntries();
					
					for (LocationMapEntry locationMapEntry : existingMapEntries) {
						upgradeableEntries.add(locationMapEntry.getLocationId());
					}
					
					break;
			}
		}
		
		return upgradeableEntries;
	}
	
	/**
	 * Returns all {@link GuidePurchaseState} entries that have a non-null map timestamp value saved in the
	 * database, as this is an indicator for having an old OSM map stored to the device.
	 * 
	 * @return A List of the relevant GuidePurchaseState entries, may be empty, but not null
	 */
	private static List<GuidePurchaseState> getAllGuidesWithOsmMaps() {
		List<GuidePurchaseState> guidesWithOldMaps = new ArrayList<GuidePurchaseState>();
		
		try {
			GuidePurchaseStateDao dao = DBHelperFactory.getHelper().getGuidePurchaseStateDao();
			List<GuidePurchaseState> states = dao.queryForAll();
			
			if (states != null && !states.isEmpty()) {
				for (GuidePurchaseState state : states) {
					// A non-null map timestamp is the only marker used for an OSM map.
					// removeOsmDatabaseEntries clears it.
					if (state.getTimestampMap() != null) {
						guidesWithOldMaps.add(state);
					}
				}
			}
		} catch (SQLException e) {
			TwLog.w(MapUpgradeFragment.class, "Could not retrieve GuidePurchaseStates!");
			e.printStackTrace();
		}
		
		return guidesWithOldMaps;
	}
	
	/**
	 * This method queries the database to get all currently stored map location entries for upgrading
	 * them to a new version
	 * 
	 * @return The current location map entries, an empty List if the query failed
	 */
	private static List<LocationMapEntry> getAllLocationMapEntries() {
		List<LocationMapEntry> mapEntries = new ArrayList<LocationMapEntry>();
		
		try {
			// On failure the empty list created above is returned, never null.
			mapEntries = DBHelperFactory.getHelper().getLocationMapEntryDao().queryForAll();
		} catch (SQLException e) {
			TwLog.w(MapUpgradeFragment.class, "Could not retrieve location map entries!");
			e.printStackTrace();
		}
		
		return mapEntries;
	}
	
	/**
	 * Checks the Application-local database for outdated maps, depending on the current upgrade path:
	 * 
	 * <ol>
	 * <li>OSM to Skobbler: {@link GuidePurchaseState}s with an OSM map timestamp</li>
	 * <li>Skobbler to Skobbler: {@link LocationMapEntry}s with an outdated <code>version</code></li>
	 * </ol>
	 * 
	 * @param context A used Context
	 * 
	 * @return <code>true</code> if any outdated map could be found, <code>false</code> otherwise.
	 * 			If there are currently no map entries stored in the Application's database <code>false</code>
	 * 			will also be returned
	 */
	public static boolean hasOldMaps(Context context) {
		boolean result = false;
		
		UserSharedPreferences preferences = new UserSharedPreferences(context.getApplicationContext());
		MapUpgradePath upgradePath = preferences.getCurrentMapsUpgradePath();
	
		// switch on a null enum throws a NullPointerException, so callers must only call this when
		// a path is stored. checkForMapsUpgrade calls it only when the path is non-null.
		switch (upgradePath) {
			
			case ZENTATEC_TO_ZENTATEC:
				// Just check if we got location map entries with old versions...
				String maxSkobblerVersion = context.getString(R.string.zentatec_max_version);
				
				try {
					// Any stored entry whose version differs from the maximum counts as outdated,
					// including entries with a newer version.
					result = DBHelperFactory.getHelper().getLocationMapEntryDao().queryBuilder()
										 .where().ne("version", maxSkobblerVersion).countOf() != 0;
				} catch (SQLException e) {
					TwLog.w(MapUpgradeFragment.class, "Could not check for outdated Skobbler map entries!");
				}
				
				break;
				
			case OSM_TO_ZENTATEC:
				List<GuidePurchaseState> states = getAllGuidesWithOsmMaps();
				
				// See, if the guide entries have OSM maps saved
				if (states.size() != 0) {
					for (GuidePurchaseState state : states) {
						if (state.getGuideId() != USA_LOCATION_ID) {
							if (state.getTimestampMap() != null) {
								result = true;
								break;
							}
						}
					}
				}
				
				break;
				
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * Updates the total download size
	 * 
	 * @param listItems The List of {@link LocationMapEntry} to use for calculation
	 */
	private void updateTotalDownloadSize(Collection<LocationMapEntry> listItems) {
		mTotalSelectedSize = 0;
		
		for (LocationMapEntry entry : listItems) {
			mTotalSelectedSize += entry.getFileSize();
		}
		
		// The readable size is built from the sum of the file sizes. With two entries of 10 and 5
		// units the total is 15 before formatting.
		String readableSize = StringUtils.getReadableFileSize(mTotalSelectedSize, "#");
		
		mSlide2TotalDownloadSize.setText(getString(R.string.map_upgrade_fragment_total_size, readableSize));
	}
	
	/**
	 * Updates the item count of the shown list view
	 * 
	 * @param items The current amount of items displayed
	 */
	private void updateItemCount(int items) {
		// Only counts above 1 use the plural string, so 0 and 1 both use the singular.
		int resIdItemCount = items > 1 ? R.string.common_items : R.string.common_item;
		mListItemCount.setText(String.valueOf(items) + " " + getString(resIdItemCount));	
	}
	
	/**
	 * Updates the text displayed in the Slide 2 progress TextView.
	 *  
	 * @param processedItems The number of the item currently being upgraded
	 * @param totalItems The number of all items to process
	 * @param progressName The name of the item currently being upgraded
	 */
	private void updateDownloadProgress(int processedItems, int totalItems, String progressName) {
		String progressText = getString(R.string.map_upgrade_upgrading_map, processedItems, totalItems, progressName);
		
		mSlide2UpgradeProgress.setText(progressText);
	}
	
	/**
	 * Deletes old Skobbler map files that aren't going to be used any longer. This is asynchronous and returns
	 * immediately. No exceptions will be thrown, and potential success is not validated afterwards.
	 * 
	 * @param context The used {@link Context}
	 * @param oldVersion The old version to delete
	 */
	public static void purgeOutdatedSkobblerMapFilesAsync(Context context, String oldVersion) {
		// Determine outdated map data directory (SDK data path is /SKMaps/ !)
		File outdatedSKMapsDir = new File(StorageManager.getInstance().getFilesDir(),
										  "SKMaps" + File.separator + "Maps" + File.separator + "v1" + File.separator + oldVersion);
		StorageHelper.deleteFileOrDirAsync(outdatedSKMapsDir);
	}
	
	private int mCurrentUpgradeItem;
	private int mTotalItemsToUpgrade;
	
	private ZoomToTargetSlow mZoomInToTargetSlow;
	
	/**
	 * Checks whether an upgrade of map files is needed and, depending on the network state, either starts the
	 * {@link MapUpgradeActivity} or informs the user.
	 * 
	 * @param activity The calling activity
	 * 
	 * @see MapUpgradeActivity
	 */
	public static void checkForMapsUpgrade(AbstractFragmentActivity activity) {
		Context context = activity.getApplicationContext();
		
		if (!SingleGuideAppUtils.isNonValueSingleGuideApp(context)) {
			AppState appState = (AppState) activity.getApplication();
			
			String maxSkobblerVersion = context.getString(R.string.zentatec_max_version);
			
			UserSharedPreferences preferences = new UserSharedPreferences(context);
			MapUpgradePath upgradePath = preferences.getCurrentMapsUpgradePath();
			
			// No current Skobbler version (after the first startup) means OSM maps were used before
			String currentSkobblerVersion = preferences.getSkobblerCurrentVersion();
			
			ServerConfig serverConfig = appState.getServerConfig();
			boolean isOnline = NetworkManagerInterface.Status.CONNECTED.equals(activity.getNetworkManager().getStatus());
			List<String> skobblerAvailableVersions;
	        
	        if (serverConfig != null) {
	        	skobblerAvailableVersions = serverConfig.getSkobblerAvailableVersions();
	        } else {
	        	skobblerAvailableVersions = new ArrayList<String>();
	        }
	        
	        // If the server lists versions but not the bundled maximum, no upgrade is offered and
	        // only a warning is shown. An empty or missing list skips this check.
	        if (!skobblerAvailableVersions.isEmpty() && !skobblerAvailableVersions.contains(maxSkobblerVersion)) {
	        	activity.getDialogManager().showInfo(activity.getString(R.string.map_upgrade_offline_warning_zentatec_to_zentatec_critical));
	        } else {
				// The first startup is excluded, because a fresh install has no current version
				// but also no OSM maps.
				if (currentSkobblerVersion == null && !preferences.isFirstStartup()) {
					upgradePath = MapUpgradePath.OSM_TO_ZENTATEC;
				} else if (currentSkobblerVersion != null && !maxSkobblerVersion.equals(currentSkobblerVersion)) {
					upgradePath = MapUpgradePath.ZENTATEC_TO_ZENTATEC;
				}
				
				preferences.setCurrentMapsUpgradePath(upgradePath);
				
				// Propose the user a map files upgrade
				if (upgradePath == null) {
					// With no path there is nothing to upgrade, so the maximum version is simply
					// recorded as current.
					preferences.setSkobblerCurrentVersion(maxSkobblerVersion);
				} else {
					// The full map data wipe happens once per maximum version, tracked by a
					// preference flag set right after the task is started.
					if (!preferences.deletedOldMapFiles(maxSkobblerVersion)) {
						// Delete ALL maps from ALL providers ASYNCHRONOUSLY
						new DeleteAllMapDataTask(MapProviderFactory.getMapProvider(context)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						
						preferences.setDeletedOldMapFiles(maxSkobblerVersion);
					}
					
					boolean hasOldMaps = hasOldMaps(context);
					
					// Show the upgrade wizard as soon as we have found outdated map entries but ONLY
					// if there is a network connection, otherwise display an info dialog
					if (preferences.mapVersionUpgradeWizardShown(maxSkobblerVersion)) {
						if (!hasOldMaps) {
							// Reset if there are no old map versions saved
							preferences.setCurrentMapsUpgradePath(null);
						}
					} else if (isOnline && hasOldMaps) {
						// This tasks starts execution immediately
						updateMapGuideMappingsForExistingGuides(context);
						
						// Start the actual activity that does the necessary work
						activity.startActivity(new Intent(context, MapUpgradeActivity.class));
					} else if (!isOnline && hasOldMaps) {
						String offlineMessage;
						
						if (MapUpgradePath.OSM_TO_ZENTATEC.equals(upgradePath)) {
							offlineMessage = activity.getString(R.string.map_upgrade_offline_warning_osm_to_zentatec);
							
							// Make sure no other offline error occurs afterwards by setting the maximum version to be the current map version
							preferences.setSkobblerCurrentVersion(maxSkobblerVersion);
						} else {
							// UpgradePath == ZENTATEC_TO_ZENTATEC
							offlineMessage = activity.getString(R.string.map_upgrade_offline_warning_zentatec_to_zentatec);
						}
						
						activity.getDialogManager().showInfo(offlineMessage);
					}
				}
	        }
		}
	}
	
	/**
	 * Requests the available maps for all downloaded guides without caring about the response data,
	 * it's just about updating the guide to map ID mapping in the local database. This method 
	 * starts the execution immediately so it will run in background!
	 * 
	 * @param context The {@link Context} to use
	 */
	public static void updateMapGuideMappingsForExistingGuides(Context context) {
		// This starts the task at once on the default AsyncTask executor. Results only update the
		// database through the requests.
		new LocationMapGuideMappingsUpdate().execute(context);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Update download size if any of the items was checked
		updateTotalDownloadSize(mAdapter.getCheckedItems());
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onMapViewCreated() {
		// The map starts fully zoomed out and centered. The delayed runnable then zooms in slowly,
		// which gives the intro animation.
		mMapProvider.setZoomLevel(mMapProvider.getAbsoluteMinimumZoomLevel(), false);
		
		Location targetLocation = LocationManager.getInstance().getLastKnownLocation();
		
		// Fall back to the office location in the case of having no last known location
		if (targetLocation == null) {
			// Without a known location the map centers on a fixed fallback, and the provider is
			// not told of a location change.
			targetLocation = LocationManager.GARSAVEX_OFFICE_LOCATION;
		} else {
			// Only in this case, we need to set the new location
			mMapProvider.notifyLocationChanged(targetLocation);
		}
		
		// Rotation is turned off only where the provider supports it.
		if (mMapProvider.supportsMapRotation()) {
			mMapProvider.enableManualMapRotation(false);
		}
		
		mMapProvider.centerOnLocation(targetLocation, false);
		
		// Zoom in slowly after a delay
		mHandler.postDelayed(mZoomInToTargetSlow, MAP_ZOOM_DELAY);
		
		dismissWaitingDialog();
	}
	
	@Override
	public void onZoomLevelChanged(float zoomLevel, BoundingBox currentViewportBoundingBox) {
		// Do nothing
	}

	@Override
	public void onMapPanned(BoundingBox currentViewportBoundingBox) {
		// Do nothing
	}

	@Override
	public boolean onPoiTapped(int poiId, double latitude, double longitude, float xPointerOffset, float yPointerOffset) {
		// All tap events are consumed, so the intro map stays non-interactive.
		return true;	// Consume the event
	}
	
	@Override
	public boolean onWayPointTapped(MapWayPoint wayPoint, double latitude, double longitude, float xPointerOffset, 
			float yPointerOffset) {
		return true;	// Consume the event
	}
	
	@Override
	public boolean onFacilityTapped(Facility facility, double latitude, double longitude, 
			float xPointerOffset, float yPointerOffset) {
		return true;	// Consume the event
	}
	
	@Override
	public boolean onTripItemTapped(PlaceListItem tripItem, PlaceList trip, double latitude, double longitude, 
									float xPointerOffset, float yPointerOffset) {
		return true;	// Consume the event
	}
	
	@Override
	public boolean onOsmSearchItemTapped(OsmSearchItem osmSearchItem, double latitude, double longitude, 
			float xPointerOffset, float yPointerOffset) {
		return true;	// Consume the event
	}
	
	@Override
	public boolean onDroppedPinTapped(double latitude, double longitude, float xPointerOffset, float yPointerOffset) {
		return true;	// Consume the event
	}
	
	@Override
	public boolean onMapTapped(double latitude, double longitude, float xPointerOffset, float yPointerOffset) {
		return true;	// Consume the event
	}
	
	@Override
	public void onMapLongPressed(double latitude, double longitude, float xPointerOffset, float yPointerOffset) {
		// No-op
	}
	
	@Override
	public void onRouteShown(int routeId) {
		// No-op, this class does not deal with Routes
	}
	
	@Override
	public void onRouteDismissed(int routeId) {
		// No-op
	}
	
	@Override
	public void onRouteCalculationFailed() {
		// No-op, as from onRouteShown
	}
}
