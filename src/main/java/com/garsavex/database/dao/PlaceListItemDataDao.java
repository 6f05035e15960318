/*
 * ORMLite data access for the data rows attached to place list items. It loads rows by their
 * owning item ids and bulk-deletes rows whose item has been flagged deleted. This pairs with the
 * soft delete in PlaceListItemDao, which leaves such data rows in place.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

public class PlaceListItemDataDao extends BaseDaoImpl<PlaceListItemData, UUID> {

    /**
     * Built on first use and reused unchanged, since it binds no arguments.
     */
    private PreparedDelete<PlaceListItemData> mDeleteForDeletedPlaceListItems;

    public PlaceListItemDataDao(Class<PlaceListItemData> dataClass) throws SQLException {
        super(dataClass);
    }

    public PlaceListItemDataDao(ConnectionSource connectionSource, Class<PlaceListItemData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PlaceListItemDataDao(ConnectionSource connectionSource, DatabaseTableConfig<PlaceListItemData> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public List<PlaceListItemData> getForItemIds(Iterable<UUID> itemIds) throws SQLException {
        // Matches on the owning item id, so one call returns every data row of each listed item.
        return queryBuilder().where().in("placeListItemId", itemIds).query();
    }

    /**
     * Returns the count of rows removed. For example, two flagged items owning 3 and 2 data rows
     * give 5. The item rows themselves stay.
     */
    public int deleteForDeletedPlaceListItems() throws SQLException {
        if (mDeleteForDeletedPlaceListItems == null) {
            // Subquery of ids of items whose isDeleted flag is true, taken from the item DAO that
            // the shared helper provides.
            QueryBuilder<PlaceListItem, UUID> placeListItemQueryBuilder = DBHelperFactory.getHelper().getPlaceListItemDao().queryBuilder();
            placeListItemQueryBuilder.selectColumns("placeListItemId").where()
                    .eq("isDeleted", true);
            DeleteBuilder<PlaceListItemData, UUID> deleteBuilder = deleteBuilder();
            deleteBuilder.where().in("placeListItemId", placeListItemQueryBuilder);
            mDeleteForDeletedPlaceListItems = deleteBuilder.prepare();
        }
        return delete(mDeleteForDeletedPlaceListItems);
    }

}
