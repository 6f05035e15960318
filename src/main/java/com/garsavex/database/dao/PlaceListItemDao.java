/*
 * ORMLite data access for place list items keyed by UUID. It finds the one non-deleted item tied
 * to a chapter's location id through a subquery on the item data table, loads items by id, and
 * marks an item deleted with a flag instead of removing its row. The lookup query and the delete
 * update are each built on first use and then reused. The SelectArg fields they hold are shared
 * state that every call overwrites before running.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class PlaceListItemDao extends BaseDaoImpl<PlaceListItem, UUID> {

    /**
     * Bound value for the location id inside the subquery; it is set on every call to
     * getNonDeletedItemForPoi.
     */
    private SelectArg mLocationIdArg = new SelectArg();

    /**
     * Built once on the first lookup and reused, so later lookups change only the value held in
     * mLocationIdArg.
     */
    private PreparedQuery<PlaceListItem> mItemForPoiQuery;

    private SelectArg mPlaceListItemIdArg = new SelectArg();

    /**
     * Built on the first setDeleted call and reused, reading the item id from mPlaceListItemIdArg
     * each time.
     */
    private PreparedUpdate<PlaceListItem> mSetDeletedUpdate;

    public PlaceListItemDao(Class<PlaceListItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public PlaceListItemDao(ConnectionSource connectionSource, DatabaseTableConfig<PlaceListItem> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PlaceListItemDao(ConnectionSource connectionSource, Class<PlaceListItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceListItem getNonDeletedItemForPoi(ServerSideChapter poi) throws SQLException {
        // Set before the null check so the first call, which builds the query, binds this value
        // too.
        mLocationIdArg.setValue(poi.getLocationId());
        if (mItemForPoiQuery == null) {
            // Subquery: item ids of data rows of the LOCATION_ID type whose value equals the
            // chapter's location id.
            QueryBuilder<PlaceListItemData, UUID> itemDataQueryBuilder = DBHelperFactory.getHelper().getPlaceListItemDataDao().queryBuilder();
            itemDataQueryBuilder.selectColumns("placeListItemId").where()
                    .eq("placeListItemDataTypeId", PlaceListItemDataType.LOCATION_ID.getId())
                    .and().eq("value", mLocationIdArg);
            QueryBuilder<PlaceListItem, UUID> itemQueryBuilder = queryBuilder();
            itemQueryBuilder.where()
                    .eq("isDeleted", false)
                    .and().in("placeListItemId", itemDataQueryBuilder);
            mItemForPoiQuery = itemQueryBuilder.prepare();
        }
        // Returns null when nothing matches. If several non-deleted items match, the one returned
        // follows the database's row order.
        return queryForFirst(mItemForPoiQuery);
    }

    public List<PlaceListItem> getItemsForIds(Iterable<UUID> ids) throws SQLException {
        return queryBuilder().where().in("placeListItemId", ids).query();
    }

    public void setDeleted(PlaceListItem item) throws SQLException {
        // Bound before the update is built so the first call also marks the right row.
        mPlaceListItemIdArg.setValue(item.getPlaceListItemId());
        if (mSetDeletedUpdate == null) {
            UpdateBuilder<PlaceListItem, UUID> updateBuilder = updateBuilder();
            updateBuilder.updateColumnValue("isDeleted", true)
                    .where().eq("placeListItemId", mPlaceListItemIdArg);
            mSetDeletedUpdate = updateBuilder.prepare();
        }
        // Only the isDeleted column of the stored row changes; the passed object's fields are not
        // updated.
        update(mSetDeletedUpdate);
    }

}
