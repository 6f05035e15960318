package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.Location;

import java.sql.SQLException;
import java.util.List;

/**
 * Dao class for {@link Fact}s.
 *
 */
public class FactDao extends BaseDaoImpl<Fact, Void> {

    private PreparedQuery<Fact> mExtractFactValueQuery;
    private PreparedUpdate<Fact> mUpdateFactValueByType;
    private PreparedQuery<Fact> mFactValueExistsQuery;
    private PreparedQuery<Fact> mQueryFactValuesOrderedByValue;
    /**
     * These args are shared across the cached statements below; each method must set all of them
     * before executing. Because they are shared, concurrent calls on one instance are unsafe.
     */
    private final SelectArg mFactValueArg = new SelectArg();
    private final SelectArg mFactTypeIdArg = new SelectArg();
    private SelectArg mLocationIdArg = new SelectArg();
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();
    private SelectArg mTripIdArg = new SelectArg();

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param cl {@link Class} to use.
     * @throws SQLException
     */
    public FactDao(ConnectionSource connectionSource, Class<Fact> cl)
            throws SQLException {
        super(connectionSource, cl);
    }

    /**
     * Constructor.
     *
     * @param connectionSource {@link ConnectionSource}.
     * @param tableConfig {@link DatabaseTableConfig} to use.
     * @throws SQLException
     */
    public FactDao(ConnectionSource connectionSource,
            DatabaseTableConfig<Fact> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Checks for an exact match on all six columns, including the value, so the same fact with a
     * different value counts as absent.
     */
    public boolean isFactExist(Fact locationFact) throws SQLException{
        mGuideIdArg.setValue(locationFact.getGuideId());
        mTripIdArg.setValue(locationFact.getTripId());
        mLocationIdArg.setValue(locationFact.getLocationId());
        mFactValueArg.setValue(locationFact.getValue());
        mFactTypeIdArg.setValue(locationFact.getTypeId());
        mLanguageArg.setValue(locationFact.getLanguage());

        if(mFactValueExistsQuery == null) {
            mFactValueExistsQuery = queryBuilder().setCountOf(true).where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .eq("locationId", mLocationIdArg)
                    .and()
                    .eq("value", mFactValueArg)
                    .and()
                    .eq("typeId", mFactTypeIdArg)
                    .prepare();
        }

        return countOf(mFactValueExistsQuery) > 0 ? true : false;
    }

    /**
     * Method to get {@link Fact} for the given {@link Location},
     * {@link Language} and {@link FactType}.
     *
     * @param location {@link Location}.
     * @param language {@link Language}.
     * @param factType {@link FactType}.
     * @return {@link Fact} instance or null.
     * @throws SQLException
     */
    public Fact findFact(Location location, Language language, FactType factType)
            throws SQLException {
        mGuideIdArg.setValue(location.getGuideId());
        mTripIdArg.setValue(location.getTripId());
        mLocationIdArg.setValue(location.getLocationId());
        mFactTypeIdArg.setValue(factType.getId());
        mLanguageArg.setValue(language);

        if (mExtractFactValueQuery == null) {
            mExtractFactValueQuery = queryBuilder().where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .eq("locationId", mLocationIdArg)
                    .and()
                    .eq("typeId", mFactTypeIdArg)
                    .prepare();
        }
        // If several facts match, only the first row is returned; use getFactsOrderedByValue to
        // get all of them.
        return queryForFirst(mExtractFactValueQuery);
    }

    /**
     * Method to get the {@link Fact}s of the given {@link Location} and
     * {@link Language} whose type is one of the given type IDs.
     *
     * @param location {@link Location}
     * @param language {@link Language}
     * @param factTypeIds IDs of the wanted fact types.
     * @return List of {@link Fact}.
     * @throws SQLException
     */
    public List<Fact> findFacts(Location location, Language language, List<Integer> factTypeIds) throws SQLException {
        // This query is built fresh on every call because the IN list varies in length. An empty
        // factTypeIds list produces an empty IN clause.
        return queryBuilder().where()
                .eq("locationId", location.getLocationId())
                .and()
                .eq("guideId", location.getGuideId())
                .and()
                .eq("tripId", location.getTripId())
                .and()
                .eq("language", language)
                .and()
                .in("typeId", factTypeIds)
                .query();
    }

    /**
     * Method to get a list {@link Fact}s for the given
     * {@link Location}, {@link Language} and
     * {@link FactType} ordered by the fact value.
     *
     * @param location {@link Location}
     * @param language {@link Language}
     * @param factType {@link FactType}
     * @return List of {@link Fact}.
     * @throws SQLException
     */
    public List<Fact> getFactsOrderedByValue(Location location, Language language, FactType factType)
            throws SQLException {
        mGuideIdArg.setValue(location.getGuideId());
        mTripIdArg.setValue(location.getTripId());
        mLocationIdArg.setValue(location.getLocationId());
        mFactTypeIdArg.setValue(factType.getId());
        mLanguageArg.setValue(language);

        if (mQueryFactValuesOrderedByValue == null) {
            mQueryFactValuesOrderedByValue = queryBuilder()
                    .orderBy("value", true)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .eq("locationId", mLocationIdArg)
                    .and()
                    .eq("typeId", mFactTypeIdArg)
                    .prepare();
        }
        return query(mQueryFactValuesOrderedByValue);
    }

    /**
     * Method to update value for the given {@link Fact} which was selected
     * by the simple selection query.
     *
     * @see #findFact(com.garsavex.models.Location, com.garsavex.models.Language, com.garsavex.models.FactType)
     *
     * @return Number of updated rows.
     * @throws SQLException
     */
    public int updateFactValue(Location location, Language language, String value,
            FactType factType) throws SQLException {
        mGuideIdArg.setValue(location.getGuideId());
        mTripIdArg.setValue(location.getTripId());
        mLocationIdArg.setValue(location.getLocationId());
        mFactTypeIdArg.setValue(factType.getId());
        mLanguageArg.setValue(language);
        // Every fact matching location, language and type gets this value, so duplicate rows are
        // all overwritten together.
        mFactValueArg.setValue(value);

        if (mUpdateFactValueByType == null) {
            UpdateBuilder<Fact, Void> updateBuilder = updateBuilder();
            updateBuilder.where()
            .eq("guideId", mGuideIdArg)
            .and()
            .eq("tripId", mTripIdArg)
            .and()
            .eq("language", mLanguageArg)
            .and()
            .eq("locationId", mLocationIdArg)
            .and()
            .eq("typeId", mFactTypeIdArg);
            updateBuilder.updateColumnValue("value", mFactValueArg);
            mUpdateFactValueByType = updateBuilder.prepare();
        }
        return update(mUpdateFactValueByType);
    }
}
