/*
 * Reuses every field and behaviour of ServerSideChapter unchanged, registering its own DAO and
 * adding column name constants for queries that join several tables.
 */
package com.garsavex.models;

import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.ServerSideChapterFilterDao;

@DatabaseTable(daoClass = ServerSideChapterFilterDao.class)
public class ServerSideChapterFilter extends ServerSideChapter {

    private static final long serialVersionUID = -2562425236057644835L;

    /**
     * The prefixes are table aliases, so these names only resolve in SQL that joins its tables
     * under clm, l, ll and lf. The title column has no prefix.
     */
    public static final String COLUMN_CLM_TRIP_ID = "clm.tripId";

    public static final String COLUMN_CLM_GUIDEID = "clm.guideid";

    public static final String COLUMN_CLM_CURRENTVIEWID = "clm.currentviewid";

    public static final String COLUMN_CLM_PARENTVIEWID = "clm.parentviewid";

    public static final String COLUMN_LOCATION_TITLE = "title";

    public static final String COLUMN_L_LOCATION_ID = "l.locationId";

    public static final String COLUMN_L_CATEGORY_SUB_ID = "l.categorySubId";

    public static final String COLUMN_LL_LANGUAGE = "ll.language";

    public static final String COLUMN_LF_TYPEID = "lf.typeid";

    public static final String COLUMN_LF_VALUE = "lf.value";

    public static final String COLUMN_LF_LANGUAGE = "lf.language";

}
