/*
 * Looks up a PoiList by guide id through a query prepared on first use, bound to one shared
 * SelectArg, returning the first match or null.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.PoiList;

import java.sql.SQLException;

public class PoiListDao extends BaseDaoImpl<PoiList, Integer> {

    private SelectArg mGuideIdArg = new SelectArg();
    private PreparedQuery<PoiList> mQueryByGuideId;

    public PoiListDao(ConnectionSource connectionSource, DatabaseTableConfig<PoiList> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public PoiListDao(ConnectionSource connectionSource, Class<PoiList> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PoiListDao(Class<PoiList> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * The guide id is set into the shared argument before the cached query runs. With no orderBy,
     * which list comes back when several share a guide depends on database row order.
     */
    public PoiList getFor(int guideId) throws SQLException {

        mGuideIdArg.setValue(guideId);

        if (mQueryByGuideId == null) {
            mQueryByGuideId = queryBuilder().where()
                    .eq("guideId", mGuideIdArg).prepare();
        }
        return queryForFirst(mQueryByGuideId);
    }
}
