/*
 * Shows one trip of a guide as a grid of cards, with loading, empty and filled states,
 * drag-to-reorder and swipe-to-refresh sync. onCreate reads the trip, guide and fallback data,
 * registers on the EventBus and starts LoadPlaceListItemsTask; its PlaceListItemsLoadedEvent fills
 * mMappings, mItemIdToPoiMap and the adapter's card list. Later bus events for adds, removals,
 * updates, restrictions, purchases and syncs patch those three structures in place. mMappings
 * holds the trip order and sequences, while the card list also carries header cards (sign-in
 * prompt or sync text, date range) ahead of the item cards. The two are linked by the mapping ID
 * that each item card uses as its own ID. Registration on the bus comes before loading starts, so
 * the loaded event has a subscriber when it is posted.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.PoiGridActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListDataType;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.sscdisplay.SscVisualIdentityManager;
import com.garsavex.view.GridSpacingItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TripFragment extends AbstractFragment
		implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
		BaseRecyclerViewAdapter.OnItemPopupMenuListener,
		SwipeRefreshLayout.OnRefreshListener {
	
	/**
	 * These keys are used both for the fragment arguments and for the saved instance state, so
	 * parseArguments can read either bundle the same way.
	 */
	static final String KEY_PLACE_LIST = "PLACE_LIST";
	static final String KEY_FALLBACK_NAME = "FALLBACK_NAME";
	static final String KEY_GUIDE = "KEY_GUIDE";
	static final String KEY_FALLBACK_CHAPTER = "FALLBACK_CHAPTER";
	
	/**
	 * One interpolator shared by every fade-in animation in this fragment.
	 */
	private Interpolator mInterpolator;
	
	/**
	 * The trip on display; it is replaced when a refreshed or updated event for the same list
	 * arrives.
	 */
	private PlaceList mPlaceList;
	private Guide mGuide;
	
	/**
	 * The running load, kept so it can be cancelled when a new load starts or the fragment is
	 * destroyed.
	 */
	private LoadPlaceListItemsTask mLoadPlaceListItemsTask;
	/**
	 * True from startPlaceListItemsLoading until the loaded event; while true, onCreateOptionsMenu
	 * adds no actions.
	 */
	private boolean mIsLoading;
	
	/**
	 * Created in onCreate, so it outlives view recreation and keeps its cards when the view is
	 * rebuilt.
	 */
	private PlaceListItemGridCardModelAdapter mAdapter;
	/**
	 * Required to be non-empty by parseArguments; it is passed on to EditTripActivity.
	 */
	private String mFallbackName;
	/**
	 * Chapter opened by the fallback button on an empty trip; when null, the button is never
	 * shown. The loaded event replaces it.
	 */
	private ServerSideChapter mFallbackChapter;
	
	/**
	 * False until the first loaded event has been handled; showPlaceListItems animates only for
	 * that first load.
	 */
	private volatile boolean mInitialLoadingCompleted;
	
	/**
	 * Maps place list item IDs to their POIs; a null value, as put by the item-added handler,
	 * marks the POI as unavailable.
	 */
	private Map<UUID, ServerSideChapter> mItemIdToPoiMap;
	
	/**
	 * Mappings in trip order. An index here differs from the adapter position by the number of
	 * header cards. The list is null until the first loaded event.
	 */
	private List<PlaceListToPlaceListItem> mMappings;
	
	private View mLoadingProgress;
	private RecyclerView mRecyclerView;
	private TextView mEmptyMessage;
	private Button mFallbackChapterButton;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_trip;
	}
	
	/**
	 * Builds the adapter and reads the arguments before any view exists, and starts loading here
	 * so the load is not repeated when only the view is recreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mInterpolator = new AccelerateDecelerateInterpolator();
		
		mAdapter = new PlaceListItemGridCardModelAdapter(getActivity());
		mAdapter.setOnItemPrimaryActionListener(this);
		mAdapter.setOnItemPopupMenuListener(this);
		
		// Throws IllegalArgumentException when the trip, fallback name or guide is missing.
		parseArguments(savedInstanceState);
		
		EventBus.getDefault().register(this);
		
		// Reset before loading so the first loaded event fades its views in.
		setInitialLoadingCompleted(false);
		startPlaceListItemsLoading();
		
		setHasOptionsMenu(true);
	}
	
	/**
	 * Binds the views, sets the cover, title and colour, and then shows either the cards already
	 * loaded or the loading indicator.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		setPrimaryColor(mPlaceList.getColor());
		
		loadGuideCover();
		updateTitleAndColor();
		
		mLoadingProgress = findViewById(R.id.TripPlannerTripFragment_LoadingProgress);
		mRecyclerView = (RecyclerView) findViewById(R.id.TripPlannerTripFragment_RecyclerView);
		mEmptyMessage = (TextView) findViewById(R.id.TripPlannerTripFragment_EmptyMessage);
		mFallbackChapterButton = (Button) findViewById(R.id.TripPlannerTripFragment_FallbackChapterButton);
		
		mEmptyMessage.setText(R.string.trip_planner_trip_empty_message);
		mFallbackChapterButton.setText(getString(R.string.common_open_attractions, mGuide.getName()));
		mFallbackChapterButton.setOnClickListener(this);
		// The button stays hidden until showPlaceListItems decides that the trip is empty and a
		// fallback chapter exists.
		mFallbackChapterButton.setAlpha(0f);
		mFallbackChapterButton.setVisibility(View.GONE);
		
		configureRecyclerView();
		
		// Cards are already present when the view is rebuilt after a load has finished; otherwise
		// the progress indicator shows at once, without a fade.
		if (!mAdapter.isEmpty()) {
			showPlaceListItems(true);
		} else {
			showLoading(false);
		}
		
		return mContentView;
	}
	
	/**
	 * Pull-to-refresh is allowed only for a signed-in user (a user ID of 0 means signed out), and
	 * the "last synced" text is refreshed each time the fragment starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		long userId = UserAccountManager.getInstance().getSignedInUserId();
		boolean isUserSignedIn = userId != 0;
		mSwipeRefreshLayout.setEnabled(isUserSignedIn);
		
		if (isUserSignedIn && !mAdapter.isEmpty()) {
			List<PlaceListItemGridCardModel> dataSource = mAdapter.getDataSource();
			PlaceListItemGridCardModel firstItem = dataSource.get(0);
			
			// Only a TextCardModel at position 0 is rebuilt; a sign-in prompt or date card in that
			// slot is left unchanged.
			if (firstItem instanceof TextCardModel) {
				dataSource.remove(0);
				dataSource.add(0, new TextCardModel(TripPlannerDecorationHelper
						.getPlaceListsLastSyncedMessage(TripPlannerDataHelper.getTripsLastSyncedSeconds(userId),
								getActivity())));
				mAdapter.notifyItemChanged(0);
			}
		}
	}
	
	/**
	 * Writes the same keys that parseArguments reads. A recreated fragment then restores the
	 * latest trip and fallback chapter instead of the original arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(KEY_PLACE_LIST, mPlaceList);
		outState.putSerializable(KEY_FALLBACK_NAME, mFallbackName);
		outState.putSerializable(KEY_GUIDE, mGuide);
		
		outState.putSerializable(KEY_FALLBACK_CHAPTER, mFallbackChapter);
	}
	
	/**
	 * Clears the view references so that callbacks running after the view is gone find null; the
	 * delayed runnable in removeItemFromPlaceListAsync relies on this.
	 */
	@Override
	public void onDestroyView() {
		mEmptyMessage = null;
		mLoadingProgress = null;
		mRecyclerView = null;
		mSwipeRefreshLayout = null;
		
		super.onDestroyView();
	}
	
	/**
	 * Unregisters first so no event handler runs during teardown, then cancels any pending load.
	 */
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		
		if (mLoadPlaceListItemsTask != null) {
			mLoadPlaceListItemsTask.cancel(true);
			mLoadPlaceListItemsTask = null;
		}
		
		mAdapter.onDestroy();
		super.onDestroy();
	}
	
	/**
	 * Adds nothing while loading. The edit action is skipped for the My Pins list, and the map
	 * action is added once if at least one item has valid coordinates. showPlaceListItems
	 * invalidates the menu after a load.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		if (!mIsLoading) {
			if (!mPlaceList.isMyPinsList()) {
				inflater.inflate(R.menu.menu_trip_fragment, menu);
			}
			
			for (PlaceListToPlaceListItem mapping : mMappings) {
				PlaceListItem item = mapping.getPlaceListItem();
				if (item.hasValidCoordinates()) {
					inflater.inflate(R.menu.menu_action_map, menu);
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.action_edit: {
				ActivityHelper.transitionSlideUp(getActivity());
				startActivity(EditTripActivity.newIntent(mPlaceList, mFallbackName, getActivity()));
				break;
			}
			case R.id.action_map: {
				Intent intent = new Intent(getActivity(), MapActivity.class);
				// The trip is wrapped in an ArrayList so the extra can be stored as Serializable;
				// the map is told to hide POIs that are not in the trip.
				intent.putExtra("enabled_place_lists", new ArrayList<>(Collections.singletonList(mPlaceList)));
				intent.putExtra("disable_non_trip_pois", true);
				intent.putExtra("current_guide", mGuide);
				startActivity(intent);
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled;
	}
	
	/**
	 * A saved state takes priority over the original arguments. The fallback chapter is optional,
	 * while the other three values are enforced.
	 */
	private void parseArguments(Bundle savedInstanceState) {
		Bundle arguments = null;
		
		if (savedInstanceState != null) {
			arguments = savedInstanceState;
		} else {
			arguments = getArguments();
		}
		
		mPlaceList = (PlaceList) arguments.getSerializable(KEY_PLACE_LIST);
		if (mPlaceList == null) {
			throw new IllegalArgumentException("PlaceList must not be null!");
		}
		mFallbackName = arguments.getString(KEY_FALLBACK_NAME);
		if (TextUtils.isEmpty(mFallbackName)) {
			throw new IllegalArgumentException("Fallback name must not be empty or null!");
		}
		mGuide = (Guide) arguments.getSerializable(KEY_GUIDE);
		if (mGuide == null) {
			throw new IllegalArgumentException("Guide must not be null!");
		}
		
		mFallbackChapter = (ServerSideChapter) arguments.getSerializable(KEY_FALLBACK_CHAPTER);
	}
	
	/**
	 * Loads the guide cover with a blur transformation. Once the image is ready, the content
	 * view's background is removed after 1000 ms. Returning false from both callbacks lets Glide
	 * apply the result or the error to the ImageView itself.
	 */
	protected void loadGuideCover() {
		final String imagePath = PhotoManager.getGuideCoverImagePath(getApplicationContext(), mGuide.getGuideId());
		Glide.with(getApplicationContext())
				.load(imagePath)
				.transform(new BlurTransformation(getApplicationContext()))
				.diskCacheStrategy(PhotoManager.getDiskCacheStrategy(imagePath))
				.listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target,
							boolean isFirstResource) {
						return false;
					}
					
					@Override
					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
							boolean isFromMemoryCache, boolean isFirstResource) {
						ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000);
						return false;
					}
				})
				.into((ImageView) findViewById(R.id.guide_cover));
	}
	
	/**
	 * Does nothing when the fragment is detached, and only logs a warning when the host activity
	 * is not an AbstractFragmentActivity.
	 */
	private void updateTitleAndColor() {
		if (isAdded()) {
			Activity activity = getActivity();
			if (!(activity instanceof AbstractFragmentActivity)) {
				TwLog.w(getClass(),
						"Parent Activity is not an AbstractFragmentActivity, cannot update title and color!");
			} else {
				setTitle(mPlaceList.getName());
				setPrimaryColor(mPlaceList.getColor());
			}
		}
	}
	
	/**
	 * Orientation stays locked until the loaded event unlocks it. Any previous task is cancelled
	 * before the new one starts on the parallel thread pool, rather than on the serial default
	 * executor.
	 */
	private void startPlaceListItemsLoading() {
		ActivityHelper.lockOrientation(getActivity());
		
		mIsLoading = true;
		if (mLoadPlaceListItemsTask != null) {
			mLoadPlaceListItemsTask.cancel(true);
		}
		mLoadPlaceListItemsTask = new LoadPlaceListItemsTask();
		mLoadPlaceListItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mPlaceList, mGuide,
				getApplicationContext());
	}
	
	/**
	 * The span sizes come from the adapter, so header cards can span a different number of columns
	 * than item cards. The swipe layout is bound here, so the reference exists only while the view
	 * exists.
	 */
	private void configureRecyclerView() {
		mRecyclerView.setHasFixedSize(true);
		
		// The column count comes from resources, so it can differ between device configurations.
		int columnCount = getResources().getInteger(R.integer.full_width_grid_trip_planner_column_count);
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
		layoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(columnCount));
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(columnCount,
				getResources().getDimensionPixelSize(R.dimen.card_view_item_divider), true));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		
		ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchCallback());
		helper.attachToRecyclerView(mRecyclerView);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.TripPlannerTripFragment_SwipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_accent));
		mSwipeRefreshLayout.setOnRefreshListener(this);
	}
	
	/**
	 * Shows only the progress indicator; every other view is hidden with its alpha reset to 0,
	 * ready for a later fade-in.
	 */
	private void showLoading(boolean animate) {
		mLoadingProgress.setVisibility(View.VISIBLE);
		if (animate) {
			mLoadingProgress.setAlpha(0f);
			mLoadingProgress.animate()
					.alpha(1f)
					.setInterpolator(mInterpolator)
					.setDuration(300)
					.start();
		} else {
			mLoadingProgress.setAlpha(1f);
		}
		mRecyclerView.setVisibility(View.GONE);
		mRecyclerView.setAlpha(0f);
		mEmptyMessage.setVisibility(View.GONE);
		mEmptyMessage.setAlpha(0f);
		mFallbackChapterButton.setVisibility(View.GONE);
		mFallbackChapterButton.setAlpha(0f);
	}
	
	/**
	 * Chooses what to show from the adapter contents: the grid when there are cards, otherwise the
	 * empty message, plus the fallback button if a fallback chapter exists. Views to show are
	 * faded in 300 ms after being made visible, over 300 ms, when animate is set.
	 */
	private void showPlaceListItems(final boolean animate) {
		if (isViewDestroyed()) {
			return;
		}
		
		// The menu depends on mIsLoading and mMappings, which may have just changed.
		getActivity().supportInvalidateOptionsMenu();
		
		// The adapter is attached on the first display only, so the grid never shows before data
		// is ready.
		if (mRecyclerView.getAdapter() != mAdapter) {
			mRecyclerView.setAdapter(mAdapter);
		}
		
		boolean isEmpty = mAdapter.isEmpty();
		List<? extends View> visibleViews;
		
		if (isEmpty) {
			if (mFallbackChapter != null) {
				visibleViews = Arrays.asList(mEmptyMessage, mFallbackChapterButton);
			} else {
				visibleViews = Collections.singletonList(mEmptyMessage);
			}
		} else {
			visibleViews = Collections.singletonList(mRecyclerView);
		}
		
		List<? extends View> invisibleViews;
		
		if (isEmpty) {
			invisibleViews = Collections.singletonList(mRecyclerView);
		} else {
			if (mFallbackChapter != null) {
				invisibleViews = Arrays.asList(mEmptyMessage, mFallbackChapterButton);
			} else {
				invisibleViews = Collections.singletonList(mEmptyMessage);
			}
		}
		
		mAdapter.notifyDataSetChanged();
		for (final View view : invisibleViews) {
			view.setVisibility(View.GONE);
			view.setAlpha(0f);
		}
		for (final View view : visibleViews) {
			view.setVisibility(View.VISIBLE);
			if (animate) {
				view.setAlpha(0f);
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						view.animate()
								.alpha(1f)
								.setInterpolator(mInterpolator)
								.setDuration(300)
								.start();
					}
				}, 300);
			} else {
				view.setAlpha(1f);
			}
		}
		mLoadingProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Handles a finished load for this trip only: releases the orientation lock, stops the refresh
	 * spinner, stores the mappings, POI map and fallback chapter, and builds the card list.
	 */
	public void onEventMainThread(PlaceListItemsLoadedEvent event) {
		if (!event.isFor(mPlaceList)) {
			return;
		}
		
		ActivityHelper.unlockOrientation(getActivity());
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
		mIsLoading = false;
		
		mMappings = event.getPlaceListItems();
		mItemIdToPoiMap = event.getItemIdToPoiMap();
		mFallbackChapter = event.getFallbackChapter();
		
		TwLog.i(getClass(), new StringBuilder("Loaded PlaceListItems:\n")
				.append(StringUtils.join(mMappings, '\n'))
				.toString());
		
		// Header cards are added only for a non-empty trip, so an empty trip keeps an empty card
		// list. Example: a signed-out user with the prompt enabled and a start date gets [prompt,
		// dates, items…]. A signed-in user who never synced (0 seconds) and set no dates gets only
		// items.
		List<PlaceListItemGridCardModel> cardModels = event.newPlaceListItemCardModels();
		if (!cardModels.isEmpty()) {
			long userId = UserAccountManager.getInstance().getSignedInUserId();
			
			long lastSyncedSeconds = TripPlannerDataHelper.getTripsLastSyncedSeconds(userId);
			Date startDate = mPlaceList.getDateData(PlaceListDataType.TRIP_START_DATE);
			Date endDate = mPlaceList.getDateData(PlaceListDataType.TRIP_END_DATE);
			
			int insertTextPromptCardAt = 0;
			if (userId == 0) {
				if (getResources().getBoolean(R.bool.trip_planner_show_sign_in_prompt_card)) {
					cardModels.add(insertTextPromptCardAt, new SignInPromptCardModel(
							getString(R.string.common_trip_planner_sign_in_hint),
							R.color.color_accent, getActivity(), getLanguage()));
					// Moves the insertion point so that the date card lands after the prompt or
					// sync card.
					insertTextPromptCardAt++;
				}
			} else if (lastSyncedSeconds != 0) {
				cardModels.add(insertTextPromptCardAt, new TextCardModel(TripPlannerDecorationHelper
						.getPlaceListsLastSyncedMessage(lastSyncedSeconds, getActivity())));
				insertTextPromptCardAt++;
			}
			if (startDate != null || endDate != null) {
				cardModels.add(insertTextPromptCardAt, new PlaceListDateRangeCardModel(startDate, endDate));
			}
		}
		
		mAdapter.setDataSource(cardModels);
		// Only the first load fades in; reloads after a refresh replace the cards without
		// animation.
		showPlaceListItems(!mInitialLoadingCompleted);
		
		setInitialLoadingCompleted(true);
	}
	
	/**
	 * Reloads the trip off the main thread; the new trip comes back as PlaceListRefreshedEvent.
	 */
	private void refreshPlaceListAsync() {
		RefreshPlaceListTask task = new RefreshPlaceListTask(mPlaceList);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Matches trips by ID, because the event carries a fresh instance. The new trip's items are
	 * then reloaded through the normal loaded-event path.
	 */
	public void onEventMainThread(PlaceListRefreshedEvent event) {
		if (mPlaceList.getPlaceListId().equals(event.placeList.getPlaceListId())) {
			mPlaceList = event.placeList;
			startPlaceListItemsLoading();
		}
	}
	
	/**
	 * Applies a trip edit without reloading: it recolours item cards, updates or removes the date
	 * card, and adds a date card before the first item card if dates were newly set.
	 */
	public void onEventMainThread(PlaceListUpdatedEvent event) {
		if (!event.isFor(mPlaceList)) {
			return;
		}
		
		mPlaceList = event.getPlaceList();
		updateTitleAndColor();
		
		List<PlaceListItemGridCardModel> cardModels = mAdapter.getDataSource();
		Date startDate = mPlaceList.getDateData(PlaceListDataType.TRIP_START_DATE);
		Date endDate = mPlaceList.getDateData(PlaceListDataType.TRIP_END_DATE);
		
		int insertCardAt = 0;
		// insertCardAt becomes the index of the first item card, or stays 0 if there is none.
		// Example: [sync text, item, item] gives 1, so a new date card goes after the sync text.
		boolean firstItemCardModelPositionDetermined = false;
		boolean cardForDatesExists = false;
		
		int i = 0;
		Iterator<PlaceListItemGridCardModel> cardModelsItr = cardModels.iterator();
		while (cardModelsItr.hasNext()) {
			PlaceListItemGridCardModel cardModel = cardModelsItr.next();
			if (cardModel instanceof PlaceListItemCardModel) {
				if (!firstItemCardModelPositionDetermined) {
					firstItemCardModelPositionDetermined = true;
					insertCardAt = i;
				}
				PlaceListItemCardModel itemCardModel = (PlaceListItemCardModel) cardModel;
				itemCardModel.setColor(mPlaceList.getColor());
			} else if (cardModel instanceof PlaceListDateRangeCardModel) {
				cardForDatesExists = true;
				if (startDate != null || endDate != null) {
					((PlaceListDateRangeCardModel) cardModel).setDates(startDate, endDate);
				} else {
					// Removes the element through the iterator so that the ongoing iteration stays
					// valid.
					cardModelsItr.remove();
				}
			}
			
			i++;
		}
		
		if (!cardForDatesExists && (startDate != null || endDate != null)) {
			cardModels.add(insertCardAt, new PlaceListDateRangeCardModel(startDate, endDate));
		}
		
		if (!isViewDestroyed()) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends a newly added item to this trip. For a location, the POI (or null when unavailable)
	 * is recorded and the locked state is computed. The first item also brings in the header cards
	 * and leaves the empty state.
	 */
	public void onEventMainThread(ItemAddedToPlaceListEvent event) {
		if (!event.isFor(mPlaceList)) {
			return;
		}
		
		PlaceListToPlaceListItem mapping = event.getMapping();
		mMappings.add(mapping);
		
		boolean isPoiUnavailable = false;
		boolean isPoiLocked = false;
		
		PlaceListItem item = event.getPlaceListItem();
		ServerSideChapter poi = event.getPoi();
		
		String description = null;
		if (item.isLocation()) {
			isPoiUnavailable = poi == null;
			PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
			mItemIdToPoiMap.put(item.getPlaceListItemId(), poi);
			try {
				// Checking that the POI is available first keeps poi.isPreviewRestrictable from
				// being called on null. Every restriction condition must hold for the card to show
				// as locked.
				isPoiLocked = !isPoiUnavailable && manager.isCurrentGuide(mGuide) &&
						manager.areGuideRestrictionsLoaded() &&
						manager.isGuideRestrictable() &&
						manager.isGuideRestricted() &&
						poi.isPreviewRestrictable();
			} catch (MissingPreviewRestrictionInformationException e) {
				// Without restriction data the lock state cannot be decided, so the error is
				// logged, the main activity restarts, and no card is added.
				TwLog.e(getClass(), "Failed to load preview restrictions!", e);
				CrashLogger.getInstance().logException(e);
				MainActivity.restartMainActivity(getActivity());
				return;
			}
			description = isPoiUnavailable ? null : poi.getCategorySubName();
		} else if (item.isCustomPin()) {
			if (item.getType() == PlaceListItemType.PIN) {
				description = getString(R.string.common_pin);
			}
		}
		
		// The card ID is the mapping ID; every later lookup between cards and mappings relies on
		// this.
		PlaceListItemCardModel cardModel = new PlaceListItemCardModel(mapping.getPlaceListToPlaceListItemId(),
				item.isSeparator(), item.getStringData(PlaceListItemDataType.NAME), description,
				event.getPlaceList().getColor(),
				TripPlannerDecorationHelper.getHeroImagePath(item, mGuide.getGuideId(), getApplicationContext()),
				TripPlannerDecorationHelper.getHeroImageResId(item),
				TripPlannerDecorationHelper.getMapShapeResId(item),
				TripPlannerDecorationHelper.getMapIconResId(item),
				isPoiUnavailable, isPoiLocked);
		mAdapter.getDataSource().add(cardModel);
		
		// A size of 1 means the trip was empty and had no header cards. They are added in the same
		// order as in the loaded handler, and showPlaceListItems switches the display out of the
		// empty state.
		if (mMappings.size() == 1) {
			long userId = UserAccountManager.getInstance().getSignedInUserId();
			long lastSyncedSeconds = TripPlannerDataHelper.getTripsLastSyncedSeconds(userId);
			Date startDate = mPlaceList.getDateData(PlaceListDataType.TRIP_START_DATE);
			Date endDate = mPlaceList.getDateData(PlaceListDataType.TRIP_END_DATE);
			
			int insertTextPromptCardAt = 0;
			if (userId == 0) {
				if (getResources().getBoolean(R.bool.trip_planner_show_sign_in_prompt_card)) {
					mAdapter.getDataSource().add(insertTextPromptCardAt, new SignInPromptCardModel(
							getString(R.string.common_trip_planner_sign_in_hint),
							R.color.color_accent, getActivity(), getLanguage()));
					insertTextPromptCardAt++;
				}
			} else if (lastSyncedSeconds != 0) {
				mAdapter.getDataSource().add(insertTextPromptCardAt, new TextCardModel(TripPlannerDecorationHelper
						.getPlaceListsLastSyncedMessage(lastSyncedSeconds, getActivity())));
				insertTextPromptCardAt++;
			}
			if (startDate != null || endDate != null) {
				mAdapter.getDataSource().add(insertTextPromptCardAt,
						new PlaceListDateRangeCardModel(startDate, endDate));
			}
			
			showPlaceListItems(true);
		} else if (!isViewDestroyed()) {
			// The new card was appended at the end of the data source
			mAdapter.notifyItemInserted(mAdapter.getItemCount() - 1);
		}
	}
	
	/**
	 * Not filtered by trip. Any mapping whose item equals the updated item gets the new item
	 * object, and its card's displayed fields are refreshed.
	 */
	public void onEventMainThread(PlaceListItemDataUpdatedEvent event) {
		int affectedItemPosition = -1;
		
		PlaceListItem item = event.getPlaceListItem();
		for (int i = 0, mappingCount = mMappings.size(); i < mappingCount; i++) {
			PlaceListToPlaceListItem mapping = mMappings.get(i);
			if (mapping.getPlaceListItem().equals(item)) {
				UUID mappingId = mapping.getPlaceListToPlaceListItemId();
				affectedItemPosition = getPlaceListItemCardModelPosition(mappingId);
				
				mapping.setPlaceListItem(item);
				
				PlaceListItemCardModel cardModel = (PlaceListItemCardModel) mAdapter.getItem(affectedItemPosition);
				updateModelForUpdatedItem(cardModel, item);
				
				break;
			}
		}
		
		if (affectedItemPosition != -1 && !isViewDestroyed()) {
			mAdapter.notifyItemChanged(affectedItemPosition);
		}
	}
	
	/**
	 * Linear search over the card list for the item card with this mapping ID; returns null if
	 * there is none.
	 */
	private PlaceListItemCardModel getPlaceListItemCardModel(UUID mappingId) {
		List<PlaceListItemGridCardModel> itemGridCardModels = mAdapter.getDataSource();
		for (PlaceListItemGridCardModel gridCardModel : itemGridCardModels) {
			if (!(gridCardModel instanceof PlaceListItemCardModel)) {
				continue;
			}
			PlaceListItemCardModel cm = (PlaceListItemCardModel) gridCardModel;
			if (cm.getId().equals(mappingId)) {
				return cm;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the adapter position, which counts header cards, or -1 when no item card has this
	 * mapping ID.
	 */
	private int getPlaceListItemCardModelPosition(UUID mappingId) {
		List<PlaceListItemGridCardModel> itemGridCardModels = mAdapter.getDataSource();
		for (int i = 0, size = itemGridCardModels.size(); i < size; i++) {
			PlaceListItemGridCardModel gridCardModel = itemGridCardModels.get(i);
			if (!(gridCardModel instanceof PlaceListItemCardModel)) {
				continue;
			}
			if (((PlaceListItemCardModel) gridCardModel).getId().equals(mappingId)) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the index in mMappings, not the adapter position. Example: with a sync card and a
	 * date card in front, the card at adapter position 3 maps to index 1.
	 */
	private int getPlaceListItemPosition(PlaceListItemCardModel cardModel) {
		for (int i = 0, mappingsCount = mMappings.size(); i < mappingsCount; i++) {
			PlaceListToPlaceListItem mapping = mMappings.get(i);
			if (mapping.getPlaceListToPlaceListItemId().equals(cardModel.getId())) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Removes the mapping for the deleted item and closes the sequence gap it leaves. Its card is
	 * taken out of the grid, and the last remaining item either finishes the My Pins screen or
	 * switches the trip to the empty state.
	 */
	public void onEventMainThread(ItemRemovedFromPlaceListsEvent event) {
		if (!event.isFor(mPlaceList)) {
			return;
		}
		
		int itemCount = mMappings.size();
		PlaceListToPlaceListItem removedItem = null;
		
		int removedItemPosition = -1;
		for (int i = 0; i < itemCount; i++) {
			PlaceListToPlaceListItem mapping = mMappings.get(i);
			if (event.isFor(mapping.getPlaceListItem())) {
				removedItemPosition = i;
				removedItem = mapping;
			} else if (removedItem != null && mapping.getSequence() > removedItem.getSequence()) {
				mapping.setSequence(mapping.getSequence() - 1);
			}
		}
		
		if (removedItemPosition != -1) {
			mMappings.remove(removedItemPosition);
			mItemIdToPoiMap.remove(removedItem.getPlaceListItem().getPlaceListItemId());
			int removedItemGridCardModelPosition = getPlaceListItemCardModelPosition(
					removedItem.getPlaceListToPlaceListItemId());
			mAdapter.getDataSource().remove(removedItemGridCardModelPosition);
			
			// The else branch runs only when the single remaining item was removed (position 0
			// with a count of 1). The header cards are then cleared too, so the empty state
			// appears.
			if (removedItemPosition != 0 || itemCount > 1) {
				if (!isViewDestroyed()) {
					mAdapter.notifyItemRemoved(removedItemGridCardModelPosition);
				}
			} else {
				if (mPlaceList.isMyPinsList()) {
					getActivity().finish();
				} else {
					mAdapter.getDataSource().clear();
					showPlaceListItems(true);
				}
			}
		}
		
		TwLog.i(getClass(), new StringBuilder("Mappings after item removed:\n")
				.append(StringUtils.join(mMappings, '\n'))
				.toString());
	}
	
	/**
	 * When this guide becomes restricted, each card's lock flag is recomputed from its POI, and
	 * the restriction info dialog is shown if a view exists.
	 */
	public void onEventMainThread(GuideRestrictedEvent event) {
		if (!event.isForGuide(mGuide)) {
			return;
		}
		
		int itemCount = mMappings.size();
		for (int i = 0; i < itemCount; i++) {
			PlaceListToPlaceListItem mapping = mMappings.get(i);
			UUID itemId = mapping.getPlaceListItem().getPlaceListItemId();
			ServerSideChapter poi = mItemIdToPoiMap.get(itemId);
			
			PlaceListItemCardModel cardModel = getPlaceListItemCardModel(mapping.getPlaceListToPlaceListItemId());
			if (cardModel == null) {
				continue;
			}
			
			cardModel.setShowAsLocked(poi != null && poi.isPreviewRestrictable());
		}
		
		if (!isViewDestroyed()) {
			mAdapter.notifyDataSetChanged();
			showPreviewRestrictionInfoDialog(mGuide, true, false);
		}
	}
	
	/**
	 * The spinner and orientation lock are released before the visibility check, so they are
	 * cleared even when the error is not shown.
	 */
	public void onEventMainThread(TripSyncFailedEvent event) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
		ActivityHelper.unlockOrientation(getActivity());
		
		if (!isVisibleToUser()) {
			return;
		}
		
		String message = event.getErrorMessage();
		if (message == null) {
			// A missing message means there is no server text to show, so a generic toast is used
			// instead.
			showGenericErrorToast();
		} else {
			IDialogManager dialogManager = getDialogManager();
			AlertDialogFragment dialog = dialogManager.buildInfo(getString(R.string.common_info), message);
			// For an expired session, dismissing the dialog restarts the main screen on the guides
			// page, with orientation locked until then.
			if (event.getErrorCode() == ApiResponseCode.SESSION_EXPIRED) {
				ActivityHelper.lockOrientation(getActivity());
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ActivityHelper.unlockOrientation(getActivity());
						Intent intent = new Intent(getActivity(), MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						getActivity().startActivity(intent);
						EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(
								MainActivity.StartScreenPage.GUIDES));
					}
				});
			}
			dialogManager.show(dialog);
		}
	}
	
	/**
	 * After a successful sync, the trip is re-read; this leads to PlaceListRefreshedEvent and a
	 * full reload of items.
	 */
	public void onEventMainThread(TripSyncSuccessfulEvent event) {
		ActivityHelper.unlockOrientation(getActivity());
		refreshPlaceListAsync();
	}
	
	/**
	 * Buying this guide unlocks every item card at once; the cards are then redrawn if a view
	 * exists.
	 */
	public void onEventMainThread(ItemPurchasedEvent event) {
		if (event.isForItem(mGuide)) {
			int itemCount = mMappings.size();
			for (int i = 0; i < itemCount; i++) {
				UUID mappingId = mMappings.get(i).getPlaceListToPlaceListItemId();
				
				PlaceListItemCardModel cardModel = getPlaceListItemCardModel(mappingId);
				if (cardModel == null) {
					continue;
				}
				
				cardModel.setShowAsLocked(false);
			}
			
			if (!isViewDestroyed()) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Refreshes only the name, hero image and map icon or shape. Description, colour, unavailable
	 * and locked flags are left as they are.
	 */
	private void updateModelForUpdatedItem(PlaceListItemCardModel cardModel, PlaceListItem item) {
		cardModel.setTitle(item.getStringData(PlaceListItemDataType.NAME));
		cardModel.setHeroImagePath(TripPlannerDecorationHelper.getHeroImagePath(item, mGuide.getGuideId(),
				getActivity()));
		cardModel.setHeroImageResId(TripPlannerDecorationHelper.getHeroImageResId(item));
		cardModel.setMapIconResId(TripPlannerDecorationHelper.getMapIconResId(item));
		cardModel.setMapShapeResId(TripPlannerDecorationHelper.getMapShapeResId(item));
	}
	
	/**
	 * The fallback button opens the POI grid for the fallback chapter, tinted with the front
	 * colour of that chapter location's visual identity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.TripPlannerTripFragment_FallbackChapterButton: {
				Intent intent = PoiGridActivity.newIntent(mGuide, mFallbackChapter, getActivity());
				int primaryColor = SscVisualIdentityManager.getInstance()
						.getIdentity(mFallbackChapter.getLocationId(), -1, mGuide.getGuideId()).getFrontColor();
				ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);
				startActivity(intent);
				break;
			}
		}
	}
	
	/**
	 * Header cards route to editing the trip or signing in. An item card opens the place detail
	 * pager over all available items, unless its POI is missing or locked by the preview
	 * restriction.
	 */
	@Override
	public void onItemPrimaryAction(int position) {
		PlaceListItemGridCardModel cardModel = mAdapter.getItem(position);
		
		if (cardModel instanceof PlaceListDateRangeCardModel) {
			startActivity(EditTripActivity.newIntent(mPlaceList, mFallbackName, getActivity()));
			return;
		} else if (cardModel instanceof SignInPromptCardModel) {
			startActivity(AccountActivity.newIntent(getActivity(),
					getResources().getIntArray(R.array.account_intro_slide_order_for_trip_sync)));
			return;
		} else if (!(cardModel instanceof PlaceListItemCardModel)) {
			return;
		}
		
		PlaceListItemCardModel itemCardModel = (PlaceListItemCardModel) cardModel;
		int itemPosition = getPlaceListItemPosition(itemCardModel);
		// The tapped card's mapping index is also the starting page before unavailable items are
		// skipped.
		PlaceListItem item = mMappings.get(itemPosition).getPlaceListItem();
		if (item.isLocation()) {
			ServerSideChapter poi = mItemIdToPoiMap.get(item.getPlaceListItemId());
			PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
			if (poi == null) {
				getDialogManager().showInfo(getString(R.string.trip_planner_place_unavailable));
				return;
			}
			try {
				if (poi.isPreviewRestrictable() && manager.isCurrentGuide(mGuide) &&
						manager.isGuideRestrictable() && manager.isGuideRestricted() &&
						manager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
					showPreviewRestrictionInfoDialog(mGuide, true, false);
					return;
				}
			} catch (MissingPreviewRestrictionInformationException e) {
				TwLog.e(getClass(), "Failed to load preview restrictions!", e);
				CrashLogger.getInstance().logException(e);
				MainActivity.restartMainActivity(getActivity());
				return;
			}
		}
		
		List<PlaceDetailItem> items = new ArrayList<>();
		// The start page drops by one for each skipped item before the tapped one. Example: [PIN,
		// unavailable location, tapped PIN] with itemPosition 2 gives pager items [PIN, tapped]
		// and a start of 1.
		int viewPagerStartPosition = itemPosition;
		
		for (int i = 0, mappingsCount = mMappings.size(); i < mappingsCount; i++) {
			item = mMappings.get(i).getPlaceListItem();
			
			boolean itemAvailable = false;
			// Types other than PIN and GARSAVEX_LOCATION count as unavailable, so they are left
			// out of the pager.
			switch (item.getType()) {
				case PIN:
					itemAvailable = true;
					break;
				case GARSAVEX_LOCATION:
					itemAvailable = mItemIdToPoiMap.get(item.getPlaceListItemId()) != null;
					break;
			}
			
			if (!itemAvailable) {
				if (i < itemPosition) {
					--viewPagerStartPosition;
				}
				continue;
			}
			
			items.add(PlaceDetailItem.newItem(item));
		}
		
		Intent intent = PlaceDetailActivity.newPlaceDetailIntent(getActivity(), mGuide, mPlaceList,
				items, viewPagerStartPosition, mPlaceList.getColor());
		startActivity(intent);
	}
	
	/**
	 * Assumes the popup belongs to an item card, because of the cast. Removal asks for
	 * confirmation first, with the wording chosen by list type and pin kind, and this method does
	 * not change the card list.
	 */
	@Override
	public boolean onItemPopupMenuClicked(int position, MenuItem menuItem) {
		PlaceListItemCardModel cardModel = (PlaceListItemCardModel) mAdapter.getItem(position);
		final PlaceListItem item = mMappings.get(getPlaceListItemPosition(cardModel)).getPlaceListItem();
		
		boolean handled = true;
		switch (menuItem.getItemId()) {
			case R.id.action_remove: {
				int messageId;
				if (mPlaceList.isMyPinsList()) {
					messageId = R.string.trip_planner_delete_pin_from_my_pins_warning;
				} else if (item.isCustomPin()) {
					messageId = R.string.trip_planner_delete_pin_warning;
				} else {
					messageId = R.string.trip_planner_delete_place_warning;
				}
				getDialogManager().showQuestion(null,
						getString(messageId, item.getStringData(PlaceListItemDataType.NAME)),
						getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
						.setOnClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							removeItemFromPlaceListAsync(item);
						}
					}
				});
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled;
	}
	
	/**
	 * Starts the removal off the main thread. If the grid is already empty, the empty message and
	 * any fallback button fade in after 300 ms; the runnable re-checks the view references because
	 * the view may be gone by then.
	 */
	private void removeItemFromPlaceListAsync(PlaceListItem item) {
		new RemoveItemFromPlaceListTask(item, mPlaceList, getLanguage())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		if (mAdapter.isEmpty() && mEmptyMessage != null) {
			mEmptyMessage.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mEmptyMessage != null) {
						mEmptyMessage.setVisibility(View.VISIBLE);
						mEmptyMessage.animate()
								.alpha(1f)
								.setInterpolator(mInterpolator)
								.setDuration(300)
								.start();
					}
					if (mFallbackChapter != null && mFallbackChapterButton != null) {
						mFallbackChapterButton.setVisibility(View.VISIBLE);
						mFallbackChapterButton.animate()
								.alpha(1f)
								.setInterpolator(mInterpolator)
								.setDuration(300)
								.start();
					}
				}
			}, 300);
		}
	}
	
	/**
	 * Returns the first item that is not a separator, or null when there are no items or all are
	 * separators; it is sent with the reorder event.
	 */
	private PlaceListItem getFirstNonSeparatorChild() {
		for (PlaceListToPlaceListItem mapping : mMappings) {
			PlaceListItem item = mapping.getPlaceListItem();
			if (item.getType() != PlaceListItemType.SEPARATOR) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Synchronized setter on a field that is also volatile, so reads from any thread see the
	 * latest value.
	 */
	private synchronized void setInitialLoadingCompleted(boolean initialLoadingCompleted) {
		this.mInitialLoadingCompleted = initialLoadingCompleted;
	}
	
	/**
	 * Drag-only reordering for item and separator cards. onMove moves the entry in mMappings and
	 * in the card list together on every step. On drop, onSelectedChanged stores the new sequences
	 * with a background task, updates the local sequences and posts PlaceListItemsReorderedEvent.
	 */
	private class ItemTouchCallback extends ItemTouchHelper.Callback {
		
		/**
		 * "Card" fields are adapter positions, and "Item" fields are mMappings indices. The start
		 * fields are set when the drag begins, and the end fields are updated on each move.
		 */
		private int mDragStartPositionCard, mDragEndPositionCard;
		private int mDragStartPositionItem, mDragEndPositionItem;
		
		/**
		 * Set by onMove; a pick-up followed by a drop without movement then changes nothing.
		 */
		private boolean mMoved;
		
		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			// Header cards get no flags and cannot be dragged. Swipe flags are 0, so swiping never
			// triggers onSwiped.
			if (viewHolder instanceof PlaceListItemGridCardModelAdapter.PlaceListItemCardViewHolder ||
					viewHolder instanceof PlaceListItemSeparatorCardViewHolder) {
				
				final int DRAG_FLAGS = ItemTouchHelper.START | ItemTouchHelper.END
						| ItemTouchHelper.UP | ItemTouchHelper.DOWN;
				return makeMovementFlags(DRAG_FLAGS, 0);
			} else {
				return 0;
			}
		}
		
		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
							  RecyclerView.ViewHolder target) {
			if (viewHolder instanceof PlaceListItemGridCardModelAdapter.PlaceListItemCardViewHolder ||
					viewHolder instanceof PlaceListItemSeparatorCardViewHolder) {
				
				// The dragged card's current position changes during a drag, so its mapping index
				// is looked up again on each call.
				int startCard = viewHolder.getAdapterPosition();
				int startItem = getPlaceListItemPosition(
						(PlaceListItemCardModel) mAdapter.getDataSource().get(startCard));
				
				int endCard = target.getAdapterPosition();
				// Refuses drops onto header cards, which keeps all headers ahead of the items.
				if (!(mAdapter.getDataSource().get(endCard) instanceof PlaceListItemCardModel)) {
					return false;
				}
				mDragEndPositionCard = endCard;
				mDragEndPositionItem = getPlaceListItemPosition(
						(PlaceListItemCardModel) mAdapter.getDataSource().get(mDragEndPositionCard));
				
				// Both lists move in the same step, so mapping order and item card order stay
				// aligned.
				mMappings.add(mDragEndPositionItem, mMappings.remove(startItem));
				List<PlaceListItemGridCardModel> tagCards = mAdapter.getDataSource();
				tagCards.add(mDragEndPositionCard, tagCards.remove(startCard));
				mAdapter.notifyItemMoved(startCard, mDragEndPositionCard);
				
				mMoved = true;
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
			super.onSelectedChanged(viewHolder, actionState);
			
			// At drag start, the start positions are recorded and mMoved is reset. The update runs
			// only when the drag ends idle after a real move to a different position with more
			// than one mapping.
			if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
				mMoved = false;
				mDragStartPositionCard = viewHolder.getAdapterPosition();
				mDragStartPositionItem = getPlaceListItemPosition(
						(PlaceListItemCardModel) mAdapter.getItem(mDragStartPositionCard));
			} else if (mMoved && mMappings.size() > 1 && actionState == ItemTouchHelper.ACTION_STATE_IDLE &&
					mDragStartPositionCard != mDragEndPositionCard) {
				mMoved = false;
				
				// Determine direction
				boolean moveUp = (int) Math.signum(mDragEndPositionItem - mDragStartPositionItem) == -1;
				
				// Determine indices for update
				int from = moveUp ? mDragEndPositionItem + 1 : mDragStartPositionItem;
				int to = moveUp ? mDragStartPositionItem : mDragEndPositionItem - 1;
				
				// Execute update task
				new UpdatePlaceListItemSequenceAfterReorderTask(mPlaceList.getPlaceListId(),
						mMappings.get(mDragEndPositionItem).getPlaceListToPlaceListItemId(),
						mMappings.get(from).getSequence(), mMappings.get(to).getSequence(), moveUp)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				// Update the sequences in the mapping list
				mMappings.get(mDragEndPositionItem).setSequence(moveUp ?
						mMappings.get(from).getSequence() : mMappings.get(to).getSequence());
				for (int i = from; i <= to; i++) {
					PlaceListToPlaceListItem mapping = mMappings.get(i);
					mapping.setSequence(mapping.getSequence() + (moveUp ? 1 : -1));
				}
				
				EventBus.getDefault().post(new PlaceListItemsReorderedEvent(mPlaceList, getFirstNonSeparatorChild()));
				TwLog.i(getClass(), new StringBuilder("PlaceListToPlaceListItems after reorder:\n")
						.append(StringUtils.join(mMappings, '\n'))
						.toString());
			}
		}
		
		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
			// Do nothing.
		}
		
		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView,
								RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
								boolean isCurrentlyActive) {
			// Makes the dragged card slightly transparent while it is held and restores it on
			// release.
			viewHolder.itemView.setAlpha(isCurrentlyActive ? 0.85f : 1f);
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	}
	
	/**
	 * Shows the spinner and locks orientation for the sync of the signed-in user's trips; the sync
	 * success and failure handlers unlock orientation again.
	 */
	@Override
	public void onRefresh() {
		mSwipeRefreshLayout.setRefreshing(true);
		ActivityHelper.lockOrientation(getActivity());
		TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().getSignedInUserId(), false,
				getApplicationContext(), getLanguage());
	}
	
}
