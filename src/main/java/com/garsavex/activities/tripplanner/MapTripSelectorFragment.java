/*
 * Lets the user choose which place lists, given with their geo coordinates, appear on a trip map.
 * The guide ID, user ID, full list set and current selection come from the arguments on first
 * creation or from saved state afterwards, and onSaveInstanceState writes them back under the same
 * keys. Row i of the recycler view is built from element i of the full list. Each toggle or select
 * all/none click updates the selection, posts a MapPlaceListsSelectedEvent on the default
 * EventBus, refreshes the rows and resets the two buttons.
 */
package com.garsavex.activities.tripplanner;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.models.PlaceList;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MapTripSelectorFragment extends AbstractFragment
		implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
		BaseRecyclerViewAdapter.OnItemIconClickListener
{

	/**
	 * Bundle keys shared by the fragment arguments and the saved instance state, so parseArguments
	 * reads either source the same way.
	 */
	static final String KEY_GUIDE_ID = "KEY_GUIDE_ID";

	static final String KEY_ALL_PLACE_LISTS_WITH_GEO_COORDINATES = "KEY_ALL_PLACE_LISTS_WITH_GEO_COORDINATES";

	static final String KEY_SELECTED_PLACE_LISTS = "KEY_SELECTED_PLACE_LISTS";

	static final String KEY_USER_ID = "KEY_USER_ID";

	/**
	 * The select all/none buttons are shown only when there are at least this many lists; with 3
	 * lists their container is GONE.
	 */
	private static final int MIN_LIST_COUNT_FOR_BUTTONS = 4;

	private int mGuideId;


	private long mUserId;
	/**
	 * Its order defines row positions, and onItemPrimaryAction relies on this to find the list for
	 * a tapped row.
	 */
	private ArrayList<PlaceList> mAllPlaceListsWithGeoCoordinates;

	/**
	 * The currently chosen lists, changed in place by the click handlers and saved with the
	 * instance state.
	 */
	private ArrayList<PlaceList> mSelectedPlaceLists;

	private RecyclerView mRecyclerView;

	private PlaceListLinearEntryModelAdapter mAdapter;

	private Toolbar mFakeAppBar;

	private Button mSelectAll;
	private Button mSelectNone;

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.fragment_map_trip_selector;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The adapter is created here rather than in onCreateView so it outlives view destruction;
		// onCreateView only refills its data.
		mAdapter = new PlaceListLinearEntryModelAdapter(getActivity());
		mAdapter.setOnItemPrimaryActionListener(this);
		mAdapter.setOnItemIconClickListener(this);

		// Runs after the adapter exists and throws IllegalArgumentException when required data is
		// absent, so the fragment cannot be created without it.
		parseArguments(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		mContentView = super.onCreateView(inflater, container, savedInstanceState);

		mFakeAppBar = (Toolbar) findViewById(R.id.MapTripSelectorFragment_FakeAppBar);

		// The host must be an AppCompatActivity or this cast fails. The in-layout toolbar becomes
		// the support action bar, with an up arrow and the select-trips title.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setSupportActionBar(mFakeAppBar);

		ActionBar supportActionbar = activity.getSupportActionBar();
		if (supportActionbar != null)
		{
			supportActionbar.setHomeButtonEnabled(true);
			supportActionbar.setDisplayHomeAsUpEnabled(true);
			supportActionbar.setTitle(R.string.trip_planner_select_trips);
		}

		mRecyclerView = (RecyclerView) findViewById(R.id.MapTripSelectorFragment_RecyclerView);

		mSelectAll = (Button) findViewById(R.id.MapTripSelectorFragment_SelectAll);
		mSelectNone = (Button) findViewById(R.id.MapTripSelectorFragment_SelectNone);

		// The fragment handles both buttons itself; onClick tells them apart by view ID.
		mSelectAll.setOnClickListener(this);
		mSelectNone.setOnClickListener(this);

		// Initially, we hide these buttons unless showing them makes sense.
		View buttonContainer = findViewById(R.id.MapTripSelectorFragment_ButtonContainer);
		List<PlaceListLinearEntryModel> models = createModels();
		// These models are built only to count rows.
		buttonContainer.setVisibility(models.size() >= MIN_LIST_COUNT_FOR_BUTTONS ? View.VISIBLE : View.GONE);

		configureRecyclerView();

		// Models are rebuilt from the field lists each time the view is created, so check marks
		// match the current selection after the view is recreated.
		mAdapter.setDataSource(createModels());
		mRecyclerView.setAdapter(mAdapter);

		// Must run after both buttons are looked up, since it enables or disables them.
		updateButtonStates();

		return mContentView;
	}

	private void updateButtonStates()
	{
		// Example: with 5 lists and 5 selected, Select All is disabled and Select None enabled;
		// with 0 selected only Select All is enabled.
		int totalCount = mAllPlaceListsWithGeoCoordinates.size();
		int selectedCount = mSelectedPlaceLists.size();
		mSelectAll.setEnabled(selectedCount < totalCount);
		mSelectNone.setEnabled(selectedCount > 0);
	}

	private List<PlaceListLinearEntryModel> createModels()
	{
		int allListCount = mAllPlaceListsWithGeoCoordinates.size();
		List<PlaceListLinearEntryModel> models =
				new ArrayList<>(allListCount);

		PlaceList list;
		for (int i = 0; i < allListCount; i++)
		{
			// Selection is decided by PlaceList equality through contains, one linear scan of the
			// selection per row.
			list = mAllPlaceListsWithGeoCoordinates.get(i);
			models.add(new PlaceListLinearEntryModel(
					list.getName(),
					list.getColor(),
					mSelectedPlaceLists.contains(list)));
		}

		return models;
	}

	@Override
	public void onDestroyView()
	{
		// Drops view references so the destroyed view hierarchy is not held while the fragment
		// instance lives on.
		mRecyclerView = null;
		mFakeAppBar = null;
		mSelectAll = null;
		mSelectNone = null;
		super.onDestroyView();
	}

	private void configureRecyclerView()
	{
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
	}

	private void parseArguments(Bundle savedInstanceState)
	{
		Bundle argsForData;
		// Saved state takes precedence over arguments because it carries the user's latest
		// selection.
		if (savedInstanceState != null)
		{
			argsForData = savedInstanceState;
		}
		else
		{
			argsForData = getArguments();
		}

		// -1 marks a missing value for both IDs, so a real ID of -1 is rejected as well.
		mGuideId = argsForData.getInt(KEY_GUIDE_ID, -1);
		if (mGuideId == -1)
		{
			throw new IllegalArgumentException("Must pass guide ID!");
		}

		mUserId = argsForData.getLong(KEY_USER_ID, -1);
		if (mUserId == -1)
		{
			throw new IllegalArgumentException("Must pass user ID!");
		}

		//noinspection unchecked
		mAllPlaceListsWithGeoCoordinates =
				(ArrayList<PlaceList>) argsForData.getSerializable(KEY_ALL_PLACE_LISTS_WITH_GEO_COORDINATES);

		if (mAllPlaceListsWithGeoCoordinates == null)
		{
			throw new IllegalArgumentException("All lists must not be null!");
		}

		//noinspection unchecked
		mSelectedPlaceLists =
				(ArrayList<PlaceList>) argsForData.getSerializable(KEY_SELECTED_PLACE_LISTS);

		if (mSelectedPlaceLists == null)
		{
			throw new IllegalArgumentException("Selected lists must not be null!");
		}
	}


	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_GUIDE_ID, mGuideId);
		outState.putLong(KEY_USER_ID, mUserId);
		outState.putSerializable(KEY_ALL_PLACE_LISTS_WITH_GEO_COORDINATES, mAllPlaceListsWithGeoCoordinates);
		outState.putSerializable(KEY_SELECTED_PLACE_LISTS, mSelectedPlaceLists);
	}

	@Override
	public void onClick(View v)
	{
		// Any click other than Select All is handled as Select None.
		boolean select = v.getId() == R.id.MapTripSelectorFragment_SelectAll;

		// Clearing before adding all keeps the selection free of duplicates.
		mSelectedPlaceLists.clear();
		if (select)
		{
			mSelectedPlaceLists.addAll(mAllPlaceListsWithGeoCoordinates);
		}
		EventBus.getDefault().post(new MapPlaceListsSelectedEvent(mSelectedPlaceLists));

		// The existing models are updated and the whole set is notified, instead of building new
		// adapter data.
		List<PlaceListLinearEntryModel> models = mAdapter.getDataSource();
		for (PlaceListLinearEntryModel model : models)
		{
			model.setIsSelected(select);
		}
		mAdapter.notifyDataSetChanged();

		updateButtonStates();
	}

	@Override
	public void onItemIconClick(int position)
	{
		// Tapping the icon behaves exactly like tapping the row.
		onItemPrimaryAction(position);
	}

	@Override
	public void onItemPrimaryAction(int position)
	{
		PlaceListLinearEntryModel model = mAdapter.getItem(position);
		// The same position indexes the full list because the models were created in its order.
		PlaceList list = mAllPlaceListsWithGeoCoordinates.get(position);

		// Toggle.
		final boolean isSelected = !model.isSelected();

		if (isSelected)
		{
			mSelectedPlaceLists.add(list);
		}
		else
		{
			mSelectedPlaceLists.remove(list);
		}
		EventBus.getDefault().post(new MapPlaceListsSelectedEvent(mSelectedPlaceLists));

		model.setIsSelected(isSelected);
		// Only the tapped row is redrawn.
		mAdapter.notifyItemChanged(position);

		updateButtonStates();
	}
}
