/*
 * Manages a user's place lists for a guide. The lists form an ordered sequence, and deletion is
 * soft, through an isDeleted flag. All queries and updates are prepared lazily on first use and
 * cached in fields. They share one set of SelectArg placeholders, and each method sets the
 * arguments it needs before running a statement. Reordering and deletion work as call pairs:
 * setDeleted followed by updateSequenceAfterDeleted, or a caller-computed range passed to
 * updateSequenceAfterReorder, which shifts the neighbours and places the moved list in one
 * transaction. The two added-to-trip counts join through the mapping and item-data DAOs obtained
 * from DBHelperFactory.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class PlaceListDao extends BaseDaoImpl<PlaceList, UUID> {

    /**
     * Cached prepared queries, each built on the first call of its method and reused afterwards.
     */
    private PreparedQuery<PlaceList> mQueryByGuideAndUserOrdered,
            mQueryForLastByGuideAndUser,
            mGetMyPinsListForGuideAndUser,
            mQueryHasAny, mQueryAddedToTripCountByItemGuideAndUser,
            mQueryAddedToTripCountByLocationGuideAndUser, mQueryByUser;

    /**
     * Shared placeholders bound into the cached statements. A value set here affects every
     * statement that uses the same placeholder, so each method must set all of its placeholders
     * before executing.
     */
    private SelectArg mGuideIdArg = new SelectArg(),
            mUserIdArg = new SelectArg(),
            mFirstAffectedSequenceArg = new SelectArg(),
            mLastAffectedSequenceArg = new SelectArg(),
            mPlaceListIdArg = new SelectArg(),
            mMovedNewSequenceArg = new SelectArg(),
            mPlaceListItemIdArg = new SelectArg(),
            mLocationIdArg = new SelectArg();

    /**
     * Cached prepared updates. The reorder trio is built together on the first reorder call.
     */
    private PreparedUpdate<PlaceList>
            mDeletedUpdateTrue, mUpdateIncrementSequenceAfterReorder,
            mUpdateDecrementSequenceAfterReorder,
            mUpdateDecrementSequenceAfterDelete, mUpdateLinkUnlinked,
            mUpdateSequenceMovedAfterReorder;

    public PlaceListDao(ConnectionSource connectionSource,
                        DatabaseTableConfig<PlaceList> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PlaceListDao(ConnectionSource connectionSource,
                        Class<PlaceList> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceListDao(Class<PlaceList> dataClass) throws SQLException {
        super(dataClass);
    }

    public List<PlaceList> getAllOrdered(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        if (mQueryByGuideAndUserOrdered == null) {
            mQueryByGuideAndUserOrdered = queryBuilder()
                    .orderBy("sequence", true).where()
                    .eq("guideId", mGuideIdArg)
                    .and().eq("userId", mUserIdArg)
                    .and().eq("isDeleted", false)
                    .prepare();
        }
        return query(mQueryByGuideAndUserOrdered);
    }

    /**
     * Moves one list to a new slot. Every list in the range firstAffected..lastAffected is shifted
     * by one, then the moved list is written to the freed end. Moving from 5 to 2 (increment true,
     * range 2..5): lists at 2,3,4 become 3,4,5, the moved one briefly reaches 6, and is then set
     * to 2. Moving from 2 to 5 (increment false): lists at 3,4,5 become 2,3,4, and the moved one
     * is set to 5.
     */
    public void updateSequenceAfterReorder(final int guideId, final long userId,
                                           final UUID movedId, final int firstAffected,
                                           final int lastAffected, final boolean increment)
            throws SQLException {
        // All three reorder statements are built at once, so checking only the first is enough.
        if (mUpdateIncrementSequenceAfterReorder == null) {
            Where<PlaceList, UUID> where = queryBuilder().where()
                    .eq("guideId", mGuideIdArg)
                    .and().eq("userId", mUserIdArg)
                    .and().ge("sequence", mFirstAffectedSequenceArg)
                    .and().le("sequence", mLastAffectedSequenceArg);
            UpdateBuilder<PlaceList, UUID> update = updateBuilder();
            update.updateColumnExpression("sequence",
                    "sequence + 1");
            update.setWhere(where);
            mUpdateIncrementSequenceAfterReorder = update.prepare();
            // reset clears the previous column expression, and the same Where is attached again
            // for the decrement variant.
            update.reset();
            update.updateColumnExpression("sequence",
                    "sequence - 1");
            update.setWhere(where);
            mUpdateDecrementSequenceAfterReorder = update.prepare();
            update.reset();
            update.updateColumnValue("sequence", mMovedNewSequenceArg)
                    .where().eq("guideId", mGuideIdArg)
                    .and().eq("userId", mUserIdArg)
                    .and().eq("placeListId", mPlaceListIdArg);
            mUpdateSequenceMovedAfterReorder = update.prepare();
        }
        DatabaseHelper helper = DBHelperFactory.getHelper();
        // The shift and the placement run in one transaction where supported, so a failure does
        // not leave two lists sharing a sequence.
        helper.doInTransactionIfSupported(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The arguments are set inside the callback, right before the two updates that
                // read them.
                mGuideIdArg.setValue(guideId);
                mUserIdArg.setValue(userId);
                mFirstAffectedSequenceArg.setValue(firstAffected);
                mLastAffectedSequenceArg.setValue(lastAffected);
                mPlaceListIdArg.setValue(movedId);
                mMovedNewSequenceArg.setValue(increment ? firstAffected : lastAffected);
                update(increment ? mUpdateIncrementSequenceAfterReorder :
                        mUpdateDecrementSequenceAfterReorder);
                // This must run after the shift, because the shift also changes the moved list's
                // own sequence (its range includes the old slot), and this update overwrites it.
                update(mUpdateSequenceMovedAfterReorder);
                return null;
            }
        });
    }

    /**
     * Soft delete: only the flag changes, so the list's sequence stays occupied until
     * updateSequenceAfterDeleted closes the gap.
     */
    public void setDeleted(PlaceList placeList) throws SQLException {
        mPlaceListIdArg.setValue(placeList.getPlaceListId());
        if (mDeletedUpdateTrue == null) {
            UpdateBuilder<PlaceList, UUID> update = updateBuilder();
            update.where().eq("placeListId", mPlaceListIdArg);
            update.updateColumnValue("isDeleted", true);
            mDeletedUpdateTrue = update.prepare();
        }
        update(mDeletedUpdateTrue);
    }

    /**
     * Closes the gap left by a deleted list. Every undeleted list of the same guide and user with
     * a higher sequence moves down by one; deleting the list at 3 from 1..5 turns 4 and 5 into 3
     * and 4.
     */
    public void updateSequenceAfterDeleted(PlaceList placeList) throws SQLException {
        mFirstAffectedSequenceArg.setValue(placeList.getSequence());
        mGuideIdArg.setValue(placeList.getGuideId());
        mUserIdArg.setValue(placeList.getUserId());
        if (mUpdateDecrementSequenceAfterDelete == null) {
            UpdateBuilder<PlaceList, UUID> update = updateBuilder();
            update.updateColumnExpression("sequence",
                    "sequence - 1")
                    .where().eq("isDeleted", false)
                    .and().eq("guideId", mGuideIdArg)
                    .and().eq("userId", mUserIdArg)
                    .and().gt("sequence", mFirstAffectedSequenceArg);
            mUpdateDecrementSequenceAfterDelete = update.prepare();
        }
        update(mUpdateDecrementSequenceAfterDelete);
    }

    /**
     * Returns the first undeleted list of the MY_PINS_LIST type for this guide and user, or null
     * when there is none.
     */
    public PlaceList getMyPinsList(Guide guide, long userId) throws SQLException {
        mGuideIdArg.setValue(guide.getGuideId());
        mUserIdArg.setValue(userId);
        if (mGetMyPinsListForGuideAndUser == null) {
            mGetMyPinsListForGuideAndUser = queryBuilder().where()
                    .eq("userId", mUserIdArg)
                    .and().eq("isDeleted", false)
                    .and().eq("typeId", PlaceListType.MY_PINS_LIST.getId())
                    .and().eq("guideId", mGuideIdArg).prepare();
        }

        return queryForFirst(mGetMyPinsListForGuideAndUser);
    }

    /**
     * Reads the undeleted list with the highest sequence and returns one more than it. For
     * example, a highest sequence of 4 gives 5, and no lists at all gives 1.
     */
    public int getNextAvailableSequence(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        if (mQueryForLastByGuideAndUser == null) {
            mQueryForLastByGuideAndUser = queryBuilder()
                    .orderBy("sequence", false).where()
                    .eq("guideId", mGuideIdArg)
                    .and().eq("userId", mUserIdArg)
                    .and().eq("isDeleted", false)
                    .prepare();
        }
        PlaceList withLastSequence = queryForFirst(mQueryForLastByGuideAndUser);
        return withLastSequence != null ? withLastSequence.getSequence() + 1 : 1;
    }

    /**
     * Counts the undeleted lists for the guide and user; any nonzero count means at least one
     * exists.
     */
    public boolean hasAny(int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        if (mQueryHasAny == null) {
            mQueryHasAny = queryBuilder()
                    .setCountOf(true)
                    .limit(1L)
                    .where()
                    .eq("isDeleted", false)
                    .and().eq("guideId", mGuideIdArg)
                    .and().eq("userId", mUserIdArg)
                    .prepare();
        }
        return countOf(mQueryHasAny) != 0;
    }

    /**
     * Counts the undeleted standard lists of this guide and user that contain the given item. The
     * item must be linked through a mapping row that is itself not deleted.
     */
    public int getAddedToTripCount(UUID placeListItemId, int guideId, long userId)
            throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        mPlaceListItemIdArg.setValue(placeListItemId);
        if (mQueryAddedToTripCountByItemGuideAndUser == null) {
            QueryBuilder<PlaceList, UUID> placeListQuery = queryBuilder();
            placeListQuery.setCountOf(true)
                    .where().eq("isDeleted", false)
                    .and().eq("typeId", PlaceListType.STANDARD_LIST.getId())
                    .and().eq("guideId", mGuideIdArg)
                    .and().eq("userId", mUserIdArg);
            DatabaseHelper helper = DBHelperFactory.getHelper();
            QueryBuilder<PlaceListToPlaceListItem, UUID> mappingQuery =
                    helper.getPlaceListToPlaceListItemDao().queryBuilder();
            mappingQuery.where()
                    .eq("isDeleted", false)
                    .and().eq("placeListItemId", mPlaceListItemIdArg);
            // The count query is joined to the mapping query on placeListId, so the mapping's
            // conditions restrict which lists are counted.
            mQueryAddedToTripCountByItemGuideAndUser = placeListQuery.join("placeListId",
                    "placeListId", mappingQuery).prepare();
        }
        return (int) countOf(mQueryAddedToTripCountByItemGuideAndUser);
    }

    /**
     * Counts the undeleted standard lists of this guide and user that hold an undeleted item whose
     * LOCATION_ID data value equals locationId. The joins run from list to mapping to item data.
     */
    public int getAddedToTripCount(int locationId, int guideId, long userId) throws SQLException {
        mGuideIdArg.setValue(guideId);
        mUserIdArg.setValue(userId);
        mLocationIdArg.setValue(locationId);
        if (mQueryAddedToTripCountByLocationGuideAndUser == null) {
            QueryBuilder<PlaceList, UUID> placeListQuery = queryBuilder();
            placeListQuery.setCountOf(true)
                    .where().eq("isDeleted", false)
                    .and().eq("typeId", PlaceListType.STANDARD_LIST.getId())
                    .and().eq("guideId", mGuideIdArg)
                    .and().eq("userId", mUserIdArg);
            DatabaseHelper helper = DBHelperFactory.getHelper();
            QueryBuilder<PlaceListItemData, UUID> itemDataQuery = helper.getPlaceListItemDataDao().queryBuilder();
            itemDataQuery.where()
                    .eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId())
                    .and().eq("value", mLocationIdArg);
            QueryBuilder<PlaceListToPlaceListItem, UUID> mappingQuery =
                    helper.getPlaceListToPlaceListItemDao().queryBuilder();
            mappingQuery.join("placeListItemId",
                    "placeListItemId", itemDataQuery)
                    .where().eq("isDeleted", false);
            // This join names no columns, so ORMLite must link the two tables through a foreign
            // field between PlaceList and the mapping class.
            mQueryAddedToTripCountByLocationGuideAndUser = placeListQuery.join(mappingQuery)
                    .prepare();
        }
        return (int) countOf(mQueryAddedToTripCountByLocationGuideAndUser);
    }

    /**
     * Finds the undeleted lists of this user and guide where the list, its data, its mappings, its
     * items or their data carry a nonzero modified value. Each IFNULL turns a table with no joined
     * rows into 0, and the outer MAX takes the largest of the five values. HAVING then keeps only
     * lists where that maximum is nonzero.
     */
    public Set<UUID> getIdsWithUnsyncedChanges(int guideId, long userId) throws SQLException {
        // 0 placeListId, 1 userId, 2 guideId, 3 overall_modified
        String query = "SELECT\n" +
                "pl.placeListId,\n" +
                "pl.userId,\n" +
                "pl.guideId,\n" +
                "MAX(\n" +
                "    IFNULL(MAX(pl.modified),0),\n" +
                "    IFNULL(MAX(pl_data.modified),0),\n" +
                "    IFNULL(MAX(pl2pli.modified),0),\n" +
                "    IFNULL(MAX(pli.modified),0),\n" +
                "    IFNULL(MAX(pli_data.modified),0)\n" +
                "    ) AS overall_modified\n" +
                "FROM PlaceList pl\n" +
                "LEFT JOIN PlaceListData pl_data ON pl.placeListId=pl_data.placeListId\n" +
                "LEFT JOIN PlaceListToPlaceListItem pl2pli ON pl.placeListId=pl2pli.placeListId\n" +
                "LEFT JOIN PlaceListItem pli ON pl2pli.placeListItemId=pli.placeListItemId\n" +
                "LEFT JOIN PlaceListItemData pli_data ON pl2pli.placeListItemId=pli_data.placeListItemId\n" +
                "WHERE pl.isDeleted = 0 and pl.userId = " + userId +
                " AND pl.guideId = " + guideId + "\n" +
                "GROUP BY pl.placeListId\n" +
                "HAVING overall_modified <> 0;";
        GenericRawResults<String[]> results = queryRaw(query);
        Set<UUID> ids = new HashSet<>();
        for (String[] result : results) {
            // Only the first column is used; it must hold a UUID string, or UUID.fromString
            // throws.
            ids.add(UUID.fromString(result[0]));
        }
        return ids;
    }

    /**
     * Has no isDeleted filter, so soft-deleted lists are returned as well.
     */
    public List<PlaceList> getAllForUser(long userId) throws SQLException {
        mUserIdArg.setValue(userId);
        if (mQueryByUser == null) {
            mQueryByUser = queryBuilder()
                    .where().eq("userId", mUserIdArg)
                    .prepare();
        }
        return query(mQueryByUser);
    }

    /**
     * Assigns every list stored with userId 0 to the given user and returns how many rows changed.
     */
    public int linkUnlinkedToUser(long userId) throws SQLException {
        mUserIdArg.setValue(userId);
        if (mUpdateLinkUnlinked == null) {
            UpdateBuilder<PlaceList, UUID> update = updateBuilder();
            update.updateColumnValue("userId", mUserIdArg)
                    .where().eq("userId", 0);
            mUpdateLinkUnlinked = update.prepare();
        }
        return update(mUpdateLinkUnlinked);
    }
}
