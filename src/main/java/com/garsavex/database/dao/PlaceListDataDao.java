/*
 * Stores typed key-value data rows for place lists. The table has no id column, so a row is found
 * by its placeListId and data type. The overridden update matches on those two columns and writes
 * value and modified. createOrUpdate builds on it: it tries the update first and inserts only when
 * no row matched. Data belonging to soft-deleted lists is removed in bulk through a subquery on
 * the PlaceList DAO. Statements are prepared lazily and share the SelectArg fields, which each
 * call sets first.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class PlaceListDataDao extends BaseDaoImpl<PlaceListData, Void> {

    private final SelectArg
            mPlaceListIdArg = new SelectArg(),
            mTypeIdArg = new SelectArg(),
            mModifiedDateArg = new SelectArg(),
            mValueArg = new SelectArg();

    private PreparedUpdate<PlaceListData> mUpdate;

    private PreparedDelete<PlaceListData> mDeleteForDeletedPlaceLists;

    public PlaceListDataDao(
            ConnectionSource connectionSource,
            DatabaseTableConfig<PlaceListData> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PlaceListDataDao(ConnectionSource connectionSource,
                            Class<PlaceListData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceListDataDao(Class<PlaceListData> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Matches on placeListId and placeListDataTypeId instead of a primary key, and returns the
     * number of rows changed. That number is 0 when no row exists for the pair.
     */
    @Override
    public int update(PlaceListData data) throws SQLException {
        mPlaceListIdArg.setValue(data.getPlaceList().getPlaceListId());
        mTypeIdArg.setValue(data.getTypeId());
        mModifiedDateArg.setValue(data.getModifiedDate());
        mValueArg.setValue(data.getValue());
        if (mUpdate == null) {
            UpdateBuilder<PlaceListData, Void> builder = updateBuilder();
            builder.updateColumnValue("value", mValueArg)
                    .updateColumnValue("modified", mModifiedDateArg)
                    .where().eq("placeListId", mPlaceListIdArg)
                    .and().eq("placeListDataTypeId", mTypeIdArg).prepare();
            mUpdate = builder.prepare();
        }
        return update(mUpdate);
    }

    @Override
    public CreateOrUpdateStatus createOrUpdate(PlaceListData placeListData) throws SQLException {
        boolean created =  false, updated = false;
        int updates = update(placeListData);
        if (updates != 0) updated = true;
        else {
            created = true;
            updates = create(placeListData);
        }
        return new CreateOrUpdateStatus(created && updates != 0, updated, updates);
    }

    /**
     * The ids are compared against placeListId, so the result holds the data rows of those lists.
     */
    public List<PlaceListData> getForItemIds(Iterable<UUID> ids) throws SQLException {
        return queryBuilder()
                .where().in("placeListId", ids)
                .query();
    }

    /**
     * Deletes the data rows whose placeListId belongs to any list flagged isDeleted, and returns
     * the number removed. The subquery selects only the placeListId column so it can be used
     * inside IN.
     */
    public int deleteForDeletedPlaceLists() throws SQLException {
        if (mDeleteForDeletedPlaceLists == null) {
            QueryBuilder<PlaceList, UUID> lists =
                    DBHelperFactory.getHelper().getPlaceListDao().queryBuilder();
            lists.selectColumns("placeListId")
                    .where().eq("isDeleted", true);
            DeleteBuilder<PlaceListData, Void> builder = deleteBuilder();
            builder.where().in("placeListId", lists);
            mDeleteForDeletedPlaceLists = builder.prepare();
        }
        return delete(mDeleteForDeletedPlaceLists);
    }
}
