/*
 * Shows one guide's trip place lists as a grid of cards and keeps that grid in step with events
 * from the rest of the app. onCreate registers on the EventBus and starts loading. The
 * PlaceListsLoadedEvent handler stores the lists and starts building the card models. The
 * PlaceListCardModelsCreatedEvent handler fills the per-list maps and the adapter. Later events
 * change mPlaceLists, the child-count and first-child maps, mUnsyncedPlaceListIds and the card
 * models in place, then call showPlaceLists to refresh the views. An empty My Pins list is moved
 * out of mPlaceLists into mHiddenMyPinsList and put back once it gains items. Drag-and-drop and
 * swipe-to-refresh write their changes back through background tasks.
 */
package com.garsavex.activities.tripplanner;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.PlaceListSequenceExtractor;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.view.GridSpacingItemDecoration;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The adapter's card list can start with a header card (a sign-in prompt or a last-synced text
 * card), so a card's position may differ from its list's index in mPlaceLists. Handlers therefore
 * map between the two by place list id rather than by position.
 */
public class TripPlannerStartFragment extends AbstractFragment implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
BaseRecyclerViewAdapter.OnItemPopupMenuListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * Bundle key for the Guide, used both in the fragment arguments and in saved instance state;
	 * parseArguments reads whichever of the two it is given.
	 */
	static final String KEY_GUIDE = "KEY_GUIDE";

	/**
	 * Shared by the fade-in animations in showLoading and showPlaceLists.
	 */
	private Interpolator mInterpolator;

	private Guide mGuide;
	/**
	 * Visible place lists in grid order; a hidden empty My Pins list is not in here. Event
	 * handlers replace entries with the instance carried by the event, found by equals.
	 */
	private List<PlaceList> mPlaceLists;
	/**
	 * The empty My Pins list while its card is hidden, otherwise null; it still takes part in
	 * sequence updates on delete and reorder.
	 */
	private PlaceList mHiddenMyPinsList;
	/**
	 * Orders place lists by the sequence number taken by PlaceListSequenceExtractor; used to merge
	 * the hidden My Pins list back into order after a reorder.
	 */
	private Comparator<PlaceList> mPlaceListSequenceComparator;
	/**
	 * Null until the first PlaceListCardModelsCreatedEvent. It drives card subtitles, the
	 * hide/show decision for My Pins and whether the map action is offered.
	 */
	private Map<UUID, Integer> mPlaceListIdToNonSeparatorChildCountMap;
	/**
	 * Holds the item that decides each card's hero image and map icon; an entry is dropped when an
	 * item removal makes it uncertain.
	 */
	private Map<UUID, PlaceListItem> mPlaceListIdToFirstNonSeparatorChildMap;
	/**
	 * Ids of lists with local changes; each local edit adds to it, and the created and sync-state
	 * events replace it as a whole. Card sync badges are derived from membership.
	 */
	private Set<UUID> mUnsyncedPlaceListIds;

	private PlaceListGridCardModelAdapter mAdapter;

	private View mLoadingProgress;
	private RecyclerView mRecyclerView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private TextView mEmptyMessage;
	private View mFabAddTrip;

	/**
	 * At most one of each task is kept; starting a new one cancels the previous one, and onDestroy
	 * cancels both.
	 */
	private LoadPlaceListsTask mLoadPlaceListsTask;
	private CreatePlaceListCardModelsTask mCreatePlaceListCardModelsTask;

	/**
	 * False until the first set of card models is shown, so only that first showing fades in.
	 */
	private volatile boolean mInitialLoadingCompleted;

	public TripPlannerStartFragment()
	{
		super();
		// Created once per fragment instance and reused by every fade animation.
		mInterpolator = new AccelerateDecelerateInterpolator();
	}

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.fragment_trip_planner_start;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Built here rather than as a field initializer, alongside the adapter, before any event
		// handler can need it.
		mPlaceListSequenceComparator = ComparatorFactory.newIntegerComparator(new PlaceListSequenceExtractor(), true);

		mAdapter = new PlaceListGridCardModelAdapter(getActivity());
		mAdapter.setOnItemPrimaryActionListener(this);
		mAdapter.setOnItemPopupMenuListener(this);

		// Must run before loadPlaceListsAsync, which reads mGuide's id.
		parseArguments(savedInstanceState);

		// Registered before loading starts so the loaded event is not posted while nothing is
		// subscribed. Registration lasts until onDestroy, so handlers also run while the view is
		// destroyed and must check for that.
		EventBus.getDefault().register(this);

		setInitialLoadingCompleted(false);
		// Loading starts in onCreate rather than onCreateView, so the adapter's cards survive a
		// view re-creation and onCreateView can show them at once.
		loadPlaceListsAsync();

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		loadGuideCover();

		mLoadingProgress = findViewById(R.id.TripPlannerStartFragment_LoadingProgress);
		mRecyclerView = (RecyclerView) findViewById(R.id.TripPlannerStartFragment_RecyclerView);
		mEmptyMessage = (TextView) findViewById(R.id.TripPlannerStartFragment_EmptyMessage);
		mFabAddTrip = findViewById(R.id.TripPlannerStartFragment_Fab_AddTrip);

		mEmptyMessage.setText(R.string.trip_planner_start_empty_message);
		mFabAddTrip.setOnClickListener(this);

		configureRecyclerView();

		// A re-created view finds cards already in the adapter and fades them in. Otherwise the
		// spinner stays up until the card-models-created event arrives.
		if (!mAdapter.isEmpty())
		{
			showPlaceLists(true, false);
		}
		else
		{
			showLoading(false);
		}

		return mContentView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		AnalyticsManager.getInstance().logScreenView(StaticScreenView.TRIP_PLANNER);

		long userId = UserAccountManager.getInstance().getSignedInUserId();
		// A signed-in user id of 0 means nobody is signed in; swipe-to-refresh syncs with an
		// account, so it is disabled then.
		boolean isSignedIn = userId != 0L;

		mSwipeRefreshLayout.setEnabled(isSignedIn);

		if (isSignedIn && !mAdapter.isEmpty())
		{
			List<PlaceListGridCardModel> cardModels = mAdapter.getDataSource();

			PlaceListGridCardModel firstCardModel = cardModels.get(0);

			// A TextCardModel at position 0 is the last-synced header. It is rebuilt on each start
			// so its message uses the currently stored sync time, and it is replaced in place so
			// only that row is rebound.
			if (firstCardModel instanceof TextCardModel)
			{
				cardModels.remove(0);
				cardModels.add(0, new TextCardModel(TripPlannerDecorationHelper.getPlaceListsLastSyncedMessage(TripPlannerDataHelper
						.getTripsLastSyncedSeconds(userId), getActivity())));
				mAdapter.notifyItemChanged(0);
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		// Dismissed before the views are released so a popup is not left attached to a dead view.
		mAdapter.dismissCurrentPopupMenu();

		// Views are released but the adapter and data stay; event handlers check isViewDestroyed
		// or null views before touching UI.
		mLoadingProgress = null;
		mRecyclerView = null;
		mSwipeRefreshLayout = null;
		mEmptyMessage = null;
		mFabAddTrip = null;

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored under the same key as the arguments, so parseArguments finds it in saved state
		// after re-creation.
		outState.putSerializable(KEY_GUIDE, mGuide);
	}

	@Override
	public void onDestroy()
	{
		// Unregistering first stops event handlers from running while the tasks and adapter are
		// being torn down.
		EventBus.getDefault().unregister(this);

		if (mLoadPlaceListsTask != null)
		{
			mLoadPlaceListsTask.cancel(true);
			mLoadPlaceListsTask = null;
		}

		if (mCreatePlaceListCardModelsTask != null)
		{
			mCreatePlaceListCardModelsTask.cancel(true);
			mCreatePlaceListCardModelsTask = null;
		}

		mAdapter.onDestroy();

		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// The map action is offered only when some list has at least one non-separator item.
		// showPlaceLists and onItemCountChanged invalidate the menu so this is re-evaluated.
		if (shouldShowMap())
		{
			inflater.inflate(R.menu.menu_action_map, menu);
		}
	}

	protected void loadGuideCover()
	{
		String guideCoverImagePath = PhotoManager.getGuideCoverImagePath(getApplicationContext(), mGuide.getGuideId());
		// Loads the guide cover blurred into the guide_cover image. Both listener methods return
		// false, so Glide still places the image or handles the error itself. Only a successful
		// load removes the content view's background, after a 1000 ms delay; on failure the
		// background stays.
		Glide.with(getApplicationContext()).load(guideCoverImagePath)
				.transform(new BlurTransformation(getApplicationContext()))
				.diskCacheStrategy(PhotoManager.getDiskCacheStrategy(guideCoverImagePath))
				.listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource)
					{
						return false;
					}

					@Override
					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache,
							boolean isFirstResource)
					{
						ViewHelper.removeViewBackgroundWithDelay(mContentView, 1000);
						return false;
					}
				}).into((ImageView) findViewById(R.id.guide_cover));
	}

	/**
	 * Example: counts {A: 0, B: 3} give true; {A: 0} or an empty map give false. The empty-adapter
	 * check also covers the time before the first created event, when the count map is still null.
	 */
	private boolean shouldShowMap()
	{
		if (!mAdapter.isEmpty())
		{
			Set<Map.Entry<UUID, Integer>> entrySet = mPlaceListIdToNonSeparatorChildCountMap.entrySet();
			for (Map.Entry<UUID, Integer> entry : entrySet)
			{
				Integer count = entry.getValue();

				if ((count != null) && (count != 0))
				{
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.action_map:
			Intent mapIntent = new Intent(getActivity(), MapActivity.class);
			// Restricts the map to trip places and passes the current guide along.
			mapIntent.putExtra("disable_non_trip_pois", true);
			mapIntent.putExtra("current_guide", mGuide);
			startActivity(mapIntent);
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.TripPlannerStartFragment_Fab_AddTrip:
			showAddTripDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemPrimaryAction(int position)
	{
		// Cards other than the sign-in prompt and place list cards, such as the last-synced text,
		// do nothing when tapped.
		PlaceListGridCardModel cardModel = mAdapter.getItem(position);

		if (cardModel instanceof SignInPromptCardModel)
		{
			startActivity(AccountActivity.newIntent(getActivity(), getResources().getIntArray(R.array.account_intro_slide_order_for_trip_sync)));
		}
		else if (cardModel instanceof PlaceListCardModel)
		{
			PlaceListCardModel placeListCardModel = (PlaceListCardModel) cardModel;
			// The list is found by the card's id because card positions are offset by any header
			// card. The fallback name is the one the next new list would get.
			startActivity(TripActivity.newIntent(mPlaceLists.get(getPlaceListPosition(placeListCardModel.getId())),
					TripPlannerDataHelper.getNextPlaceListFallbackName(mPlaceLists, getActivity()), mGuide, getActivity()));
		}
	}

	@Override
	public boolean onItemPopupMenuClicked(int position, MenuItem item)
	{
		boolean handled = true;

		// The list is resolved by id through getPlaceListPosition, since the popup position is an
		// adapter position.
		final PlaceListCardModel placeListCardModel = (PlaceListCardModel) mAdapter.getItem(position);
		final PlaceList placeList = mPlaceLists.get(getPlaceListPosition(placeListCardModel.getId()));

		switch (item.getItemId())
		{
		case R.id.action_edit:
			ActivityHelper.transitionSlideUp(getActivity());
			startActivity(EditTripActivity.newIntent(placeList, TripPlannerDataHelper.getNextPlaceListFallbackName(mPlaceLists, getActivity()),
					getActivity()));
			break;
		case R.id.action_remove:
			IDialogManager dialogManager = getDialogManager();
			// Deleting My Pins gets its own warning; other lists get a generic no-undo warning
			// naming the list.
			String question = placeList.isMyPinsList() ? getString(R.string.trip_planner_delete_my_pins_warning) : getString(
					R.string.common_delete_no_undo_warning, placeList.getName());
			AlertDialogFragment deletePlaceList = dialogManager.showQuestion(null, question, getString(R.string.dialog_yes),
					getString(R.string.dialog_no), null);
			deletePlaceList.setOnClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Only the positive button deletes. The grid is not touched here; cards change
					// only when a PlaceListDeletedEvent reaches its handler.
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						new DeletePlaceListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placeList);
					}
				}
			});
			break;
		default:
			handled = false;
			break;
		}

		return handled;
	}

	private void showAddTripDialog()
	{
		ActivityHelper.transitionSlideUp(getActivity());
		// Opens the editor in create mode with a fallback name and the least-used color among
		// current lists. Nothing is added to the grid here; that happens in the
		// PlaceListCreatedEvent handler.
		startActivity(EditTripActivity.newIntent(TripPlannerDataHelper.getNextPlaceListFallbackName(mPlaceLists, getActivity()),
				TripPlannerDecorationHelper.getLeastUsedColor(mPlaceLists), mGuide, UserAccountManager.getInstance().getSignedInUserId(), getActivity()));
	}

	private void loadPlaceListsAsync()
	{
		// Orientation stays locked while loading. The loaded-event handler unlocks it, and
		// createPlaceListCardModelsAsync locks it again for the second stage.
		ActivityHelper.lockOrientation(getActivity());

		if (mLoadPlaceListsTask != null)
		{
			mLoadPlaceListsTask.cancel(true);
		}

		// The card-model task is cancelled too, so a run built from older lists does not follow a
		// fresh load.
		if (mCreatePlaceListCardModelsTask != null)
		{
			mCreatePlaceListCardModelsTask.cancel(true);
		}

		mLoadPlaceListsTask = new LoadPlaceListsTask(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());

		TwLog.i(getClass(), "PlaceLists loading started.");

		mLoadPlaceListsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void createPlaceListCardModelsAsync()
	{
		ActivityHelper.lockOrientation(getActivity());

		if (mCreatePlaceListCardModelsTask != null)
		{
			mCreatePlaceListCardModelsTask.cancel(true);
		}

		// The task is handed the live mPlaceLists of the moment; later changes to that list are
		// made on the main thread by event handlers.
		mCreatePlaceListCardModelsTask = new CreatePlaceListCardModelsTask(mPlaceLists, getApplicationContext());

		TwLog.i(getClass(), "PlaceLists card model creation started.");

		mCreatePlaceListCardModelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onEventMainThread(PlaceListsLoadedEvent event)
	{
		ActivityHelper.unlockOrientation(getActivity());
		// Works on a copy from the event. The second stage, building card models, starts at once
		// from here.
		mPlaceLists = event.newPlaceListsCopy();

		TwLog.i(getClass(), "Loaded PlaceLists:\n" + StringUtils.join(mPlaceLists, '\n'));

		createPlaceListCardModelsAsync();
	}

	public void onEventMainThread(PlaceListCardModelsCreatedEvent event)
	{
		ActivityHelper.unlockOrientation(getActivity());
		// The swipe layout is null when the view is destroyed; the refresh spinner is stopped here
		// because a sync success ends in a reload that lands in this handler.
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}

		mPlaceListIdToNonSeparatorChildCountMap = event.newPlaceListIdToNonSeparatorChildCountMapCopy();
		mPlaceListIdToFirstNonSeparatorChildMap = event.newPlaceListIdToFirstNonSeparatorChildMapCopy();
		mUnsyncedPlaceListIds = event.newUnsyncedPlaceListIds();

		List<PlaceListGridCardModel> cardModels = event.newPlaceListCardModelsCopy();

		// Hides an empty My Pins before the header is added, so a grid that held only an empty My
		// Pins stays empty and gets no header.
		postProcessModelsForMyPinsListIfNeeded(cardModels);

		// A header is added only above at least one card. Signed out, it is the sign-in prompt if
		// the resource flag enables it. Signed in, it is the last-synced text, shown only when a
		// sync time is stored (non-zero).
		if (!cardModels.isEmpty())
		{
			long userId = UserAccountManager.getInstance().getSignedInUserId();
			long tripLastSyncedSeconds = TripPlannerDataHelper.getTripsLastSyncedSeconds(userId);

			if (userId == 0L)
			{
				if (getResources().getBoolean(R.bool.trip_planner_show_sign_in_prompt_card))
				{
					cardModels.add(0, new SignInPromptCardModel(getString(R.string.common_trip_planner_sign_in_hint), R.color.color_accent, getActivity(),
							getLanguage()));
				}
			}
			else if (tripLastSyncedSeconds != 0)
			{
				cardModels.add(0, new TextCardModel(TripPlannerDecorationHelper.getPlaceListsLastSyncedMessage(tripLastSyncedSeconds, getActivity())));
			}
		}

		mAdapter.setDataSource(cardModels);
		// Fades in only the first time; later reloads swap the content without animating.
		showPlaceLists(!mInitialLoadingCompleted, false);

		setInitialLoadingCompleted(true);
	}

	public void onEventMainThread(PlaceListCreatedEvent event)
	{
		AnalyticsManager.getInstance().logTripCreated(GuideManager.getInstance().getCachedServerListedGuide(mGuide.getGuideId(), mGuide.getLanguage()));

		PlaceList placeList = event.getPlaceList();
		UUID placeListId = placeList.getPlaceListId();

		// The new list starts with zero items and no first child, and counts as unsynced until a
		// sync.
		mPlaceLists.add(placeList);
		mPlaceListIdToNonSeparatorChildCountMap.put(placeListId, 0);
		mUnsyncedPlaceListIds.add(placeListId);

		List<PlaceListGridCardModel> cardModels = mAdapter.getDataSource();

		// A header is inserted only when this is the first visible list, because before that the
		// grid had no cards and so no header; the same rules as in the created handler apply.
		if (mPlaceLists.size() == 1)
		{
			long userId = UserAccountManager.getInstance().getSignedInUserId();
			long tripLastSyncedSeconds = TripPlannerDataHelper.getTripsLastSyncedSeconds(userId);

			if (userId == 0L)
			{
				if (getResources().getBoolean(R.bool.trip_planner_show_sign_in_prompt_card))
				{
					cardModels.add(0, new SignInPromptCardModel(getString(R.string.common_trip_planner_sign_in_hint), R.color.color_accent, getActivity(),
							getLanguage()));
				}
			}
			else if (tripLastSyncedSeconds != 0)
			{
				cardModels.add(0, new TextCardModel(TripPlannerDecorationHelper.getPlaceListsLastSyncedMessage(tripLastSyncedSeconds, getActivity())));
			}
		}

		// Appended last and scrolled to; the grid fades in only when this list made it non-empty.
		cardModels.add(TripPlannerDecorationHelper.newPlaceListCardModel(placeList, true, null, 0, getActivity()));

		showPlaceLists(mPlaceLists.size() == 1, true);
	}

	public void onEventMainThread(PlaceListUpdatedEvent event)
	{
		PlaceList placeList = event.getPlaceList();
		// Matched with equals, so the event's instance replaces the stored one. An unknown list is
		// ignored.
		int position = mPlaceLists.indexOf(event.getPlaceList());

		if (position != -1)
		{
			mPlaceLists.set(position, placeList);

			UUID placeListId = placeList.getPlaceListId();
			mUnsyncedPlaceListIds.add(placeListId);

			PlaceListCardModel cardModel = getPlaceListCardModel(placeListId);

			if (cardModel != null)
			{
				// Only the title, color and sync badge change; the hero image and item counts stay
				// as they were.
				cardModel.setPlaceListSyncState(TripPlannerDecorationHelper.getPlaceListSyncState(true, placeList.getUserId()));
				cardModel.setTitle(placeList.getName());
				cardModel.setColor(placeList.getColor());

				showPlaceLists(false, false);
			}
		}
	}

	public void onEventMainThread(PlaceListDeletedEvent event)
	{
		PlaceList removedPlaceList = event.getPlaceList();
		UUID placeListId = removedPlaceList.getPlaceListId();

		// Lookup state goes first; the id is kept in the unsynced set so the deletion counts as a
		// pending change.
		mPlaceListIdToFirstNonSeparatorChildMap.remove(placeListId);
		mPlaceListIdToNonSeparatorChildCountMap.remove(placeListId);
		mUnsyncedPlaceListIds.add(placeListId);

		// Deleting the hidden My Pins leaves it out of mPlaceLists, so below only the sequence
		// shift applies and no card is removed.
		if (removedPlaceList.isMyPinsList())
		{
			mHiddenMyPinsList = null;
		}

		int removedListPosition = -1;

		// Update the sequences of the remaining PlaceLists after the one that was deleted.
		for (int i = 0, placeListsCount = mPlaceLists.size(); i < placeListsCount; i++)
		{
			PlaceList placeList = mPlaceLists.get(i);

			if (placeList.equals(removedPlaceList))
			{
				removedListPosition = i;
			}
			else if (placeList.getSequence() > removedPlaceList.getSequence())
			{
				// Example: sequences 1, 2, 3, 4 with list 2 deleted become 1, 2, 3, since 3 drops
				// to 2 and 4 to 3. The hidden My Pins list is not in this loop.
				placeList.setSequence(placeList.getSequence() - 1);
			}
		}

		if (removedListPosition != -1)
		{
			mPlaceLists.remove(removedListPosition);

			// Looked up before removal, in the adapter's list, where the header makes it differ
			// from removedListPosition.
			int removedCardModelPosition = getPlaceListCardModelPosition(placeListId);
			mAdapter.getDataSource().remove(removedCardModelPosition);

			if (mPlaceLists.isEmpty())
			{
				// With no lists left, any header card is dropped too, and the empty message fades
				// in.
				mAdapter.getDataSource().clear();
				showPlaceLists(true, false);
			}
			else if (!isViewDestroyed())
			{
				// When the view is gone, the data source has still been changed, and the next
				// showPlaceLists redraws from it.
				mAdapter.notifyItemRemoved(removedCardModelPosition);
			}
		}

		TwLog.i(getClass(), "PlaceLists after list removed:\n" + StringUtils.join(mPlaceLists, '\n'));
	}

	public void onEventMainThread(PlaceListItemsReorderedEvent event)
	{
		PlaceList placeList = event.getPlaceList();
		// Ignored unless the list is currently visible.
		int position = mPlaceLists.indexOf(event.getPlaceList());

		if (position != -1)
		{
			UUID placeListId = placeList.getPlaceListId();
			PlaceListItem newFirstNonSeparatorChild = event.getFirstNonSeparatorChild();

			mPlaceLists.set(position, placeList);
			// The reordered first child becomes the card's hero source, and the list counts as
			// unsynced.
			mPlaceListIdToFirstNonSeparatorChildMap.put(placeListId, newFirstNonSeparatorChild);
			mUnsyncedPlaceListIds.add(placeListId);

			updateModelForChangedFirstNonSeparatorChild(getPlaceListCardModel(placeListId), placeList, newFirstNonSeparatorChild);
			showPlaceLists(false, false);
		}
	}

	/**
	 * Returns an index into the adapter's card list, counting any header, or -1 when no place list
	 * card has this id.
	 */
	private int getPlaceListCardModelPosition(UUID placeListId)
	{
		List<PlaceListGridCardModel> cardModels = mAdapter.getDataSource();
		for (int i = 0, cardModelsSize = cardModels.size(); i < cardModelsSize; i++)
		{
			PlaceListGridCardModel cardModel = cardModels.get(i);
			if (cardModel instanceof PlaceListCardModel)
			{
				PlaceListCardModel placeListCardModel = (PlaceListCardModel) cardModel;
				if (placeListCardModel.getId().equals(placeListId))
				{
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Same search as getPlaceListCardModelPosition, but returns the card itself, or null when none
	 * matches.
	 */
	private PlaceListCardModel getPlaceListCardModel(UUID placeListId)
	{
		List<PlaceListGridCardModel> cardModels = mAdapter.getDataSource();
		for (PlaceListGridCardModel cardModel : cardModels)
		{
			if (cardModel instanceof PlaceListCardModel)
			{
				PlaceListCardModel placeListCardModel = (PlaceListCardModel) cardModel;
				if (placeListCardModel.getId().equals(placeListId))
				{
					return placeListCardModel;
				}
			}
		}

		return null;
	}

	/**
	 * Returns an index into mPlaceLists, which never holds the hidden My Pins, or -1.
	 */
	private int getPlaceListPosition(UUID placeListId)
	{
		for (int i = 0, placeListsSize = mPlaceLists.size(); i < placeListsSize; i++)
		{
			if (mPlaceLists.get(i).getPlaceListId().equals(placeListId))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * An edited item changes a card's look only if it is some list's first non-separator child,
	 * which provides the hero image. Every list whose stored first child equals the item gets the
	 * new instance, since the same item can head several lists.
	 */
	public void onEventMainThread(PlaceListItemDataUpdatedEvent event)
	{
		int placeListsCount = mPlaceLists.size();
		PlaceListItem updatedPlaceListItem = event.getPlaceListItem();
		Set<UUID> placeListIds = mPlaceListIdToFirstNonSeparatorChildMap.keySet();
		Set<UUID> affectedPlaceListIds = new HashSet<>(placeListsCount);
		boolean needsToUpdateMap = false;

		// Check if an updated item is the first non-separator child of any of the PlaceLists and if so, update that map entry.
		for (UUID id : placeListIds)
		{
			if (updatedPlaceListItem.equals(mPlaceListIdToFirstNonSeparatorChildMap.get(id)))
			{
				needsToUpdateMap = true;
				mPlaceListIdToFirstNonSeparatorChildMap.put(id, updatedPlaceListItem);
				mUnsyncedPlaceListIds.add(id);
				affectedPlaceListIds.add(id);
			}
		}

		if (!needsToUpdateMap)
		{
			// When no hero source changed, nothing is marked locally; the task is run for the
			// current guide and user instead. The PlaceListSyncStateDeterminedEvent handler
			// replaces the whole unsynced set.
			new DeterminePlaceListSyncStateTask(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			// If so, update the corresponding card view models.
			for (int i = 0; i < placeListsCount; i++)
			{
				// Walks mPlaceLists, so a hidden My Pins entry in the map is updated there but
				// gets no card update.
				PlaceList placeList = mPlaceLists.get(i);

				if (affectedPlaceListIds.contains(placeList.getPlaceListId()))
				{
					updateModelForChangedFirstNonSeparatorChild(getPlaceListCardModel(placeList.getPlaceListId()), placeList, updatedPlaceListItem);
				}
			}

			showPlaceLists(false, false);
		}
	}

	public void onEventMainThread(ItemAddedToPlaceListEvent event)
	{
		// A single list changed, so that call refreshes the grid itself.
		onItemCountChanged(event.getPlaceListItem(), true, event.getPlaceList(), true);
	}

	public void onEventMainThread(ItemRemovedFromPlaceListsEvent event)
	{
		// One item can be removed from several lists at once. Each list is updated quietly, and
		// the grid refreshes once at the end.
		onItemCountChanged(event.getPlaceListItem(), false, event.newPlaceListsCopy());
	}

	/**
	 * Result of DeterminePlaceListFirstNonSeparatorChildTask, started after removing a list's
	 * first child. It is not marked unsynced, since it only re-reads stored data.
	 */
	public void onEventMainThread(PlaceListFirstNonSeparatorChildDeterminedEvent event)
	{
		PlaceList placeList = event.getPlaceList();
		int position = mPlaceLists.indexOf(event.getPlaceList());

		if (position != -1)
		{
			PlaceListItem firstNonSeparatorChild = event.getFirstNonSeparatorChild();

			mPlaceLists.set(position, placeList);
			mPlaceListIdToFirstNonSeparatorChildMap.put(placeList.getPlaceListId(), firstNonSeparatorChild);

			updateModelForChangedFirstNonSeparatorChild(getPlaceListCardModel(placeList.getPlaceListId()), placeList, firstNonSeparatorChild);
			showPlaceLists(false, false);
		}
	}
	
	private void onItemCountChanged(PlaceListItem item, boolean wasAdded, List<PlaceList> placeLists)
	{
		// Separators are not counted, so they change neither counts nor hero images.
		if (!item.isSeparator())
		{
			for (PlaceList placeList : placeLists)
			{
				onItemCountChanged(item, wasAdded, placeList, false);
			}

			showPlaceLists(false, false);
		}
	}

	private void onItemCountChanged(PlaceListItem item, boolean wasAdded, PlaceList placeList, boolean showNotifications)
	{
		if (!item.isSeparator())
		{
			UUID placeListId = placeList.getPlaceListId();

			// Example: a stored count of 2 with wasAdded false becomes 1.
			Integer newCount = mPlaceListIdToNonSeparatorChildCountMap.get(placeListId) + (wasAdded ? 1 : -1);
			mPlaceListIdToNonSeparatorChildCountMap.put(placeListId, newCount);
			mUnsyncedPlaceListIds.add(placeListId);

			PlaceListItem previousFirstNonSeparatorChild = mPlaceListIdToFirstNonSeparatorChildMap.get(placeListId);

			if (wasAdded)
			{
				// The added item becomes the new first non-separator child.
				mPlaceListIdToFirstNonSeparatorChildMap.put(placeListId, item);
			}
			else
			{
				// The first non-separator child is re-determined in a background task if needed.
				mPlaceListIdToFirstNonSeparatorChildMap.remove(placeListId);
			}

			List<PlaceListGridCardModel> cardModels = mAdapter.getDataSource();
			
			// postProcessModelsForMyPinsListIfNeeded runs only for My Pins and may hide or re-show
			// its card. Its changes stay even when the later conditions fail and the else branch
			// runs instead.
			if (placeList.isMyPinsList() && postProcessModelsForMyPinsListIfNeeded(cardModels) && showNotifications && !isViewDestroyed())
			{
				int placeListsCount = mPlaceLists.size();
				// Fades only when the visible list count is 0 or 1 afterwards, meaning the grid
				// has just gone between empty and non-empty around My Pins.
				showPlaceLists((placeListsCount == 0 || placeListsCount == 1), false);
			}
			else
			{
				int placeListPosition = mPlaceLists.indexOf(placeList);
	
				if (placeListPosition != -1)
				{
					// Stores the event's instance in place of the equal one already held.
					mPlaceLists.set(placeListPosition, placeList);
	
					PlaceListCardModel cardModel = getPlaceListCardModel(placeListId);
	
					if (cardModel != null)
					{
						cardModel.setSubtitle(TripPlannerDecorationHelper.getPlaceListCardSubtitle(newCount, getApplicationContext()));
	
						// This was first item added to empty list.
						if (wasAdded && newCount == 1)
						{
							// Ensure hero image is updated in case this was placed at top of list.
							updateModelForChangedFirstNonSeparatorChild(cardModel, placeList, item);
						}
						// List is now empty.
						else if (!wasAdded && newCount == 0)
						{
							updateModelForChangedFirstNonSeparatorChild(cardModel, placeList, null);
						}
						// Just update sync state.
						else
						{
							cardModel.setPlaceListSyncState(TripPlannerDecorationHelper.getPlaceListSyncState(mUnsyncedPlaceListIds.contains(placeList.getPlaceListId()),
									placeList.getUserId()));
						}
	
						if (showNotifications && !isViewDestroyed())
						{
							showPlaceLists(false, false);
						}
	
						// The stored first child was dropped above. When the removed item was the
						// one giving the hero image, the stored first child is read again in the
						// background, and the result comes back through
						// PlaceListFirstNonSeparatorChildDeterminedEvent.
						if (!wasAdded && item.equals(previousFirstNonSeparatorChild))
						{
							// Double-check correctness of the hero image update using background task.
							new DeterminePlaceListFirstNonSeparatorChildTask(placeList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
	
						if (isAdded())
						{
							// The map action depends on the item counts.
							getActivity().supportInvalidateOptionsMenu();
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps My Pins hidden while empty and visible while not. Returns true when it moved My Pins
	 * between mPlaceLists and mHiddenMyPinsList, with its card removed or inserted, and false when
	 * nothing changed. The card list is passed in because the created handler works on a fresh
	 * list that is not yet in the adapter.
	 */
	private boolean postProcessModelsForMyPinsListIfNeeded(List<? super PlaceListGridCardModel> cardModels)
	{
		PlaceList myPinsList = null;
		int myPinsListPosition = -1;
		int originalPlaceListCount = mPlaceLists.size();

		for (int i = 0; i < originalPlaceListCount; i++)
		{
			PlaceList placeList = mPlaceLists.get(i);

			if (placeList.isMyPinsList())
			{
				myPinsList = placeList;
				myPinsListPosition = i;
				break;
			}
		}

		// No My Pins list exists for this guide, either visible or hidden.
		if (myPinsList == null && mHiddenMyPinsList == null)
		{
			return false;
		}
		else
		{
			UUID myPinsListId;

			if (myPinsList != null)
			{
				myPinsListId = myPinsList.getPlaceListId();
			}
			else
			{
				myPinsListId = mHiddenMyPinsList.getPlaceListId();
			}

			// The count entry is read whether My Pins is visible or hidden, so both cases use the
			// same map.
			int myPinsListChildCount = mPlaceListIdToNonSeparatorChildCountMap.get(myPinsListId);

			// If My Pins is visible (i.e. myPinsList is not null) and empty -> hide it.
			if (myPinsList != null && myPinsListChildCount == 0)
			{
				mHiddenMyPinsList = mPlaceLists.remove(myPinsListPosition);

				Iterator<? super PlaceListGridCardModel> iterator = cardModels.iterator();

				while (iterator.hasNext())
				{
					Object object = iterator.next();

					if (object instanceof PlaceListCardModel && ((PlaceListCardModel) object).getId().equals(myPinsListId))
					{
						iterator.remove();

						cardModels.remove(getPlaceListCardModel(myPinsList.getPlaceListId()));

						// When My Pins was the only list, the adapter's data source is cleared,
						// which also drops a header card that would otherwise sit over an empty
						// grid.
						if (originalPlaceListCount == 1)
						{
							mAdapter.getDataSource().clear();
						}

						break;
					}
				}

				return true;
			}
			// If My Pins is not visible but not empty anymore (due to an item added) -> show it.
			else if (mHiddenMyPinsList != null && myPinsListChildCount != 0)
			{
				int newMyPinsListPosition = 0;
				UUID beforePlaceListId = null;

				// Finds the last visible list with a smaller sequence and inserts after it, or at
				// 0 if there is none. Example: visible sequences 1, 3, 4 and hidden My Pins at 2;
				// scanning back, 4 and 3 fail and 1 matches at index 0, so it goes to index 1,
				// giving 1, 2, 3, 4.
				for (int i = mPlaceLists.size() - 1; i >= 0; i--)
				{
					PlaceList placeList = mPlaceLists.get(i);

					if (placeList.getSequence() < mHiddenMyPinsList.getSequence())
					{
						newMyPinsListPosition = i + 1;
						beforePlaceListId = placeList.getPlaceListId();
						break;
					}
				}

				mPlaceLists.add(newMyPinsListPosition, mHiddenMyPinsList);

				int newMyPinsListCardModelPosition = 0;
				int firstPlaceListCardModelPosition = 0;

				// The card goes right after the card of the list it follows. With no such list,
				// firstPlaceListCardModelPosition ends at the lowest place list card index, so My
				// Pins lands before all list cards but after any header. Example: cards [header,
				// A, B] give position 1.
				for (int i = cardModels.size() - 1; i >= 0; i--)
				{
					Object object = cardModels.get(i);

					if (object instanceof PlaceListCardModel)
					{
						if (beforePlaceListId != null && ((PlaceListCardModel) object).getId().equals(beforePlaceListId))
						{
							newMyPinsListCardModelPosition = i + 1;
							break;
						}

						firstPlaceListCardModelPosition = i;
					}
				}

				if (newMyPinsListCardModelPosition == 0)
				{
					newMyPinsListCardModelPosition = firstPlaceListCardModelPosition;
				}

				// The new card is built from current state, with its sync badge, first child and
				// count, since no card existed while My Pins was hidden.
				cardModels.add(newMyPinsListCardModelPosition, TripPlannerDecorationHelper.newPlaceListCardModel(mHiddenMyPinsList,
						mUnsyncedPlaceListIds.contains(myPinsListId), mPlaceListIdToFirstNonSeparatorChildMap.get(myPinsListId), myPinsListChildCount,
						getActivity()));

				mHiddenMyPinsList = null;

				return true;
			}
		}

		return false;
	}

	/**
	 * Every visual tied to the first child is recomputed from one item; null, for an emptied list,
	 * is passed to the helpers as it is. The sync badge is refreshed along with them.
	 */
	private void updateModelForChangedFirstNonSeparatorChild(PlaceListCardModel cardModel, PlaceList placeList, PlaceListItem firstNonSeparatorChild)
	{
		cardModel.setHeroImagePath(TripPlannerDecorationHelper.getHeroImagePath(firstNonSeparatorChild, placeList.getGuideId(), getActivity()));
		cardModel.setHeroImageResId(TripPlannerDecorationHelper.getHeroImageResId(firstNonSeparatorChild));
		cardModel.setMapIconResId(TripPlannerDecorationHelper.getMapIconResId(firstNonSeparatorChild));
		cardModel.setMapShapeResId(TripPlannerDecorationHelper.getMapShapeResId(firstNonSeparatorChild));
		cardModel.setPlaceListSyncState(TripPlannerDecorationHelper.getPlaceListSyncState(mUnsyncedPlaceListIds.contains(placeList.getPlaceListId()),
				placeList.getUserId()));
	}

	private void configureRecyclerView()
	{
		mRecyclerView.setHasFixedSize(true);

		// The adapter gives each card's span for this column count, so cards can differ in width.
		int columnCount = getResources().getInteger(R.integer.full_width_grid_column_count);
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
		layoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(columnCount));
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(columnCount, getResources().getDimensionPixelSize(R.dimen.card_view_item_divider),
				true));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		// Drag reordering is handled by ItemTouchCallback, which only lets place list cards move.
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchCallback());
		itemTouchHelper.attachToRecyclerView(mRecyclerView);

		// The swipe layout is looked up here, so this must run in onCreateView before onStart
		// enables or disables it.
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.TripPlannerStartFragment_SwipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.color_accent));
		mSwipeRefreshLayout.setOnRefreshListener(this);
	}

	private void showLoading(boolean animate)
	{
		mLoadingProgress.setVisibility(View.VISIBLE);

		if (animate)
		{
			mLoadingProgress.setAlpha(0f);
			mLoadingProgress.animate().alpha(1f).setInterpolator(mInterpolator).setDuration(300).start();

			animateHideFabAddTrip();
		}
		else
		{
			mLoadingProgress.setAlpha(1f);
			mFabAddTrip.setVisibility(View.GONE);
		}

		// The grid and empty message are made transparent, so the fade in showPlaceLists starts
		// from invisible.
		mRecyclerView.setVisibility(View.GONE);
		mRecyclerView.setAlpha(0f);

		mEmptyMessage.setVisibility(View.GONE);
		mEmptyMessage.setAlpha(0f);
	}

	private void showPlaceLists(boolean animate, final boolean scrollToBottom)
	{
		// With no view, this does nothing; the adapter keeps the data, and the next showing after
		// re-creation picks it up.
		if (!isViewDestroyed())
		{
			// The map action depends on item counts, so the menu is rebuilt on each refresh.
			getActivity().supportInvalidateOptionsMenu();

			if (mRecyclerView.getAdapter() != mAdapter)
			{
				// The adapter is attached only on the first showing, so the grid does not appear
				// empty while loading.
				mRecyclerView.setAdapter(mAdapter);
			}

			boolean empty = mAdapter.isEmpty();
			final View toShow = empty ? mEmptyMessage : mRecyclerView;
			View toHide = empty ? mRecyclerView : mEmptyMessage;

			// A full rebind is used because callers often change several cards or their order
			// before calling.
			mAdapter.notifyDataSetChanged();

			toShow.setVisibility(View.VISIBLE);
			toHide.setVisibility(View.GONE);
			toHide.setAlpha(0f);

			if (animate)
			{
				toShow.setAlpha(0f);
				// Waits 300 ms, then fades in over 300 ms.
				toShow.postDelayed(new Runnable() {
					@Override
					public void run()
					{
						toShow.animate().alpha(1f).setInterpolator(mInterpolator).setDuration(300).start();
					}
				}, 300);
			}
			else
			{
				toShow.setAlpha(1f);
			}

			mLoadingProgress.setVisibility(View.GONE);

			if (scrollToBottom && !mAdapter.isEmpty())
			{
				// Posted so the scroll runs after the grid has laid out the newly added last card.
				mRecyclerView.post(new Runnable() {
					@Override
					public void run()
					{
						mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount() - 1);
					}
				});
			}

			// The add button is brought back only by animated showings; non-animated refreshes
			// leave its visibility as it is.
			if (mFabAddTrip.getVisibility() != View.VISIBLE && animate)
			{
				animateShowFabAddTrip();
			}
		}
	}

	private void animateHideFabAddTrip()
	{
		// Posted so the button has been laid out and its visible rectangle is known. Example: a 56
		// by 56 px button collapses toward its center (28, 28) from a radius of 56.
		mFabAddTrip.post(new Runnable() {
			@Override
			public void run()
			{
				Rect fabRect = new Rect();
				mFabAddTrip.getGlobalVisibleRect(fabRect);
				ViewHelper.createCircularRevealWithFadeFallback(mFabAddTrip, false, fabRect.width() / 2, fabRect.height() / 2, Math.max(fabRect.width(),
						fabRect.height()), 300).start();
			}
		});
	}

	private void animateShowFabAddTrip()
	{
		// The reveal needs the button's size, so it is started just before the next draw. The
		// listener removes itself first so it runs once. Returning false skips that frame, so the
		// button does not flash fully drawn before the reveal starts.
		mFabAddTrip.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw()
			{
				mFabAddTrip.getViewTreeObserver().removeOnPreDrawListener(this);
				Rect fabRect = new Rect();
				mFabAddTrip.getGlobalVisibleRect(fabRect);
				ViewHelper.createCircularRevealWithFadeFallback(mFabAddTrip, true, fabRect.width() / 2, fabRect.height() / 2, Math.max(fabRect.width(),
						fabRect.height()), 300).start();

				return false;
			}
		});

		// Making the button visible is what triggers the layout and draw that fire the listener
		// above.
		mFabAddTrip.setVisibility(View.VISIBLE);
	}

	private void parseArguments(Bundle savedInstanceState)
	{
		// Saved state comes first after re-creation; otherwise the arguments set by newInstance
		// are used. A missing guide fails fast, because loading and every task need its id.
		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
		mGuide = (Guide) args.getSerializable(KEY_GUIDE);
		if (mGuide == null)
		{
			throw new IllegalArgumentException("Guide must not be null!");
		}
	}

	private synchronized void setInitialLoadingCompleted(boolean initialLoadingCompleted)
	{
		mInitialLoadingCompleted = initialLoadingCompleted;
	}

	public static TripPlannerStartFragment newInstance(Guide guide)
	{
		// A null guide is rejected here, at creation, rather than later when onCreate parses the
		// arguments.
		if (guide == null)
		{
			throw new IllegalArgumentException("Guide must not be null!");
		}
		TripPlannerStartFragment fragment = new TripPlannerStartFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_GUIDE, guide);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onRefresh()
	{
		mSwipeRefreshLayout.setRefreshing(true);
		// Orientation stays locked until TripSyncSuccessfulEvent or TripSyncFailedEvent unlocks
		// it.
		ActivityHelper.lockOrientation(getActivity());

		TripPlannerDataHelper.syncTripsAsync(UserAccountManager.getInstance().getSignedInUserId(), false, getApplicationContext(), getLanguage());
	}

	public void onEventMainThread(TripSyncFailedEvent event)
	{
		// The view may have been destroyed during the sync.
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}
		ActivityHelper.unlockOrientation(getActivity());

		// Errors are shown only while the fragment is visible to the user; otherwise the failure
		// is silent apart from stopping the spinner.
		if (isVisibleToUser())
		{
			String errorMessage = event.getErrorMessage();

			if (errorMessage == null)
			{
				showGenericErrorToast();
			}
			else
			{
				IDialogManager dialogManager = getDialogManager();
				AlertDialogFragment dialog = dialogManager.buildInfo(getString(R.string.common_info), errorMessage);

				// An expired session sends the user back to MainActivity once the dialog is
				// dismissed, clearing the task stack. The page-selection event is sticky so the
				// new MainActivity still receives it after it registers. Orientation stays locked
				// while the dialog is up.
				if (event.getErrorCode() == ApiResponseCode.SESSION_EXPIRED)
				{
					ActivityHelper.lockOrientation(getActivity());
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							ActivityHelper.unlockOrientation(getActivity());

							Intent intent = new Intent(getActivity(), MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							getActivity().startActivity(intent);
							EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
						}
					});
				}

				dialogManager.show(dialog);
			}
		}
	}

	public void onEventMainThread(TripSyncSuccessfulEvent event)
	{
		ActivityHelper.unlockOrientation(getActivity());

		// A successful sync reloads from storage, which replaces all cards and the unsynced set.
		loadPlaceListsAsync();
	}

	public void onEventMainThread(PlaceListSyncStateDeterminedEvent event)
	{
		// The set is replaced as a whole, then every card's sync badge is recomputed from it.
		mUnsyncedPlaceListIds = event.newUnsyncedPlaceListIds();
		
		List<PlaceListGridCardModel> cardModels = mAdapter.getDataSource();
		long userId = UserAccountManager.getInstance().getSignedInUserId();

		for (PlaceListGridCardModel cardModel : cardModels)
		{
			if (cardModel instanceof PlaceListCardModel)
			{
				PlaceListCardModel placeListCardModel = (PlaceListCardModel) cardModel;
				placeListCardModel.setPlaceListSyncState(TripPlannerDecorationHelper.getPlaceListSyncState(mUnsyncedPlaceListIds.contains(placeListCardModel
						.getId()), userId));
			}
		}

		showPlaceLists(false, false);
	}

	/**
	 * Lets place list cards be dragged across the grid, mirroring each step in mPlaceLists and the
	 * card list. On drop, it shifts the sequences of the lists in between, locally and in a
	 * background task. Card and list positions are tracked separately because a header card
	 * offsets the card positions.
	 */
	private class ItemTouchCallback extends ItemTouchHelper.Callback
	{
		private int mDragStartPositionCard;
		private int mDragEndPositionCard;
		private int mDragStartPositionPlaceList;
		private int mDragEndPositionPlaceList;
		private boolean mMoved;

		@Override
		public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
		{
			// Only place list cards can be dragged, in all four directions since the grid has
			// columns; swiping is off (0).
			return (viewHolder instanceof PlaceListGridCardModelAdapter.PlaceListCardViewHolder) ? makeMovementFlags(
					ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) : 0;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
		{
			// Refusing non-list targets keeps header cards from being displaced.
			if (!(target instanceof PlaceListGridCardModelAdapter.PlaceListCardViewHolder))
			{
				return false;
			}

			// Get original position of card and corresponding place list before move.
			int fromPositionCard = viewHolder.getAdapterPosition();
			int fromPositionPlaceList = getPlaceListPosition(((PlaceListCardModel) mAdapter.getItem(fromPositionCard)).getId());

			// Get new position of card and corresponding place list after move.
			mDragEndPositionCard = target.getAdapterPosition();
			mDragEndPositionPlaceList = getPlaceListPosition(((PlaceListCardModel) mAdapter.getItem(mDragEndPositionCard)).getId());

			// The same move is applied to both lists. Example: header at card 0 and lists A, B, C
			// at cards 1 to 3 (indexes 0 to 2); dragging A onto C moves card 1 to 3 and list 0 to
			// 2.
			mPlaceLists.add(mDragEndPositionPlaceList, mPlaceLists.remove(fromPositionPlaceList));
			List<PlaceListGridCardModel> tiles = mAdapter.getDataSource();
			tiles.add(mDragEndPositionCard, tiles.remove(fromPositionCard));
			mAdapter.notifyItemMoved(fromPositionCard, mDragEndPositionCard);

			// Set on every step, so a drop knows at least one move happened since the drag
			// started.
			mMoved = true;

			return true;
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
		{
			super.onSelectedChanged(viewHolder, actionState);

			// Drag started.
			if (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
			{
				animateHideFabAddTrip();

				// Get original position of card and corresponding place list before move.
				mDragStartPositionCard = viewHolder.getAdapterPosition();
				mDragStartPositionPlaceList = getPlaceListPosition(((PlaceListCardModel) mAdapter.getItem(mDragStartPositionCard)).getId());
				mMoved = false;
			}
			// Dropped.
			else
			{
				// This branch runs for every state other than drag. Sequences are written only on
				// an idle drop that ended away from where the drag started.
				if (mMoved)
				{
					if (mPlaceLists.size() > 1)
					{
						if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && mDragStartPositionCard != mDragEndPositionCard)
						{
							mMoved = false;

							// Lists move up when the dragged list's end index is below its start
							// index.
							boolean areListsMovingUp = (int) Math.signum(mDragEndPositionPlaceList - mDragStartPositionPlaceList) == -1;
							PlaceList movedList = mPlaceLists.get(mDragEndPositionPlaceList);
							UUID movedListPlaceListId = movedList.getPlaceListId();

							mUnsyncedPlaceListIds.add(movedListPlaceListId);

							int movedListOriginalSequence = movedList.getSequence();
							// The new sequence is taken from the neighbour now next to it, after
							// it when moving up and before it when moving down. Example: A1, B2,
							// C3, D4 with D dragged to the top gives order D, A, B, C, new
							// sequence 1 and range 1 to 3, so A, B, C shift to 2, 3, 4 and D
							// becomes 1. Dragging A to the end gives range 2 to 4, B, C, D shift
							// to 1, 2, 3, and A becomes 4.
							int movedListNewSequence = mPlaceLists.get(mDragEndPositionPlaceList + (areListsMovingUp ? 1 : -1)).getSequence();

							// Always use the smaller sequence value to mark the start of the affected lists range.
							int affectedListsSequenceRangeStart = areListsMovingUp ? movedListNewSequence : movedListOriginalSequence + 1;

							// Always use the greater sequence value to mark the end of the affected lists range.
							int affectedListsSequenceRangeEnd = areListsMovingUp ? movedListOriginalSequence - 1 : movedListNewSequence;

							new UpdatePlaceListSequenceAfterReorderTask(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId(),
									movedListPlaceListId, affectedListsSequenceRangeStart, affectedListsSequenceRangeEnd, areListsMovingUp)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

							List<PlaceList> allPlaceLists;

							if (mHiddenMyPinsList == null)
							{
								allPlaceLists = mPlaceLists;
							}
							// Include the hidden My Pins list so its sequence is updated too.
							else
							{
								allPlaceLists = new ArrayList<PlaceList>();
								allPlaceLists.addAll(mPlaceLists);
								allPlaceLists.add(mHiddenMyPinsList);
								// Sorted by sequence so the merged list, including hidden My Pins,
								// is in order for the loop and the log.
								Collections.sort(allPlaceLists, mPlaceListSequenceComparator);
							}

							// Update the affected lists' sequences locally.
							for (PlaceList list : allPlaceLists)
							{
								// The moved list's old sequence always lies just outside the
								// range, so it is not shifted here and only gets its new value
								// below.
								int listSequence = list.getSequence();
								if (listSequence <= affectedListsSequenceRangeEnd && listSequence >= affectedListsSequenceRangeStart)
								{
									list.setSequence(listSequence + (areListsMovingUp ? 1 : -1));
									mUnsyncedPlaceListIds.add(list.getPlaceListId());
								}
							}

							movedList.setSequence(movedListNewSequence);

							List<PlaceListGridCardModel> cardModels = mAdapter.getDataSource();
							long userId = UserAccountManager.getInstance().getSignedInUserId();

							// Lists whose sequences shifted are now unsynced, so every card's
							// badge is recomputed.
							for (PlaceListGridCardModel cardModel : cardModels)
							{
								if (cardModel instanceof PlaceListCardModel)
								{
									PlaceListCardModel placeListCardModel = (PlaceListCardModel) cardModel;
									placeListCardModel.setPlaceListSyncState(TripPlannerDecorationHelper
											.getPlaceListSyncState(mUnsyncedPlaceListIds.contains(placeListCardModel.getId()), userId));
								}
							}

							mAdapter.notifyDataSetChanged();

							TwLog.i(getClass(), "PlaceLists after reorder:\n" + StringUtils.join(allPlaceLists, '\n'));
						}
					}
				}

				// Brings back the add button hidden when the drag started, whether or not anything
				// moved.
				animateShowFabAddTrip();
			}
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
		{

		}

		@Override
		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
		{
			// The card being dragged is drawn slightly transparent (0.85) and restored to full
			// opacity otherwise.
			viewHolder.itemView.setAlpha(isCurrentlyActive ? .85f : 1);
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	}

	/**
	 * Carries the background task's result to the main-thread handler, which updates the list's
	 * stored first child and hero image.
	 */
	private static final class PlaceListFirstNonSeparatorChildDeterminedEvent
	{
		private PlaceList mPlaceList;
		private PlaceListItem mFirstNonSeparatorChild;

		public PlaceListFirstNonSeparatorChildDeterminedEvent(PlaceList placeList, PlaceListItem firstNonSeparatorChild)
		{
			mPlaceList = placeList;
			mFirstNonSeparatorChild = firstNonSeparatorChild;
		}

		public PlaceList getPlaceList()
		{
			return mPlaceList;
		}

		public PlaceListItem getFirstNonSeparatorChild()
		{
			return mFirstNonSeparatorChild;
		}
	}

	/**
	 * Static, so it holds no reference to the fragment, only the place list. It posts from the
	 * background thread, and EventBus delivers the result to the fragment's onEventMainThread
	 * handler. On an SQLException it logs and posts nothing, so the card keeps its current hero
	 * image.
	 */
	private static final class DeterminePlaceListFirstNonSeparatorChildTask extends AsyncTask<Void, Void, Void>
	{
		private PlaceList mPlaceList;

		private DeterminePlaceListFirstNonSeparatorChildTask(PlaceList placeList)
		{
			mPlaceList = placeList;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				EventBus.getDefault().post(
						new PlaceListFirstNonSeparatorChildDeterminedEvent(mPlaceList, TripPlannerDataHelper.getFirstNonSeparatorChild(mPlaceList)));
			}
			catch (SQLException e)
			{
				TwLog.w(getClass(), "Could not determine first non-separator child of PlaceList: " + mPlaceList, e);
			}

			// Releases the list reference once the work is done.
			mPlaceList = null;

			return null;
		}
	}
}
