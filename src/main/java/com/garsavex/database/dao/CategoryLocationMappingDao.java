/*
 * Answers whether a category-location mapping row exists for a given location, guide, trip and
 * language. It does this with one count query that is built on first use and reused afterwards.
 * The four SelectArg fields are bound into that prepared query, so each call assigns their values
 * before running it.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.CategoryLocationMapping;
import com.garsavex.models.Language;

import java.sql.SQLException;

public class CategoryLocationMappingDao extends BaseDaoImpl<CategoryLocationMapping, Void> {
	
	/**
	 * Placeholders bound into the cached prepared query; setting a value changes the parameter of
	 * the next run without rebuilding the statement.
	 */
	private SelectArg mLocationIdArg = new SelectArg();
	private SelectArg mGuideIdArg = new SelectArg();
	private SelectArg mTripIdArg = new SelectArg();
	private SelectArg mLanguageArg = new SelectArg();
	
	private PreparedQuery<CategoryLocationMapping> mQueryMappingExistsForLocationIdGuideIdTripIdAndLanguage;
	
	public CategoryLocationMappingDao(ConnectionSource connectionSource,
			DatabaseTableConfig<CategoryLocationMapping> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

	public CategoryLocationMappingDao(ConnectionSource connectionSource,
			Class<CategoryLocationMapping> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public CategoryLocationMappingDao(Class<CategoryLocationMapping> dataClass)
			throws SQLException {
		super(dataClass);
	}

	public boolean locationMappingExists(int locationId, int guideId, int tripId, Language language) throws SQLException {
		mLocationIdArg.setValue(locationId);
		mGuideIdArg.setValue(guideId);
		mTripIdArg.setValue(tripId);
		mLanguageArg.setValue(language);
		
		// Built only on the first call; later calls just rebind the four arguments set above. The
		// location id is matched against the childViewId column, and the language object goes into
		// the language column.
		if (mQueryMappingExistsForLocationIdGuideIdTripIdAndLanguage == null) {
			mQueryMappingExistsForLocationIdGuideIdTripIdAndLanguage =
					queryBuilder()
					.setCountOf(true)
					.limit(1l)
						.where()
						.eq("childViewId", mLocationIdArg)
						.and()
						.eq("guideId", mGuideIdArg)
						.and()
						.eq("tripId", mTripIdArg)
						.and()
						.eq("language", mLanguageArg)
					.prepare();
		}
		// doesn't matter what is the count, we just want to know if there are mappings for location with given id.
		return countOf(mQueryMappingExistsForLocationIdGuideIdTripIdAndLanguage) != 0;
	}
}
