/*
 * Reads PoiListChapter rows from a hand-written SQL join of category mappings, locations,
 * localized location text and poi list items. getRawQuery supplies the SQL. getChapters filters it
 * by guide, language and poi list, orders it by sequence and runs it through the raw-query helpers
 * of the base class.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.PoiList;
import com.garsavex.models.PoiListChapter;

import java.sql.SQLException;
import java.util.List;

public class PoiListChapterDao extends BaseRawQueryDao<PoiListChapter, Void> {

	public PoiListChapterDao(ConnectionSource connectionSource, DatabaseTableConfig<PoiListChapter> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	public PoiListChapterDao(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, PoiListChapter.class);
	}

	@Override
	protected boolean isWrapQueryNeeded() {
		return true;
	}

	@Override
	protected String getRawQuery() {
		// Output columns are aliased to the names that getChapters filters and sorts on. Location
		// and localized text are matched on childViewId plus guide and trip, and the text also on
		// the mapping's language. poilistitem is joined on locationId alone, so a location in
		// several poi lists yields one row per list.
		return "SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n" + "           ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n"
				+ "           clm.childViewId as childViewId,\n" + "           clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n"
				+ "           l.locationId as locationId, l.parentId as parentId,\n" + "           l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage,\n"
				+ "           l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n"
				+ "           l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" + "           l.categorySubId as categorySubId, l.elevation as elevation,\n"
				+ "           l.added_to_trip_count as added_to_trip_count,\n" + "           l.isPreviewRestrictable as isPreviewRestrictable,\n"
				+ "           pli.sequence,\n" + "           pli.poilistid\n" + "    FROM categoryLocationMapping clm\n"
				+ "    JOIN location l ON clm.childViewId = l.locationId AND"
				+ "                        clm.guideId = l.guideId AND"
				+ "                        clm.tripId = l.tripId \n"
				+ "    JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND" + "                                 clm.guideId = ll.guideId AND"
				+ "                                 clm.tripId = ll.tripId AND" + "                                 ll.language = clm.language\n"
				+ "    JOIN poilistitem pli on pli.locationId = l.locationId";
	}

	/**
	 * The where clause names alias columns of the raw query, not table columns, and the poilistid
	 * filter keeps only the requested list's rows. Sequence ascending puts chapters in list order.
	 */
	public List<PoiListChapter> getChapters(PoiList poiList) throws SQLException {
		Where<PoiListChapter, Void> where = queryBuilder().where().eq("guideId", poiList.getGuideId()).and().eq("language", poiList.getLanguage()).and()
				.eq("poilistid", poiList.getPoiListId());

		String query = prepareQuery(where);

		query = addOrderBy(query, "sequence", true);

		return executeRawSelectQuery(query);
	}
}
