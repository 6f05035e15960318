/*
 * Persists a chapter through ORMLite with an integer list id and sort sequence; the column
 * constants equal the field names, which ORMLite uses as column names by default.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PoiListChapterDao;

@DatabaseTable(daoClass = PoiListChapterDao.class)
public class PoiListChapter extends ServerSideChapter {

	private static final long serialVersionUID = 5539374679317862382L;

	public static final String COLUMN_POI_LIST_ID = "poilistid";
	public static final String COLUMN_SEQUENCE = "sequence";

	@DatabaseField
	private int poilistid;
	@DatabaseField
	private int sequence;
	
}
