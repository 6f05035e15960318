/*
 * Answers questions about GuidePurchaseState rows, keyed by guide, trip and language. It checks
 * whether a guide is downloaded in its current language, checks whether it has a street index, and
 * lists states by language or by guide. Each query is prepared on first use and cached. All of
 * them share three SelectArg fields that each method rebinds before running.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.List;

public class GuidePurchaseStateDao extends BaseDaoImpl<GuidePurchaseState, Void> {

    private PreparedQuery<GuidePurchaseState> mQueryGuideHasStreetIndex;
    private PreparedQuery<GuidePurchaseState> mQueryIsDownloadedInCurrentLanguage;
    private PreparedQuery<GuidePurchaseState> mQueryStatesByGuideId;
    private PreparedQuery<GuidePurchaseState> mQueryStatesByLanguage;
    /**
     * Shared by several cached queries. Each method sets every arg its own query reads, so a value
     * left over from another method never leaks into it.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mTripIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();

    public GuidePurchaseStateDao(ConnectionSource connectionSource, DatabaseTableConfig<GuidePurchaseState> tableConfig)
        throws
            SQLException
    {
        super(connectionSource, tableConfig);
    }

    public GuidePurchaseStateDao(ConnectionSource connectionSource, Class<GuidePurchaseState> dataClass)
        throws
            SQLException
    {
        super(connectionSource, dataClass);
    }

    public GuidePurchaseStateDao(Class<GuidePurchaseState> dataClass)
        throws
            SQLException
    {
        super(dataClass);
    }

    public boolean isDownloadedInCurrentLanguage(Guide guide)
        throws
            SQLException
    {
        // The guide, trip and language all come from the Guide object, so the check covers only
        // the guide's current language.
        mGuideIdArg.setValue(guide.getGuideId());
        mTripIdArg.setValue(guide.getTripId());
        mLanguageArg.setValue(guide.getLanguage());

        if (mQueryIsDownloadedInCurrentLanguage == null) {
            mQueryIsDownloadedInCurrentLanguage = queryBuilder().setCountOf(true)
                    .limit(1L)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .prepare();
        }

        // A nonzero count means at least one state row exists for this guide, trip and language,
        // which is read as downloaded.
        return countOf(mQueryIsDownloadedInCurrentLanguage) != 0L;
    }

    public List<GuidePurchaseState> getStates(Language language)
        throws
            SQLException
    {
        // Only the language is bound; the query ignores guide and trip, so states of every guide
        // in that language are returned.
        mLanguageArg.setValue(language);

        if (mQueryStatesByLanguage == null) {
            mQueryStatesByLanguage = queryBuilder().where()
                    .eq("language", mLanguageArg)
                    .prepare();

        }

        return query(mQueryStatesByLanguage);
    }

    public List<GuidePurchaseState> getStates(int guideId)
        throws
            SQLException
    {
        // Only the guide id is bound, so states for every trip and language of that guide come
        // back.
        mGuideIdArg.setValue(guideId);

        if (mQueryStatesByGuideId == null) {
            mQueryStatesByGuideId = queryBuilder().where()
                    .eq("guideId", mGuideIdArg)
                    .prepare();
        }

        return query(mQueryStatesByGuideId);

    }

    public boolean hasStreetIndex(Guide guide)
        throws
            SQLException
    {
        mGuideIdArg.setValue(guide.getGuideId());
        mTripIdArg.setValue(guide.getTripId());
        mLanguageArg.setValue(guide.getLanguage());

        if (mQueryGuideHasStreetIndex == null) {
            // Same guide, trip and language filter as isDownloadedInCurrentLanguage, plus a
            // non-null timestampNodeIndex. A downloaded guide whose row has no timestamp there
            // counts as having no street index.
            mQueryGuideHasStreetIndex = queryBuilder().limit(1L)
                    .setCountOf(true)
                    .where()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .and()
                    .isNotNull("timestampNodeIndex")
                    .prepare();
        }

        // True when at least one matching row has timestampNodeIndex set.
        return countOf(mQueryGuideHasStreetIndex) != 0L;
    }
}
