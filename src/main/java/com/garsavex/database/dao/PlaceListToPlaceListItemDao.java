/*
 * Stores and edits the rows that place place-list items into place lists, each row with a sequence
 * position and an isDeleted flag. Reads skip rows whose isDeleted is true, and deletes set that
 * flag instead of removing rows. Each query or update is prepared on first use and cached.
 * Statements read their values from shared SelectArg fields, so each synchronized method sets
 * those fields and runs its statement under the same lock. Reorder and delete helpers shift the
 * sequence column so that positions still follow the displayed order after a move or a removal.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class PlaceListToPlaceListItemDao extends BaseDaoImpl<PlaceListToPlaceListItem, UUID> {

	/**
	 * Placeholders shared by every cached statement below; a call sets the values it needs just
	 * before running, and a value stays bound until a later call overwrites it, so mPlaceListIdArg
	 * alone feeds more than ten statements.
	 */
	private SelectArg mPlaceListIdArg = new SelectArg();
	private SelectArg mPlaceListItemIdArg = new SelectArg();
	private SelectArg mFirstAffectedSequenceArg = new SelectArg();
	private SelectArg mLastAffectedSequenceArg = new SelectArg();
	private SelectArg mMovedNewSequenceArg = new SelectArg();
	private SelectArg mPlaceListToPlaceListItemIdArg = new SelectArg();
	private SelectArg mLocationIdArg = new SelectArg();

	/**
	 * Cached statements stay null until their first use, then keep referring to the SelectArg
	 * objects above, so later calls only change the bound values.
	 */
	private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceListItem;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceList;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceListAndPlaceListItemOrdered;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryByPlaceListOrdered;
	private PreparedQuery<PlaceListItem> mQueryPlaceListNonSeparatorChildCount;
	private PreparedQuery<PlaceListItem> mQueryFirstNonSeparatorChild;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateIncrementSequenceAfterReorder;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDecrementSequenceAfterReorder;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateSequenceMovedAfterReorder;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForPlaceList;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForMapping;
	private PreparedUpdate<PlaceListItem> mUpdateItemDeletedForAllMappingsDeleted;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForItem;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDeletedTrueForItemAndList;
	private PreparedUpdate<PlaceListToPlaceListItem> mUpdateDecrementSequenceAfterDelete;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryLastSequenceInList;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryIsItemInList;
	private PreparedQuery<PlaceListToPlaceListItem> mQueryIsPoiInList;

	public PlaceListToPlaceListItemDao(ConnectionSource connectionSource, DatabaseTableConfig<PlaceListToPlaceListItem> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	public PlaceListToPlaceListItemDao(ConnectionSource connectionSource, Class<PlaceListToPlaceListItem> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	public PlaceListToPlaceListItemDao(Class<PlaceListToPlaceListItem> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Runs the ordered query over the list's live mappings, then refreshes each linked item
	 * through the item DAO so its columns are loaded from the item table; items come back in
	 * ascending sequence, and an empty list is returned when the list has no live mapping.
	 */
	public synchronized List<PlaceListItem> getPlaceListItemsOrdered(PlaceList item) throws SQLException {
		mPlaceListIdArg.setValue(item.getPlaceListId());

		prepareGetByPlaceListOrderedQuery();

		List<PlaceListToPlaceListItem> mappings = query(mQueryByPlaceListOrdered);
		int mappingsSize = mappings.size();
		List<PlaceListItem> results = new ArrayList<>(mappingsSize);

		Dao<PlaceListItem, ?> placeListItemDao = DBHelperFactory.getHelper().getPlaceListItemDao();

		for (int i = 0; i < mappingsSize; i++) {
			PlaceListItem placeListItem = mappings.get(i).getPlaceListItem();
			placeListItemDao.refresh(placeListItem);
			results.add(placeListItem);
		}

		return results;
	}

	/**
	 * Same query as getPlaceListItemsOrdered, but returns the mapping rows themselves, with the
	 * item inside each one refreshed in place.
	 */
	public synchronized List<PlaceListToPlaceListItem> getPlaceListItemMappingsOrdered(PlaceList item) throws SQLException {
		mPlaceListIdArg.setValue(item.getPlaceListId());

		prepareGetByPlaceListOrderedQuery();

		List<PlaceListToPlaceListItem> mappings = query(mQueryByPlaceListOrdered);
		int mappingsSize = mappings.size();

		Dao<PlaceListItem, ?> placeListItemDao = DBHelperFactory.getHelper().getPlaceListItemDao();

		for (int i = 0; i < mappingsSize; i++) {
			PlaceListToPlaceListItem mapping = mappings.get(i);
			placeListItemDao.refresh(mapping.getPlaceListItem());
		}

		return mappings;
	}

	/**
	 * Reverse lookup: finds every live mapping of the item and returns each linked list after
	 * refreshing it; the query has no orderBy, so the order of the result is the database's.
	 */
	public synchronized List<PlaceList> getPlaceLists(PlaceListItem item) throws SQLException {
		mPlaceListItemIdArg.setValue(item.getPlaceListItemId());

		prepareGetByPlaceListItemQuery();

		List<PlaceListToPlaceListItem> mappings = query(mQueryByPlaceListItem);
		int mappingsSize = mappings.size();
		List<PlaceList> results = new ArrayList<>(mappingsSize);

		Dao<PlaceList, ?> placeListDao = DBHelperFactory.getHelper().getPlaceListDao();

		for (int i = 0; i < mappingsSize; i++) {
			PlaceList placeList = mappings.get(i).getPlaceList();
			placeListDao.refresh(placeList);
			results.add(placeList);
		}

		return results;
	}

	/**
	 * Shared by getPlaceLists and getAllFor(PlaceListItem); both set mPlaceListItemIdArg before
	 * calling this.
	 */
	private void prepareGetByPlaceListItemQuery() throws SQLException {
		if (mQueryByPlaceListItem == null) {
			mQueryByPlaceListItem = queryBuilder().where()
					.eq("isDeleted", false).and()
					.eq("placeListItemId", mPlaceListItemIdArg)
					.prepare();
		}
	}

	/**
	 * Ascending order on sequence puts position 1 first; shared by the two ordered getters above.
	 */
	private void prepareGetByPlaceListOrderedQuery() throws SQLException {
		if (mQueryByPlaceListOrdered == null) {
			mQueryByPlaceListOrdered = queryBuilder().orderBy("sequence", true).where()
					.eq("isDeleted", false).and()
					.eq("placeListId", mPlaceListIdArg)
					.prepare();
		}
	}

	/**
	 * Synchronized, because it writes the shared item id argument.
	 */
	public synchronized List<PlaceListToPlaceListItem> getAllFor(PlaceListItem placeListItem) throws SQLException {
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());

		prepareGetByPlaceListItemQuery();

		return query(mQueryByPlaceListItem);
	}

	/**
	 * Synchronized, because it writes the shared list id argument.
	 */
	public synchronized List<PlaceListToPlaceListItem> getAllFor(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());

		// Unlike the ordered query, this one has no orderBy, so the rows are not guaranteed to be
		// in sequence order.
		if (mQueryByPlaceList == null) {
			mQueryByPlaceList = queryBuilder().where()
					.eq("isDeleted", false).and()
					.eq("placeListId", mPlaceListIdArg)
					.prepare();
		}

		return query(mQueryByPlaceList);
	}

	/**
	 * When the same item is mapped into the list more than once, the ascending order makes
	 * queryForFirst return the lowest-sequence live mapping; it returns null when none exists.
	 */
	public synchronized PlaceListToPlaceListItem getFirstMapping(final PlaceList placeList, final PlaceListItem placeListItem) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());

		if (mQueryByPlaceListAndPlaceListItemOrdered == null) {
			mQueryByPlaceListAndPlaceListItemOrdered = queryBuilder().orderBy("sequence", true).where()
					.eq("isDeleted", false).and()
					.eq("placeListId", mPlaceListIdArg).and()
					.eq("placeListItemId", mPlaceListItemIdArg)
					.prepare();
		}

		return queryForFirst(mQueryByPlaceListAndPlaceListItemOrdered);
	}

	/**
	 * Counts items, not mappings: the item table is joined with the list's live mappings and
	 * separator-typed items are excluded. For example, items A, a separator and B give 2.
	 */
	public synchronized int getNonSeparatorChildCount(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());

		if (mQueryPlaceListNonSeparatorChildCount == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListQueryBuilder = queryBuilder();
			placeListQueryBuilder.where().eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg);

			QueryBuilder<PlaceListItem, UUID> placeListItemQueryBuilder = DBHelperFactory.getHelper().getPlaceListItemDao().queryBuilder();
			placeListItemQueryBuilder.where().ne("typeId", PlaceListItemType.SEPARATOR.getId());
			mQueryPlaceListNonSeparatorChildCount = placeListItemQueryBuilder.join(placeListQueryBuilder).setCountOf(true).prepare();
		}

		// The statement was prepared on the item builder, so it has to run through the item DAO's
		// countOf rather than this DAO's.
		return (int) DBHelperFactory.getHelper().getPlaceListItemDao().countOf(mQueryPlaceListNonSeparatorChildCount);
	}

	/**
	 * Joins items to the list's live mappings in ascending sequence, excludes separator items, and
	 * returns the first joined row or null.
	 */
	public synchronized PlaceListItem getFirstNonSeparatorChild(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());

		if (mQueryFirstNonSeparatorChild == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListQueryBuilder = queryBuilder();
			placeListQueryBuilder.limit(1L).orderBy("sequence", true).where()
					.eq("isDeleted", false).and()
					.eq("placeListId", mPlaceListIdArg);

			QueryBuilder<PlaceListItem, UUID> placeListItemQueryBuilder = DBHelperFactory.getHelper().getPlaceListItemDao().queryBuilder();
			placeListItemQueryBuilder.where()
					.ne("typeId", PlaceListItemType.SEPARATOR.getId());
			mQueryFirstNonSeparatorChild = placeListItemQueryBuilder.join(placeListQueryBuilder).prepare();
		}

		return DBHelperFactory.getHelper().getPlaceListItemDao().queryForFirst(mQueryFirstNonSeparatorChild);
	}

	/**
	 * Returns the highest sequence among the list's live mappings plus one, or 1 when the list has
	 * none. For example, live sequences 1, 2 and 5 give 6. Only the sequence column is selected,
	 * so the fetched row carries nothing else.
	 */
	public synchronized int getNextAvailableSequence(PlaceList placeList) throws SQLException {

		int firstAvaialableSequence = 1;
		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		if (mQueryLastSequenceInList == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListQueryBuilder = queryBuilder();
			placeListQueryBuilder.selectColumns("sequence").orderBy("sequence", false).where()
					.eq("isDeleted", false).and().eq("placeListId", mPlaceListIdArg);
			mQueryLastSequenceInList = placeListQueryBuilder.prepare();
		}
		PlaceListToPlaceListItem lastPlaceListInList = queryForFirst(mQueryLastSequenceInList);
		return lastPlaceListInList != null ? lastPlaceListInList.getSequence() + 1 : firstAvaialableSequence;
	}

	/**
	 * Marks every mapping of the list deleted, whatever its current flag, and leaves the sequences
	 * unchanged.
	 */
	public synchronized void setDeletedFor(PlaceList placeList) throws SQLException {
		mPlaceListIdArg.setValue(placeList.getPlaceListId());

		if (mUpdateDeletedTrueForPlaceList == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("isDeleted", true).where()
					.eq("placeListId", mPlaceListIdArg);
			mUpdateDeletedTrueForPlaceList = updateBuilder.prepare();
		}

		update(mUpdateDeletedTrueForPlaceList);
	}

	/**
	 * Marks the item's live mappings deleted in every list; rows that are already deleted are left
	 * out by the where clause.
	 */
	public synchronized void setDeletedFor(PlaceListItem placeListItem) throws SQLException {
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());

		if (mUpdateDeletedTrueForItem == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("isDeleted", true).where()
					.eq("isDeleted", false).and()
					.eq("placeListItemId", mPlaceListItemIdArg);
			mUpdateDeletedTrueForItem = updateBuilder.prepare();
		}

		update(mUpdateDeletedTrueForItem);
	}

	/**
	 * Targets exactly one row by its own mapping id.
	 */
	public synchronized void setDeleted(PlaceListToPlaceListItem placeListToPlaceListItem) throws  SQLException {
		mPlaceListToPlaceListItemIdArg.setValue(placeListToPlaceListItem.getPlaceListToPlaceListItemId());

		if (mUpdateDeletedTrueForMapping == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("isDeleted", true).where()
					.eq("placeListToPlaceListItemId", mPlaceListToPlaceListItemIdArg);
			mUpdateDeletedTrueForMapping = updateBuilder.prepare();
		}

		update(mUpdateDeletedTrueForMapping);
    }

	/**
	 * Matches every mapping pairing this item with this list, so duplicates of the item in the
	 * list are all marked.
	 */
	public synchronized void setDeletedFor(PlaceListItem placeListItem, PlaceList placeList) throws SQLException {
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());
		mPlaceListIdArg.setValue(placeList.getPlaceListId());

		if (mUpdateDeletedTrueForItemAndList == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = updateBuilder();
			updateBuilder.updateColumnValue("isDeleted", true).where()
					.eq("placeListItemId", mPlaceListItemIdArg).and()
					.eq("placeListId", mPlaceListIdArg);
			mUpdateDeletedTrueForItemAndList = updateBuilder.prepare();
		}

		update(mUpdateDeletedTrueForItemAndList);
	}

	/**
	 * Marks live items deleted when no live mapping in any list refers to them. The subquery
	 * collects the placeListItemId of every live mapping, and notIn keeps the others. For example,
	 * an item whose only mapping was just marked deleted is itself marked. The statement binds no
	 * SelectArg.
	 */
	public void setItemDeletedWhereAllMappingsDeleted() throws SQLException {

		PlaceListItemDao placeListItemDao = DBHelperFactory.getHelper().getPlaceListItemDao();
		if (mUpdateItemDeletedForAllMappingsDeleted == null) {
			UpdateBuilder<PlaceListItem, UUID> placeListItemUpdateBuilder = placeListItemDao.updateBuilder();

			QueryBuilder<PlaceListToPlaceListItem, UUID> nonDeletedMappingQuery = queryBuilder();
			nonDeletedMappingQuery.selectColumns("placeListItemId").where().eq("isDeleted", false);

			placeListItemUpdateBuilder.updateColumnValue("isDeleted", true).where()
					.eq("isDeleted", false).and().notIn("placeListItemId", nonDeletedMappingQuery);
			mUpdateItemDeletedForAllMappingsDeleted = placeListItemUpdateBuilder.prepare();
		}

		placeListItemDao.update(mUpdateItemDeletedForAllMappingsDeleted);
	}

	/**
	 * Moves one mapping within the inclusive sequence range [first, last] and shifts the rest. If
	 * movedUp, the moved row ends at first and the others shift +1; otherwise it ends at last and
	 * the others shift −1. Example: rows 1..5, row at 4 moved to 2 with first=2, last=4: rows
	 * 2,3,4 become 3,4,5, then the moved row (now 5) is set to 2.
	 */
	public synchronized void updateSequenceAfterReorder(final UUID placeListId, final UUID placeListToPlaceListItemIdArg, final int firstAffectedSequence, final int lastAffectedSequence,
                                           final boolean movedUp)
            throws SQLException {

		// All three statements are built together, behind the single null check on the increment
		// statement.
		if (mUpdateIncrementSequenceAfterReorder == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = updateBuilder();
			Where<PlaceListToPlaceListItem, UUID> queryBuilder = queryBuilder().where()
					.eq("placeListId", mPlaceListIdArg).and()
					.ge("sequence", mFirstAffectedSequenceArg).and()
					.le("sequence", mLastAffectedSequenceArg);
			updateBuilder.updateColumnExpression("sequence", "sequence + 1");
			// The increment and decrement statements share one where clause, which has no
			// isDeleted filter, so deleted rows in the range shift too.
			updateBuilder.setWhere(queryBuilder);
			mUpdateIncrementSequenceAfterReorder = updateBuilder.prepare();

			// reset clears the columns and where set so far, so the next prepare does not inherit
			// the increment expression.
			updateBuilder.reset();
			updateBuilder.updateColumnExpression("sequence", "sequence - 1");
			updateBuilder.setWhere(queryBuilder);
			mUpdateDecrementSequenceAfterReorder = updateBuilder.prepare();

			updateBuilder.reset();
			updateBuilder.updateColumnValue("sequence", mMovedNewSequenceArg).where()
					.eq("placeListToPlaceListItemId", mPlaceListToPlaceListItemIdArg);
			mUpdateSequenceMovedAfterReorder = updateBuilder.prepare();
		}


		// run in a transaction if the underlying database supports it
		DBHelperFactory.getHelper().doInTransactionIfSupported(new Callable<Void>() {

			@Override
			public Void call() throws Exception {

				// Values are bound inside the callable, right before the two updates that read
				// them.
				mPlaceListIdArg.setValue(placeListId);
				mFirstAffectedSequenceArg.setValue(firstAffectedSequence);
				mLastAffectedSequenceArg.setValue(lastAffectedSequence);
				mPlaceListToPlaceListItemIdArg.setValue(placeListToPlaceListItemIdArg);
				mMovedNewSequenceArg.setValue(movedUp ? firstAffectedSequence : lastAffectedSequence);

				// The range update also shifts the moved row, because its old sequence lies inside
				// the range; the following update must run after it to overwrite that row with its
				// target position.
				update(movedUp ? mUpdateIncrementSequenceAfterReorder : mUpdateDecrementSequenceAfterReorder);
				update(mUpdateSequenceMovedAfterReorder);

				return null;
			}
		});
	}

	/**
	 * Closes the gap left by a removed mapping: live rows of the same list with a larger sequence
	 * move down by one. For example, removing 3 from 1..5 turns 4,5 into 3,4. The mapping passed
	 * in must still carry its old sequence and list.
	 */
	public synchronized void updateSequenceAfterDelete(PlaceListToPlaceListItem mapping) throws SQLException {

		mFirstAffectedSequenceArg.setValue(mapping.getSequence());
		mPlaceListIdArg.setValue(mapping.getPlaceList().getPlaceListId());

		if (mUpdateDecrementSequenceAfterDelete == null) {
			UpdateBuilder<PlaceListToPlaceListItem, UUID> updateBuilder = updateBuilder();
			updateBuilder.updateColumnExpression("sequence", "sequence - 1")
					.where().eq("isDeleted", false).and()
					.eq("placeListId", mPlaceListIdArg).and()
					.gt("sequence", mFirstAffectedSequenceArg);
			mUpdateDecrementSequenceAfterDelete = updateBuilder.prepare();
		}

		update(mUpdateDecrementSequenceAfterDelete);
	}

	/**
	 * Counts live mappings that pair the item with the list and reports true for one or more.
	 */
	public synchronized boolean isItemInList(PlaceListItem placeListItem, PlaceList placeList) throws SQLException {

		mPlaceListIdArg.setValue(placeList.getPlaceListId());
		mPlaceListItemIdArg.setValue(placeListItem.getPlaceListItemId());

		if (mQueryIsItemInList == null) {
			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListQueryBuilder = queryBuilder();
			placeListQueryBuilder.setCountOf(true).where()
					.eq("isDeleted", false).and()
					.eq("placeListItemId", mPlaceListItemIdArg).and()
					.eq("placeListId", mPlaceListIdArg);
			mQueryIsItemInList = placeListQueryBuilder.prepare();
		}
		return countOf(mQueryIsItemInList) > 0;
	}

	/**
	 * Finds the items whose LOCATION_ID data value equals the chapter's location id, then counts
	 * the live mappings of the list that point at any of them; true means at least one such
	 * mapping exists.
	 */
	public synchronized boolean isPoiInList(ServerSideChapter poi, PlaceList placeList) throws SQLException {
		mLocationIdArg.setValue(poi.getLocationId());
		mPlaceListIdArg.setValue(placeList.getPlaceListId());

		if (mQueryIsPoiInList == null) {
			QueryBuilder<PlaceListItemData, UUID> placeListDataQueryBuilder = DBHelperFactory.getHelper().getPlaceListItemDataDao().queryBuilder();
			placeListDataQueryBuilder.selectColumns("placeListItemId").where()
					.eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId()).and()
					.eq("value", mLocationIdArg);

			QueryBuilder<PlaceListToPlaceListItem, UUID> placeListQueryBuilder = queryBuilder();
			placeListQueryBuilder.setCountOf(true).selectColumns("placeListItemId").where()
					.eq("isDeleted", false).and()
					.eq("placeListId", mPlaceListIdArg).and()
					.in("placeListItemId", placeListDataQueryBuilder);
			mQueryIsPoiInList = placeListQueryBuilder.prepare();
		}

		return countOf(mQueryIsPoiInList) > 0;
	}

	/**
	 * Not synchronized and binds no shared argument; returns the mappings of all given lists,
	 * including deleted ones, because there is no isDeleted filter.
	 */
	public List<PlaceListToPlaceListItem> getForPlaceLists(Iterable<UUID> placeListIds) throws SQLException {
		return queryBuilder().where().in("placeListId", placeListIds).query();
	}

}
