/*
 * Queries tours for a location in one language through ORMLite's query builder: one method gives
 * all matches ranked by rating, the other the newest single match.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Language;
import com.garsavex.models.Tour;

import java.sql.SQLException;
import java.util.List;

public class TourDao extends BaseDaoImpl<Tour, Void> {
    public TourDao(ConnectionSource connectionSource, Class<Tour> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public TourDao(ConnectionSource connectionSource, DatabaseTableConfig<Tour> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * orderBy with false sorts descending, so the highest-rated tours come first. The list is
     * empty when no tour matches the location and language.
     */
    public List<Tour> getRelatedTours(int locationId, Language language) throws SQLException {
        return queryBuilder().orderBy("rating", false)
                .where()
                .eq("location_id", locationId)
                .and()
                .eq("language", language)
                .query();
    }

    /**
     * Sorting by created descending and taking the first row yields the newest tour, or null when
     * there is none.
     */
    public Tour getRecentTour(int locationId, Language language) throws SQLException {
        return queryBuilder().orderBy("created", false)
                .where()
                .eq("location_id", locationId)
                .and()
                .eq("language", language)
                .queryForFirst();
    }

}
