/*
 * Looks up a location's localized name in the Texts table through one prepared query that is
 * reused. Its four SelectArg fields are bound into that query once and reset on each call, so
 * every call shares this instance state.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Language;
import com.garsavex.models.Texts;

import java.sql.SQLException;

public class TextsDao extends BaseDaoImpl<Texts, Void> {

    /**
     * These args are placed into the prepared query when it is built. Later calls change only
     * their values, and no new query is prepared.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mTripIdArg = new SelectArg();
    private SelectArg mLocationIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();

    private PreparedQuery<Texts> mQueryForName;

    public TextsDao(ConnectionSource connectionSource, DatabaseTableConfig<Texts> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public TextsDao(ConnectionSource connectionSource, Class<Texts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public TextsDao(Class<Texts> dataClass) throws SQLException {
        super(dataClass);
    }

    public String getName(int locationId, int guideId, int tripId, Language language) throws SQLException {
        mLocationIdArg.setValue(locationId);
        mGuideIdArg.setValue(guideId);
        mTripIdArg.setValue(tripId);
        // The values are set before the lazy build. On the first call the query is prepared with
        // args that already hold this call's values.
        mLanguageArg.setValue(language);

        // the prepared query is built once and reused with the select args
        if (mQueryForName == null) {
            mQueryForName = queryBuilder().selectColumns("name")
                    .where().eq("locationId", mLocationIdArg)
                    .and().eq("language", mLanguageArg)
                    .and().eq("guideId", mGuideIdArg)
                    .and().eq("tripId", mTripIdArg).prepare();
        }

        // Only the name column is selected, so the returned Texts carries just the name. When no
        // row matches, queryForFirst gives null and the method returns null.
        Texts result = queryForFirst(mQueryForName);
        return result != null ? result.getName() : null;
    }
}
