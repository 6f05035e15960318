/*
 * Reads and updates GuideMetaData, which is keyed by several columns rather than a single id (its
 * id type is Void). A lookup by guide and language goes through one prepared query, cached after
 * the first call, whose SelectArg fields are rebound on each call. Updates bypass the base update
 * and go through a CompoundKeyTableUpdater, created on the first update.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.List;

public class GuideMetaDataDao extends BaseDaoImpl<GuideMetaData, Void> {

    private PreparedQuery<GuideMetaData> mGetForGuideAndLanguage;
    /**
     * Placeholders of the cached query; setting them before each query changes the bound values
     * without re-preparing.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();
    private CompoundKeyTableUpdater<GuideMetaData> mUpdater;

    public GuideMetaDataDao(ConnectionSource connectionSource, DatabaseTableConfig<GuideMetaData> tableConfig)
        throws
            SQLException
    {
        super(connectionSource, tableConfig);
    }

    public GuideMetaDataDao(ConnectionSource connectionSource, Class<GuideMetaData> dataClass)
        throws
            SQLException
    {
        super(connectionSource, dataClass);
    }

    public GuideMetaDataDao(Class<GuideMetaData> dataClass)
        throws
            SQLException
    {
        super(dataClass);
    }

    /**
     * Retrieves meta-data for the given guide and {@link Language}
     *
     * @param guideId
     *            The guide id to retrieve meta-data for
     * @param language
     *            The language to retrieve meta-data for
     * @return All meta-data for the guide and language
     */
    public List<GuideMetaData> getForGuideAndLanguage(int guideId,
                                                      Language language)
        throws
            SQLException
    {
        // Both args are set before the query is prepared or run, so the first call and later calls
        // bind the same way.
        mGuideIdArg.setValue(guideId);
        mLanguageArg.setValue(language);

        if (mGetForGuideAndLanguage == null) {
            mGetForGuideAndLanguage = queryBuilder().where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .prepare();
        }

        // Returns every matching row, or an empty list when the guide has no metadata in that
        // language.
        return query(mGetForGuideAndLanguage);
    }

    @Override
    public int update(GuideMetaData data)
        throws
            SQLException
    {
        // The updater is built lazily from this DAO and then reused for all later updates.
        if (mUpdater == null) {
            mUpdater = new CompoundKeyTableUpdater<GuideMetaData>(this);
        }
        // Returns the updater's result in place of the base update, which looks rows up by an id
        // this entity type does not declare.
        return mUpdater.update(data);
    }
}
