package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.Holder;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListDataType;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.network.api.SyncTripsRequest;
import com.garsavex.network.api.SyncTripsResponse;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class TripPlannerDataHelper {

	private TripPlannerDataHelper() {
	}

	/**
	 * Calling this method will cause an update to the database and an
	 * EventBus event is thrown, so listeners can be informed about the deletion.
	 *
	 * @param list The {@link PlaceList} which should be marked as deleted
	 * @throws SQLException
	 */
	public static void setDeleted(final PlaceList list) throws SQLException {
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final PlaceListDao listDao = helper.getPlaceListDao();
		final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
		final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
		final List<Object> events = new ArrayList<>();
		// Events are collected inside the transaction and posted only after it returns, so
		// listeners never see a deletion that is later rolled back; if the transaction throws, no
		// event is posted.
		helper.doInTransactionIfSupported(new Callable<Object>() {
			@Override public Object call() throws Exception {
				listDao.setDeleted(list);
				listDao.updateSequenceAfterDeleted(list);
				// Deleting the "My Pins" list removes each pin from every list it is in, since
				// those pins exist only through that list. Other lists only lose their own
				// mappings, and items are marked deleted only once none of their mappings remain.
				if (list.isMyPinsList()) {
					final List<PlaceListToPlaceListItem> mappings = mappingDao.getAllFor(list);
					for (PlaceListToPlaceListItem mapping : mappings) {
						// The mappings were read before the loop, so each pin is removed even
						// though removePinInternal marks this list's mappings as deleted along the
						// way.
						final List<PlaceList> affectedLists = removePinInternal(mapping.getPlaceListItem(), itemDao, listDao, mappingDao);
						events.add(new ItemRemovedFromPlaceListsEvent(mapping.getPlaceListItem(), null, affectedLists));
					}
				} else {
					mappingDao.setDeletedFor(list);
					mappingDao.setItemDeletedWhereAllMappingsDeleted();
				}
				events.add(new PlaceListDeletedEvent(list));
				return null;
			}
		});
		final EventBus bus = EventBus.getDefault();
		for (Object event : events) {
			bus.post(event);
		}
	}

	/**
	 * Creates a new {@link PlaceList} for the user and returns it. An EventBus
	 * event is also posted. If the <code>fromDate</code> or <code>toDate</code>
	 * is not <code>null</code>, it is assigned as {@link PlaceListData}
	 * data before returning.
	 *
	 * @param type The PlaceListType
	 * @param name The name of the list
	 * @param color The color of the list in Android color format
	 * @param guideId The ID of the guide the list belongs to
	 * @param userId The ID of the user the list belongs to
	 * @param language The language of the list
	 * @param fromDate Trip start date
	 * @param toDate Trip end date
	 * @param runInTransaction If true the creation is run in a transaction, otherwise it is run directly
	 * @return The created {@link PlaceList}
	 * @throws SQLException
	 */
	public static PlaceList createPlaceList(final PlaceListType type, final String name,
			final int color, final int guideId, final long userId, final Language language,
			final Date fromDate, final Date toDate, boolean runInTransaction) throws SQLException {
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final Callable<PlaceList> callable = new Callable<PlaceList>() {
			@Override public PlaceList call() throws Exception {
				return createPlaceListInternal(type, name, color, guideId, userId, language, fromDate, toDate, helper.getPlaceListDao());
			}
		};
		final PlaceList list;
		try {
			if (!runInTransaction) {
				// This branch calls the creation directly, and the other branch wraps it in a
				// transaction; either way the event is posted only after it returns.
				list = callable.call();
			} else {
				list = helper.doInTransactionIfSupported(callable);
			}
			EventBus.getDefault().post(new PlaceListCreatedEvent(list));
			return list;
		} catch (Exception e) {
			// Any failure, including non-SQL ones, is rethrown as an SQLException and no event is
			// posted.
			throw new SQLException(e);
		}
	}

	private static PlaceList createPlaceListInternal(final PlaceListType type, final String name,
			final int color, final int guideId,
			final long userId, final Language language,
			final Date fromDate, final Date toDate, PlaceListDao listDao) throws SQLException {
		final PlaceList list = new PlaceList();
		list.setType(type);
		list.setName(name);
		list.setColor(color);
		list.setGuideId(guideId);
		list.setUserId(userId);
		list.setLanguage(language);
		// The sequence is read right before the insert; callers run this inside a transaction so
		// two lists created together do not receive the same sequence.
		list.setSequence(listDao.getNextAvailableSequence(guideId, userId));
		listDao.create(list);
		// The data collection is only assigned when a date is given, so a list created without
		// dates has no data collection until one is assigned elsewhere.
		if (fromDate != null || toDate != null) {
			listDao.assignEmptyForeignCollection(list, "mData");
			final ForeignCollection<PlaceListData> foreignCollection = list.getData();
			if (fromDate != null) {
				// Dates are stored as whole seconds since the epoch; for example a time of 1000500
				// milliseconds is stored as "1000".
				foreignCollection.add(new PlaceListData(list, PlaceListDataType.TRIP_START_DATE, String.valueOf(fromDate.getTime() / 1000)));
			}
			if (toDate != null) {
				foreignCollection.add(new PlaceListData(list, PlaceListDataType.TRIP_END_DATE, String.valueOf(toDate.getTime() / 1000)));
			}
		}
		return list;
	}

	/**
	 * Creates a destination trip {@link PlaceList} for the user and returns it.
	 * An EventBus event is also posted.
	 *
	 * @param guideId The ID of the guide the list belongs to
	 * @param userId The ID of the user the list belongs to
	 * @param guideName The name of the guide
	 * @param language The language of the list
	 * @param context Just a {@link Context}
	 * @param runInTransaction If true the creation will be run in a transaction
	 * @return The created {@link PlaceList} for the destination trip
	 * @throws SQLException
	 *
	 * @see #createPlaceList(com.garsavex.models.PlaceListType, String, int, int, long, com.garsavex.models.Language, java.util.Date, java.util.Date, boolean)
	 */
	public static PlaceList createMyDestinationList(final int guideId, final long userId,
			final String guideName, final Language language, final Context context, boolean runInTransaction) throws SQLException {
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final Callable<PlaceList> callable = new Callable<PlaceList>() {
			@Override public PlaceList call() throws Exception {
				return createMyDestinationListInternal(guideId, userId, guideName, language, context, helper.getPlaceListDao());
			}
		};
		final PlaceList list;
		// Here true runs the creation inside a transaction and false runs it directly.
		if (runInTransaction) {
			list = helper.doInTransactionIfSupported(callable);
		} else {
			try {
				list = callable.call();
			} catch (Exception e) {
				throw new SQLException(e);
			}
		}

		EventBus.getDefault().post(new PlaceListCreatedEvent(list));
		return list;
	}

	private static PlaceList createMyDestinationListInternal(final int guideId, final long userId,
			final String guideName, final Language language, final Context context, PlaceListDao listDao) throws SQLException {
		final String listName;
		// The guide name is passed as the format argument of the string resource.
		listName = context.getString(R.string.trip_planner_my_destination_trip_name, guideName);
		// An empty list is passed, so the color is chosen without regard to the user's other
		// lists.
		final int color = TripPlannerDecorationHelper.getLeastUsedColor(Collections.<PlaceList>emptyList());
		return createPlaceListInternal(PlaceListType.STANDARD_LIST, listName, color, guideId, userId, language, null, null, listDao);
	}

	/**
	 * Returns all the {@link PlaceList}s for the given guide and user.
	 *
	 * @param guideId The guide ID to filter for
	 * @param userId The user ID to filter for
	 * @return All PlaceLists of the guide and user
	 * @throws SQLException
	 *
	 * @see com.garsavex.database.dao.PlaceListDao
	 */
	public static List<PlaceList> getAllPlaceLists(int guideId, long userId) throws SQLException {
		final List<PlaceList> placeLists;
		final PlaceListDao placeListDao = DBHelperFactory.getHelper().getPlaceListDao();
		placeLists = placeListDao.getAllOrdered(guideId, userId);

		EventBus.getDefault().post(new PlaceListsLoadedEvent(placeLists));
		return placeLists;
	}

	/**
	 * Returns the first {@link PlaceListItem} that is not just a separator from
	 * the given list.
	 *
	 * @param placeList The {@link PlaceList} to filter for
	 * @return The first PlaceListItem that is not a separator
	 * @throws SQLException
	 */
	public static PlaceListItem getFirstNonSeparatorChild(PlaceList placeList) throws SQLException {
		return DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao().getFirstNonSeparatorChild(placeList);
	}

	/**
	 * Returns the number of child {@link PlaceListItem}s from the given list,
	 * that are not separators.
	 *
	 * @param placeList The {@link PlaceList} to filter for
	 * @return The total number of PlaceListItems that are not separators
	 * @throws SQLException
	 */
	public static int getNonSeparatorChildCount(PlaceList placeList) throws SQLException {
		return DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao().getNonSeparatorChildCount(placeList);
	}

	/**
	 * Calling this method will cause an update to the database and an
	 * EventBus event is thrown, so listeners can be informed about the changed data.
	 *
	 * @param item The {@link PlaceListItem} which should be removed
	 * @param list The {@link PlaceList} the item is removed from
	 * @param language The language of the item
	 * @throws SQLException
	 */
	public static void removeItemFromPlaceList(final PlaceListItem item, final PlaceList list, final Language language) throws SQLException {
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final PlaceListDao listDao = helper.getPlaceListDao();
		final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
		final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();

		final Holder<ItemRemovedFromPlaceListsEvent> holder = new Holder<>();
		helper.doInTransactionIfSupported(new Callable<Object>() {
			@Override public Object call() throws Exception {
				// Custom pins removed from "My Pins" are deleted everywhere, because they cannot
				// exist without that list; any other item is only unlinked from this one list.
				if (list.isMyPinsList() && item.isCustomPin()) {
					final List<PlaceList> affectedLists = removePinInternal(item, itemDao, listDao, mappingDao);
					holder.set(new ItemRemovedFromPlaceListsEvent(item, null, affectedLists));
				} else {
					// The first mapping is read before the mappings are marked deleted, because it
					// is needed afterwards to close the gap in the sequence.
					final PlaceListToPlaceListItem firstMapping = mappingDao.getFirstMapping(list, item);
					mappingDao.setDeletedFor(item, list);
					mappingDao.updateSequenceAfterDelete(firstMapping);
					// Marks the item itself as deleted only when this was its last remaining
					// mapping in any list.
					mappingDao.setItemDeletedWhereAllMappingsDeleted();
					// The POI lookup may return null for pins or when the location is not found;
					// the event is built with whatever is found.
					holder.set(new ItemRemovedFromPlaceListsEvent(item, getPoiForItem(item, list.getGuideId(), language), list));
				}
				return null;
			}
		});
		// Posted after the transaction, so the event only reports a committed removal.
		EventBus.getDefault().post(holder.get());
	}

	/**
	 * Calling this method will cause an update to the database and an
	 * EventBus event is thrown, so listeners can be informed about the changed data.
	 *
	 * @param poi The {@link com.garsavex.models.ServerSideChapter} which should be removed
	 * @param list The {@link PlaceList} the POI is removed from
	 * @throws SQLException
	 */
	public static void removePoiFromPlaceList(final ServerSideChapter poi, final PlaceList list) throws SQLException {
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
		final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();

		final Holder<ItemRemovedFromPlaceListsEvent> holder = new Holder<>();
		helper.doInTransactionIfSupported(new Callable<Object>() {
			@Override public Object call() throws Exception {
				// The POI is expected to have a non-deleted item here, since it is being removed
				// from a list that contains it.
				final PlaceListItem item = itemDao.getNonDeletedItemForPoi(poi);
				final PlaceListToPlaceListItem firstMapping = mappingDao.getFirstMapping(list, item);
				mappingDao.setDeletedFor(item, list);
				mappingDao.updateSequenceAfterDelete(firstMapping);
				mappingDao.setItemDeletedWhereAllMappingsDeleted();
				holder.set(new ItemRemovedFromPlaceListsEvent(item, poi, list));
				return null;
			}
		});
		EventBus.getDefault().post(holder.get());
	}

	/**
	 * Queries the {@link PlaceListItemDao} for a {@link PlaceListItem} which
	 * links to the given {@link com.garsavex.models.ServerSideChapter}. Returns null if none was found.
	 *
	 * @param poi The POI of interest
	 * @return The {@link PlaceListItem} linking to the poi
	 * @throws SQLException
	 *
	 * @see com.garsavex.database.dao.PlaceListItemDao
	 */
	public static PlaceListItem getNonDeletedItemForPoi(ServerSideChapter poi) throws SQLException {
		return DBHelperFactory.getHelper().getPlaceListItemDao().getNonDeletedItemForPoi(poi);
	}

	/**
	 * Based on the {@link PlaceListItemType} of the item, this method queries
	 * the associated POI. Finding the POI is not guaranteed.
	 *
	 * @param item The {@link PlaceListItem} of interest
	 * @param guideId The guide ID, which the POI belongs to
	 * @param language The language of the POI
	 * @return The {@link com.garsavex.models.ServerSideChapter} associated with the given item
	 * @throws SQLException
	 */
	public static ServerSideChapter getPoiForItem(final PlaceListItem item, final int guideId, Language language) throws SQLException {
		ServerSideChapter poi = null;
		// Only Garsavex location items have a POI associated with them
		if (item.getType() == PlaceListItemType.GARSAVEX_LOCATION) {
			final Integer locationId = item.getIntData(PlaceListItemDataType.LOCATION_ID);
			if (locationId == null) {
				// This implies some inconsistency in the data.
				// Logging for info purposes and ignoring.
				TwLog.w(TripPlannerDataHelper.class, "Could not find location ID for item: " + item);
			} else {
				poi = DBHelperFactory.getHelper().getServerSideChapterDao()
						.findServerSideChapter(guideId, 0, language, locationId.intValue());
			}
		}
		return poi;
	}

	/**
	 * Calling this method will cause an update to the database and an
	 * EventBus event is thrown, so listeners can be informed about the changed data.
	 *
	 * @param poi The {@link com.garsavex.models.ServerSideChapter} which should be added to the list
	 * @param list The {@link PlaceList} the POI is added to
	 * @return The new {@link PlaceListToPlaceListItem} mapping, which links the POI to the list
	 * @throws SQLException
	 */
	public static PlaceListToPlaceListItem addPoiToPlaceList(final ServerSideChapter poi, final PlaceList list) throws SQLException {
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
		final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
		final PlaceListToPlaceListItem mapping;
		mapping = helper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
			@Override public PlaceListToPlaceListItem call() throws Exception {
				PlaceListItem item;
				// An existing non-deleted item for the POI is reused, so a POI in several lists
				// shares one item and one set of item data.
				if ((item = itemDao.getNonDeletedItemForPoi(poi)) == null) {
					item = createItemForPoi(poi, itemDao);
				}
				final PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(list, item);
				// The next sequence puts the new mapping at the end of the list's order.
				mapping.setSequence(mappingDao.getNextAvailableSequence(list));
				mappingDao.create(mapping);
				return mapping;
			}
		});
		EventBus.getDefault().post(new ItemAddedToPlaceListEvent(mapping, list, mapping.getPlaceListItem(), poi));
		return mapping;
	}

	/**
	 * Calling this method will cause an update to the database and an
	 * EventBus event is thrown, so listeners can be informed about the changed data.
	 *
	 * @param item The {@link PlaceListItem} which should be added to the list
	 * @param list The {@link PlaceList} the item is added to
	 * @return The new {@link PlaceListToPlaceListItem} mapping, which links the item to the list
	 * @throws SQLException
	 */
	public static PlaceListToPlaceListItem addItemToPlaceList(final PlaceListItem item, final PlaceList list) throws SQLException {
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
		final PlaceListToPlaceListItem mapping;
		mapping = helper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
			@Override public PlaceListToPlaceListItem call() throws Exception {
				final PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(list, item);
				mapping.setSequence(mappingDao.getNextAvailableSequence(list));
				mappingDao.create(mapping);
				return mapping;
			}
		});
		EventBus.getDefault().post(new ItemAddedToPlaceListEvent(mapping, list, item, null));
		return mapping;
	}

	/**
	 * Creates a new {@link PlaceListItem} for the given pin data and adds it to
	 * the {@link PlaceList} "My Pins". If the "My Pins" list does not exist,
	 * it is created automatically.
	 *
	 * Posts events for a newly created list and for the item added to the
	 * created / existing list.
	 *
	 * @param type The PIN type of the PlaceListItem
	 * @param name The name of the POI
	 * @param latitude The latitude of the POI
	 * @param longitude The longitude of the POI
	 * @param address The POI address
	 * @param notes The notes of the POI
	 * @param guide The guide which the POI belongs to
	 * @param userId The user ID
	 * @param context Just a {@link Context}
	 * @return The mapping between the PlaceListItem and the PlaceList
	 * @throws SQLException
	 */
	public static PlaceListToPlaceListItem createCustomPin(final PlaceItemPinType type, final String name,
			final double latitude, final double longitude, final String address, final String notes, final Guide guide,
			final long userId, final Context context) throws SQLException {
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final PlaceListDao listDao = helper.getPlaceListDao();
		final PlaceListItemDao itemDao = helper.getPlaceListItemDao();
		final PlaceListToPlaceListItemDao mappingDao = helper.getPlaceListToPlaceListItemDao();
		final List<Object> events = new ArrayList<>(2);

		final PlaceListToPlaceListItem mapping;
		mapping = helper.doInTransactionIfSupported(new Callable<PlaceListToPlaceListItem>() {
			@Override public PlaceListToPlaceListItem call() throws Exception {
				final PlaceListItem pin = new PlaceListItem();
				pin.setType(PlaceListItemType.PIN);
				// The pin row is created before its data is added, because each data row refers to
				// the pin.
				itemDao.create(pin);
				itemDao.assignEmptyForeignCollection(pin, "mItemsData");
				final ForeignCollection<PlaceListItemData> data = pin.getItemsData();
				data.add(new PlaceListItemData(pin, PlaceListItemDataType.GUIDE_ID, String.valueOf(guide.getGuideId())));
				data.add(new PlaceListItemData(pin, PlaceListItemDataType.PIN_TYPE_ID, String.valueOf(type.getId())));
				data.add(new PlaceListItemData(pin, PlaceListItemDataType.NAME, name));
				data.add(new PlaceListItemData(pin, PlaceListItemDataType.LATITUDE, String.valueOf(latitude)));
				data.add(new PlaceListItemData(pin, PlaceListItemDataType.LONGITUDE, String.valueOf(longitude)));
				// Null address or notes are stored as empty strings, so both data rows always
				// exist for a pin.
				data.add(new PlaceListItemData(pin, PlaceListItemDataType.ADDRESS, address != null ? address : ""));
				data.add(new PlaceListItemData(pin, PlaceListItemDataType.NOTES, notes != null ? notes : ""));

				PlaceList myPins;
				// The "My Pins" list is created on demand inside the same transaction, so a failed
				// insert leaves neither a new list nor an orphan pin.
				if ((myPins = getMyPinsList(guide, userId, listDao)) == null) {
					// Create the "My Pins" list
					myPins = createMyPinsListInternal(guide.getGuideId(), userId, guide.getLanguage(), context, listDao);
					// The list creation event is queued before the item event, so listeners learn
					// of the list before an item is added to it.
					events.add(new PlaceListCreatedEvent(myPins));
				}

				final PlaceListToPlaceListItem mapping = new PlaceListToPlaceListItem(myPins, pin);
				mapping.setSequence(mappingDao.getNextAvailableSequence(myPins));
				mappingDao.create(mapping);
				events.add(new ItemAddedToPlaceListEvent(mapping, mapping.getPlaceList(), mapping.getPlaceListItem(), null));
				return mapping;
			}
		});
		final EventBus bus = EventBus.getDefault();
		for (Object event : events) {
			bus.post(event);
		}
		return mapping;
	}

	/**
	 * Returns the "My Pins" list of the given guide and user. If the "My Pins"
	 * list does not exist for the user currently this method returns null, so
	 * care must be taken of that.
	 *
	 * @param guide The {@link Guide} of the requested "My Pins" list
	 * @param userId The ID of the user
	 * @return The "My Pins" {@link PlaceList}
	 * @throws SQLException
	 *
	 * @see com.garsavex.database.dao.PlaceListDao
	 */
	public static PlaceList getMyPinsList(Guide guide, long userId) throws SQLException {
		final PlaceListDao listDao = DBHelperFactory.getHelper().getPlaceListDao();
		return getMyPinsList(guide, userId, listDao);
	}

	private static PlaceList getMyPinsList(Guide guide, long userId, PlaceListDao listDao) throws SQLException {
		return listDao.getMyPinsList(guide, userId);
	}

	private static PlaceList createMyPinsListInternal(final int guideId, final long userId, final Language language,
			final Context context, final PlaceListDao listDao) throws SQLException {
		final String name = context.getString(R.string.trip_planner_my_pins_name);
		// The "My Pins" list always uses black and has no trip dates.
		return createPlaceListInternal(PlaceListType.MY_PINS_LIST, name, Color.BLACK, guideId, userId, language, null, null, listDao);
	}

	private static List<PlaceList> removePinInternal(final PlaceListItem pin, PlaceListItemDao itemDao, PlaceListDao listDao,
			PlaceListToPlaceListItemDao mappingDao) throws SQLException {
		// Mappings are read before they are marked deleted, so every list that held the pin can
		// still be updated and returned.
		final List<PlaceListToPlaceListItem> mappings = mappingDao.getAllFor(pin);
		mappingDao.setDeletedFor(pin);
		itemDao.setDeleted(pin);
		final int mappingCount = mappings.size();
		final List<PlaceList> lists = new ArrayList<>(mappingCount);
		for (PlaceListToPlaceListItem mapping : mappings) {
			// Each list's sequence is closed up around the removed mapping, and the list is
			// refreshed so the returned objects reflect the stored state.
			mappingDao.updateSequenceAfterDelete(mapping);
			final PlaceList list = mapping.getPlaceList();
			listDao.refresh(list);
			lists.add(list);
		}
		return lists;
	}

	private static PlaceListItem createItemForPoi(ServerSideChapter poi, PlaceListItemDao itemDao) throws SQLException {
		final PlaceListItem item = new PlaceListItem();
		item.setType(PlaceListItemType.GARSAVEX_LOCATION);
		itemDao.create(item);
		// The foreign collection must be assigned after create, so the item has an ID that the
		// data rows can refer to.
		itemDao.assignEmptyForeignCollection(item, "mItemsData");
		final ForeignCollection<PlaceListItemData> data = item.getItemsData();
		data.add(new PlaceListItemData(item, PlaceListItemDataType.GUIDE_ID, String.valueOf(poi.getGuideId())));
		data.add(new PlaceListItemData(item, PlaceListItemDataType.LOCATION_ID, String.valueOf(poi.getLocationId())));
		data.add(new PlaceListItemData(item, PlaceListItemDataType.LOCATION_TYPE_ID, String.valueOf(poi.getLocationType().getId())));
		data.add(new PlaceListItemData(item, PlaceListItemDataType.LATITUDE, String.valueOf(poi.getLatitude())));
		data.add(new PlaceListItemData(item, PlaceListItemDataType.LONGITUDE, String.valueOf(poi.getLongitude())));
		data.add(new PlaceListItemData(item, PlaceListItemDataType.NAME, poi.getTitle()));
		return item;
	}

	/**
	 * Returns <code>true</code> if any {@link PlaceList}s exist for the given
	 * guide and user.
	 *
	 * @param guideId The guide ID to filter for
	 * @param userId The user ID to filter for
	 * @return true if any PlaceLists exist
	 * @throws SQLException
	 */
	public static boolean hasAnyPlaceLists(int guideId, long userId) throws SQLException {
		final PlaceListDao placeListDao = DBHelperFactory.getHelper().getPlaceListDao();
		return placeListDao.hasAny(guideId, userId);
	}

	/**
	 * Returns the next available sequence for ordering items in the given
	 * {@link PlaceList}.
	 *
	 * @param placeList The list to get the next available sequence for
	 * @return The next sequence that is not used yet
	 * @throws SQLException
	 *
	 * @see com.garsavex.database.dao.PlaceListToPlaceListItemDao
	 */
	public static int getNextAvailableSequence(PlaceList placeList) throws SQLException {
		return DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao().getNextAvailableSequence(placeList);
	}

	/**
	 * Returns the next available sequence for ordering a new {@link PlaceList}
	 * of the given guide and user in the Trip Planner.
	 *
	 * @param guideId The guide ID to filter for
	 * @param userId The user ID to filter for
	 * @return The next sequence that is not used yet
	 * @throws SQLException
	 *
	 * @see com.garsavex.database.dao.PlaceListDao
	 */
	public static int getNextAvailableSequence(int guideId, long userId) throws SQLException {
		return DBHelperFactory.getHelper().getPlaceListDao().getNextAvailableSequence(guideId, userId);
	}

	/**
	 * Determines the number of {@link PlaceList}s of the given userId and guideId
	 * the location is added to. The result is posted as a
	 * {@link DeterminedAddedToTripCountEvent}, so the UI can be notified and updated.
	 *
	 * @param locationId The ID of the location to search for
	 * @param guideId The guide ID to filter for
	 * @param userId The user ID to filter for
	 * @return The number of PlaceLists in which the given location is used
	 * @throws SQLException
	 *
	 * @see PlaceListDao
	 */
	public static int determineAddedToTripCount(int locationId, int guideId, long userId) throws SQLException {
		final PlaceListDao placeListDao = DBHelperFactory.getHelper().getPlaceListDao();
		// Query database and post result
		final int addedToTripCount = placeListDao.getAddedToTripCount(locationId, guideId, userId);
		EventBus.getDefault().post(new DeterminedAddedToTripCountEvent(locationId, guideId, userId, addedToTripCount));
		return addedToTripCount;
	}

	/**
	 * Determines the number of {@link PlaceList}s of the given userId and guideId
	 * the {@link PlaceListItem} is added to. The result is posted as a
	 * {@link DeterminedAddedToTripCountEvent}, so the UI can be notified and updated.
	 *
	 * @param placeListItemId The ID of the item to search for
	 * @param guideId The guide ID to filter for
	 * @param userId The user ID to filter for
	 * @return The number of PlaceLists in which the given item is used
	 * @throws SQLException
	 *
	 * @see PlaceListDao
	 */
	public static int determineAddedToTripCount(UUID placeListItemId, int guideId, long userId) throws SQLException {
		final PlaceListDao placeListDao = DBHelperFactory.getHelper().getPlaceListDao();
		// Query database and post result
		final int addedToTripCount = placeListDao.getAddedToTripCount(placeListItemId, guideId, userId);
		EventBus.getDefault().post(new DeterminedAddedToTripCountEvent(placeListItemId, guideId, userId, addedToTripCount));
		return addedToTripCount;
	}

	/**
	 * This needs to be called after a {@link PlaceList} is moved in the view.
	 *
	 * @param guideId The guide ID to filter for
	 * @param userId The user ID to filter for
	 * @param movedId The ID of the list which changed its position
	 * @param firstAffectedSequence The first sequence affected by the move
	 * @param lastAffectedSequence The last sequence affected by the move
	 * @param increment Whether the affected sequences are incremented or decremented
	 * @throws SQLException
	 */
	public static void updatePlaceListSequenceAfterReorder(int guideId, long userId, UUID movedId, int firstAffectedSequence,
			int lastAffectedSequence, boolean increment) throws SQLException {
		final PlaceListDao placeListDao = DBHelperFactory.getHelper().getPlaceListDao();
		placeListDao.updateSequenceAfterReorder(guideId, userId, movedId, firstAffectedSequence, lastAffectedSequence, increment);
	}

	/**
	 * This needs to be called after a {@link PlaceListToPlaceListItem} is moved in the view.
	 *
	 * @param placeListId The ID of the list, the changed item belongs to
	 * @param movedId The ID of the item which changed its position
	 * @param firstAffectedSequence The first sequence affected by the move
	 * @param lastAffectedSequence The last sequence affected by the move
	 * @param increment Whether the affected sequences are incremented or decremented
	 * @throws SQLException
	 */
	public static void updatePlaceListItemSequenceAfterReorder(UUID placeListId, UUID movedId, int firstAffectedSequence,
			int lastAffectedSequence, boolean increment) throws SQLException {
		final PlaceListToPlaceListItemDao mappingsDao = DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao();
		mappingsDao.updateSequenceAfterReorder(placeListId, movedId, firstAffectedSequence, lastAffectedSequence, increment);
	}

	/**
	 * Updates the persisted {@link PlaceListItemData}s associated with the
	 * given item. Only the data types, which are supplied in the updatedTypes
	 * list are used, the rest of the data will remain unchanged. Calling this
	 * method will cause an update to the database and an EventBus event is
	 * thrown, so listeners can be informed about the changed data.
	 *
	 * @param item The item whose data should be updated
	 * @param updatedTypes The {@link PlaceListItemDataType}s of the data to update
	 * @throws SQLException
	 *
	 * @see PlaceListItemDataDao
	 */
	public static void updatePlaceListItemData(final PlaceListItem item, final List<PlaceListItemDataType> updatedTypes) throws SQLException {
		// All listed types are written in one transaction, so either all are saved or none are.
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final Dao<PlaceListItemData, UUID> dataDao = helper.getPlaceListItemDataDao();
		helper.doInTransactionIfSupported(new Callable<Object>() {
			@Override public Object call() throws Exception {
				for (PlaceListItemDataType type : updatedTypes) {
					final PlaceListItemData data = item.getData(type);
					dataDao.update(data);
				}
				return null;
			}
		});
		// Only the listed types are written; other changed data on the item stays unsaved.
		EventBus.getDefault().post(new PlaceListItemDataUpdatedEvent(item, updatedTypes));
	}

	public static void onUserChanged(long userId) {
		// A user ID of 0 is treated as no user; nothing is linked or synced.
		if (userId != 0) {
			linkUnlinkedPlaceLists(userId);
			// Linking happens first so that lists created before login are included in this sync.
			syncTrips(userId, false, AppState.getInstance().getApplicationContext(), LanguageManager.getInstance().getAppLanguage());
		}
	}

	public static Set<UUID> getUnsyncedPlaceListIds(int guideId, long userId) throws SQLException {
		final PlaceListDao listDao = DBHelperFactory.getHelper().getPlaceListDao();
		return listDao.getIdsWithUnsyncedChanges(guideId, userId);
	}

	/**
	 * Links all unlinked {@link PlaceList}s to the given userId.
	 *
	 * @param userId The userId to link the unlinked lists to
	 * @return The number of rows that were updated
	 */
	public static int linkUnlinkedPlaceLists(long userId) {
		int updatedCount = 0;
		try {
			final PlaceListDao listDao = DBHelperFactory.getHelper().getPlaceListDao();
			// Failure is reported only through the event; the method then returns 0 rows.
			updatedCount = listDao.linkUnlinkedToUser(userId);
			EventBus.getDefault().post(new PlaceListLinkingSuccessfulEvent());
		} catch (SQLException e) {
			EventBus.getDefault().post(new PlaceListLinkingFailedEvent());
		}
		return updatedCount;
	}

	public static long getTripsLastSyncedSeconds(long userId) {
		return DataController.getInstance().getUserSharedPreferences().getTripsLastSyncedSeconds(userId);
	}

	public static void setTripsLastSyncedSeconds(long userId, long lastSyncedSeconds) {
		DataController.getInstance().getUserSharedPreferences().setTripsLastSyncedSeconds(userId, lastSyncedSeconds);
	}

	public static void resetAllTripsLastSyncedSeconds() {
		DataController.getInstance().getUserSharedPreferences().resetAllTripsLastSyncedSeconds();
	}

	public static void markAllTripPlannerRowsAsUnsynced(Context context) {
		try {
			markAllTripPlannerRowsAsUnsyncedInternal(context);
		} catch (SQLException e) {
			throw new IllegalStateException("Could not mark all trip rows as unsynced!", e);
		}
	}

	private static void markAllTripPlannerRowsAsUnsyncedInternal(Context context) throws SQLException {
		final String transactionQuery = context.getString(R.string.mark_all_trip_planner_rows_as_unsynced_transaction);
		// The resource holds several SQL statements joined by a delimiter, and each is run
		// separately because executeRaw runs one statement at a time.
		final String[] statements = transactionQuery.split("===STMT_DELIMITER===");
		final PlaceListDao dao = DBHelperFactory.getHelper().getPlaceListDao();
		for (String statement : statements) {
			dao.executeRaw(statement);
		}
	}

	/**
	 * Synchronizes unsynced local {@link PlaceList}s, {@link PlaceListData},
	 * {@link PlaceListItem}s, {@link PlaceListItemData} and
	 * {@link PlaceListToPlaceListItem}s with server-side data, saves the new
	 * data as necessary and sends an event with the result.
	 *
	 * Notice: Must NOT be called from the main thread, as it can cause long
	 * running operations!
	 *
	 * @param userId The ID of the current user
	 * @param syncAll If true, ALL local trips will be saved to server, else
	 *                only unsynced ones are saved and currently synced ones
	 *                can be updated.
	 * @param context Just a Context
	 * @param language The current language
	 */
	public static void syncTrips(final long userId, boolean syncAll, final Context context, final Language language) {
		final DatabaseHelper helper = DBHelperFactory.getHelper();

		// Gather local data
		long start = System.currentTimeMillis();
		final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
		if (syncAll) {
			try {
				// Marking every row as unsynced makes all local rows carry a modified date, so the
				// gathering below sends everything; the stored sync time is then reset to 0 so the
				// server sends its full state back.
				markAllTripPlannerRowsAsUnsyncedInternal(context);
			} catch (SQLException e) {
				TwLog.e(TripPlannerDataHelper.class, "Could not mark all trip rows as unsynced!", e);
				EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
				return;
			}
			preferences.setTripsLastSyncedSeconds(userId, 0);
		}
		final PlaceListDao placeListDao;
		final PlaceListDataDao listDataDao;
		final PlaceListToPlaceListItemDao mappingDao;
		final PlaceListItemDao itemDao;
		final PlaceListItemDataDao itemDataDao;
		try {
			placeListDao = helper.getPlaceListDao();
			listDataDao = helper.getPlaceListDataDao();
			mappingDao = helper.getPlaceListToPlaceListItemDao();
			itemDao = helper.getPlaceListItemDao();
			itemDataDao = helper.getPlaceListItemDataDao();
		} catch (SQLException e) {
			TwLog.e(TripPlannerDataHelper.class, "Could not access trip planner tables for sync!", e);
			EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
			return;
		}

		List<PlaceList> placeLists;
		try {
			placeLists = placeListDao.getAllForUser(userId);
		} catch (SQLException e) {
			TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceList table for sync!", e);
			EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
			return;
		}
		int placeListCount = placeLists.size();

		final Set<UUID> existingPlaceListIds = new HashSet<>(placeListCount);
		final List<PlaceList> unsyncedPlaceLists = new ArrayList<>(placeListCount);
		for (int i = 0; i < placeListCount; ++i) {
			final PlaceList placeList = placeLists.get(i);
			existingPlaceListIds.add(placeList.getPlaceListId());
			// A non-null modified date is the flag for a local change not yet sent; rows without
			// one are only used to collect IDs for the related tables.
			if (placeList.getModifiedDate() != null) {
				unsyncedPlaceLists.add(placeList);
			}
		}

		List<PlaceListData> listDataList;
		try {
			listDataList = listDataDao.getForItemIds(existingPlaceListIds);
		} catch (SQLException e) {
			TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListData table for sync!", e);
			EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
			return;
		}
		int listDataCount = listDataList.size();

		final List<PlaceListData> unsyncedListData = new ArrayList<>(listDataCount);
		for (int i = 0; i < listDataCount; ++i) {
			final PlaceListData listData = listDataList.get(i);
			if (listData.getModifiedDate() != null) {
				unsyncedListData.add(listData);
			}
		}

		List<PlaceListToPlaceListItem> mappings;
		try {
			mappings = mappingDao.getForPlaceLists(existingPlaceListIds);
		} catch (SQLException e) {
			TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListToPlaceListItem table for sync!", e);
			EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
			return;
		}
		int mappingCount = mappings.size();

		final List<PlaceListToPlaceListItem> unsyncedMappings = new ArrayList<>(mappingCount);
		final Set<UUID> existingPlaceListItemIds = new HashSet<>(mappingCount);
		for (int i = 0; i < mappingCount; ++i) {
			final PlaceListToPlaceListItem mapping = mappings.get(i);
			// Item IDs are taken from every mapping, not only unsynced ones, so an unsynced item
			// or item data row is still found when its mapping is unchanged.
			existingPlaceListItemIds.add(mapping.getPlaceListItem().getPlaceListItemId());
			if (mapping.getModifiedDate() != null) {
				unsyncedMappings.add(mapping);
			}
		}

		List<PlaceListItem> placeListItems;
		try {
			placeListItems = itemDao.getItemsForIds(existingPlaceListItemIds);
		} catch (SQLException e) {
			TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListItem table for sync!", e);
			EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
			return;
		}
		int placeListItemCount = placeListItems.size();

		final List<PlaceListItem> unsyncedPlaceListItems = new ArrayList<>(placeListItemCount);
		for (int i = 0; i < placeListItemCount; ++i) {
			final PlaceListItem item = placeListItems.get(i);
			if (item.getModifiedDate() != null) {
				unsyncedPlaceListItems.add(item);
			}
		}

		List<PlaceListItemData> itemDataList;
		try {
			itemDataList = itemDataDao.getForItemIds(existingPlaceListItemIds);
		} catch (SQLException e) {
			TwLog.e(TripPlannerDataHelper.class, "Could not access PlaceListItemData table for sync!", e);
			EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
			return;
		}
		int itemDataCount = itemDataList.size();

		final List<PlaceListItemData> unsyncedItemData = new ArrayList<>(itemDataCount);
		for (int i = 0; i < itemDataCount; ++i) {
			final PlaceListItemData itemData = itemDataList.get(i);
			if (itemData.getModifiedDate() != null) {
				unsyncedItemData.add(itemData);
			}
		}

		// Report on what was gathered
		TwLog.i(TripPlannerDataHelper.class, "Prepared data for trip sync, " + unsyncedPlaceLists.size() + " PlaceLists, "
				+ unsyncedListData.size() + " PlaceListData, " + unsyncedPlaceListItems.size() + " PlaceListItems, "
				+ unsyncedItemData.size() + " PlaceListItemData and " + unsyncedMappings.size()
				+ " PlaceListToPlaceListItems in " + (System.currentTimeMillis() - start)
				+ " milliseconds.");

		// Initiate request
		start = System.currentTimeMillis();
		// This is a blocking network call, which is why this method must not run on the main
		// thread.
		final SyncTripsResponse response = NetworkManager.getInstance().execute(
				new SyncTripsRequest(unsyncedPlaceLists, unsyncedListData, unsyncedPlaceListItems,
						unsyncedMappings, unsyncedItemData, preferences.getTripsLastSyncedSeconds(userId), context, language));
		TwLog.i(TripPlannerDataHelper.class, "Completed trip sync request in " + (System.currentTimeMillis() - start)
				+ " milliseconds.");

		// Check status
		if (response != null && response.isApiStatusOK() && response.isApiStatusOK()) {
			final String dropTriggersQuery = context.getString(R.string.drop_trip_planner_triggers);
			final String[] dropTriggersStatements = dropTriggersQuery.split("===STMT_DELIMITER===");

			final String createTriggersQuery = context.getString(R.string.create_trip_planner_triggers);
			final String[] createTriggersStatements = createTriggersQuery.split("===STMT_DELIMITER===");
			try {

				// Save the received data
				helper.doInTransactionIfSupported(new Callable<Object>() {
					@Override public Object call() throws Exception {
						int createdLists = 0;
						int updatedLists = 0;
						int createdListData = 0;
						int updatedListData = 0;
						int createdItems = 0;
						int updateItems = 0;
						int createdItemData = 0;
						int updatedItemData = 0;
						int createdMappings = 0;
						int updatedMappings = 0;
						long queryStart = System.currentTimeMillis();

						// 1. Drop triggers
						for (String statement : dropTriggersStatements) {
							placeListDao.executeRaw(statement);
						}

						// 2. Execute database operations
						// a) Save PlaceLists
						final List<PlaceList> syncedPlaceLists = response.getPlaceLists();
						for (PlaceList syncedPlaceList : syncedPlaceLists) {
							final Dao.CreateOrUpdateStatus status = placeListDao.createOrUpdate(syncedPlaceList);
							if (status.isCreated()) {
								++createdLists;
							} else {
								++updatedLists;
							}
						}
						// b) Save PlaceListData
						final List<PlaceListData> syncedListDataList = response.getListDataList();
						for (PlaceListData syncedListData : syncedListDataList) {
							final Dao.CreateOrUpdateStatus status = listDataDao.createOrUpdate(syncedListData);
							if (status.isCreated()) {
								++createdListData;
							} else {
								++updatedListData;
							}
						}
						// c) Save PlaceListItems
						final List<PlaceListItem> syncedPlaceListItems = response.getPlaceListItems();
						for (PlaceListItem syncedPlaceListItem : syncedPlaceListItems) {
							final Dao.CreateOrUpdateStatus status = itemDao.createOrUpdate(syncedPlaceListItem);
							if (status.isCreated()) {
								++createdItems;
							} else {
								++updateItems;
							}
						}
						// d) Save PlaceListItemData
						final List<PlaceListItemData> syncedItemDataList = response.getItemDataList();
						for (PlaceListItemData syncedItemData : syncedItemDataList) {
							final Dao.CreateOrUpdateStatus status = itemDataDao.createOrUpdate(syncedItemData);
							if (status.isCreated()) {
								++createdItemData;
							} else {
								++updatedItemData;
							}
						}
						// e) Save PlaceListToPlaceListItems
						final List<PlaceListToPlaceListItem> syncedMappings = response.getMappings();
						for (PlaceListToPlaceListItem syncedMapping : syncedMappings) {
							final Dao.CreateOrUpdateStatus status = mappingDao.createOrUpdate(syncedMapping);
							if (status.isCreated()) {
								++createdMappings;
							} else {
								++updatedMappings;
							}
						}
						// f) Create triggers back
						for (String statement : createTriggersStatements) {
							placeListDao.executeRaw(statement);
						}
						TwLog.i(TripPlannerDataHelper.class, "Completed trip sync database update: PlaceLists created/updated - " +
								createdLists + "/" + updatedLists + ", " +
								"PlaceListData created/updated - " + createdListData + "/" + updatedListData + ", " +
								"PlaceListItems created/updated - " + createdItems + "/" + updateItems + ", " +
								"PlaceListItemData created/updated - " + createdItemData + "/" + updatedItemData + ", " +
								"PlaceListToPlaceListItems created/updated - " + createdMappings + "/" + updatedMappings + " " +
								"in " + (System.currentTimeMillis() - queryStart) + " milliseconds.");
						return null;
					}
				});

			} catch (SQLException e) {
				if (!syncAll) {
					// We may have received invalid rows from the server
					// Retry syncing everything
					TwLog.e(TripPlannerDataHelper.class, "Received invalid rows from the server, retrying by syncing " +
							"EVERYTHING...", e);
					// The retry runs with syncAll true, so it can recurse at most once: a second
					// save failure takes the else branch and posts a failure instead of retrying
					// again.
					syncTrips(userId, true, context, language);
				} else {
					// Could not save even after syncing everything, report failure
					TwLog.e(TripPlannerDataHelper.class, "Failed saving the synced trips!", e);
					EventBus.getDefault().post(new TripSyncFailedEvent(0, null));
				}
				return;
			}

			// We saved the result
			// Persist the last synced seconds sent by the server
			preferences.setTripsLastSyncedSeconds(userId, response.getLastSyncedSeconds());

			// Send successful event
			EventBus.getDefault().post(new TripSyncSuccessfulEvent());

			// Prune the tables
			try {
				// Pruning runs after the success event and its failure is only logged, so a
				// pruning error never turns a completed sync into a reported failure.
				pruneTripPlannerTables(helper, listDataDao, itemDataDao);
			} catch (SQLException e) {
				CrashLogger.getInstance().logException(e);
				TwLog.e(TripPlannerDataHelper.class, "Failed to prune trip planner tables after sync: ");
			}

		} else {
			// The request failed, the error depends on the response

			// TRIP_SYNC_FAILED from the server, retry syncing everything
			if (!syncAll && response != null && response.getApiResponseCode() == ApiResponseCode.TRIP_SYNC_FAILED) {
				TwLog.e(TripPlannerDataHelper.class, "Received TRIP_SYNC_FAILED error from the server, retrying by " +
						"syncing EVERYTHING...");
				// Same single-retry rule as the save failure: with syncAll true this branch is
				// skipped on the second attempt, so the request is not repeated endlessly.
				syncTrips(userId, true, context, language);
				return;
			}

			// Invalid session, the session has to be invalidated
			if (response != null && response.getApiResponseCode() == ApiResponseCode.SESSION_EXPIRED) {
				UserAccountManager.getInstance().invalidateSession();
			}

			// Report failure
			TwLog.e(TripPlannerDataHelper.class, "Sync request failed!");
			EventBus.getDefault().post(new TripSyncFailedEvent(APIResponse.getResponseCode(response),
					APIResponse.getUserMessage(response)));
		}
	}

	private static void pruneTripPlannerTables(DatabaseHelper helper, final PlaceListDataDao listDataDao,
			final PlaceListItemDataDao itemDataDao) throws SQLException {
		helper.doInTransactionIfSupported(new Callable<Void>() {
			@Override public Void call() throws Exception {
				listDataDao.deleteForDeletedPlaceLists();
				itemDataDao.deleteForDeletedPlaceListItems();
				return null;
			}
		});
	}

	/**
	 * Calls {@link #syncTrips(long, boolean, android.content.Context, com.garsavex.models.Language)} on a worker thread.
	 *
	 * @param userId The ID of the current user
	 * @param syncAll If true, ALL local trips will be saved to server, else
	 *                only unsynced ones are saved and currently synced ones
	 *                can be updated.
	 * @param context Just a Context
	 * @param language The current language
	 *
	 * @see #syncTrips(long, boolean, android.content.Context, com.garsavex.models.Language)
	 */
	public static void syncTripsAsync(final long userId, boolean syncAll, final Context context, Language language) {
		// The application context is used so the task does not keep a short-lived context alive
		// while the sync runs.
		new SyncTripsTask(userId, syncAll, context.getApplicationContext(), language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Generates a fallback name for a PlaceList.
	 * It can be used if no name is supplied when creating new trips.
	 *
	 * @param existingLists The current PlaceLists
	 * @param context Just a Context
	 *
	 * @return The fallback name for a new PlaceList
	 */
	public static String getNextPlaceListFallbackName(List<PlaceList> existingLists, Context context) {
		final int existingListCount = existingLists.size();
		final List<String> existingListNames = new ArrayList<>(existingListCount);
		for (int i = 0; i < existingListCount; ++i) {
			existingListNames.add(existingLists.get(i).getName());
		}
		// Counting starts at 1 and returns the first formatted name not already used, so with
		// names for 1 and 2 taken the result uses 3.
		int counter = 1;
		while (counter < Integer.MAX_VALUE) {
			final String name = context.getString(R.string.trip_fallback_name_template, counter);
			if (!existingListNames.contains(name)) {
				return name;
			}
			++counter;
		}
		// This should never happen
		throw new IllegalStateException("Could not find suitable fallback name!");
	}

	/**
	 * Generates a default name for a custom pin.
	 * It can be used if no name is supplied when creating new pins.
	 *
	 * @param existingPins The current custom pins
	 * @param context Just a Context
	 *
	 * @return The fallback name for a new pin
	 */
	public static String getNextAvailablePinName(List<PlaceListItem> existingPins, Context context) {
		final int existingListCount = existingPins.size();
		final List<String> existingListNames = new ArrayList<>(existingListCount);
		for (int i = 0; i < existingListCount; ++i) {
			existingListNames.add(existingPins.get(i).getStringData(PlaceListItemDataType.NAME));
		}
		// Same search as for list names: the first unused number from 1 upward is used.
		int counter = 1;
		while (counter < Integer.MAX_VALUE) {
			final String name = context.getString(R.string.trip_planner_new_pin_template, counter);
			if (!existingListNames.contains(name)) {
				return name;
			}
			++counter;
		}
		// This should never happen
		throw new IllegalStateException("Could not find suitable fallback name!");
	}

	/**
	 * Updates a {@link PlaceList} and a set of its {@link PlaceListData}.
	 *
	 * @param list The list to update
	 * @param updatedTypes A set of updated types and values for the list
	 * @throws SQLException
	 */
	public static void updatePlaceList(final PlaceList list, final Map<PlaceListDataType, String> updatedTypes) throws SQLException {
		final DatabaseHelper helper = DBHelperFactory.getHelper();
		final Dao<PlaceList, UUID> listDao = helper.getPlaceListDao();
		final PlaceListDataDao dataDao = helper.getPlaceListDataDao();
		helper.doInTransactionIfSupported(new Callable<Object>() {
			@Override public Object call() throws Exception {
				listDao.update(list);

				// The collection is created only when there is data to write and none exists yet,
				// so an empty map leaves the list data untouched.
				if (!updatedTypes.isEmpty() && list.getData() == null) {
					listDao.assignEmptyForeignCollection(list, "mData");
				}

				for (Map.Entry<PlaceListDataType, String> type : updatedTypes.entrySet()) {
					PlaceListData data;
					// Existing data of a type is updated in place; a missing type gets a new row,
					// so each type ends with one row.
					if ((data = list.getData(type.getKey())) != null) {
						data.setValue(type.getValue());
					} else {
						data = new PlaceListData(list, type.getKey(), type.getValue());
						list.getData().add(data);
					}
					dataDao.createOrUpdate(data);
				}
				return null;
			}
		});
		// The key set is copied so the event does not depend on later changes to the caller's map.
		EventBus.getDefault().post(new PlaceListUpdatedEvent(list, new ArrayList<>(updatedTypes.keySet())));
	}
}
