/*
 * Maps one row of the CategoryLocationMapping table through ORMLite, linking a guide, trip and
 * language to a place in a tree given by ancestor, parent, current and child view ids and a list
 * item type, plus display data such as icon, common name, count and order. The identifying columns
 * together form one composite unique key. The path column holds a slash-separated chain of integer
 * ids, which getPathSegments parses once and caches in memory.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.CategoryLocationMappingDao;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives a tree structure out of the hierarchy of list item types and the actual list items.
 */
@DatabaseTable(tableName = CategoryLocationMapping.TABLE_NAME, daoClass = CategoryLocationMappingDao.class)
public class CategoryLocationMapping {
    /**
     * The column for COLUMN_LIST_ITEM_TYPE_ID is named listTypeId.
     */
    public static final String TABLE_NAME = "CategoryLocationMapping";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_ANCESTOR_VIEW_ID = "ancestorViewId";
    public static final String COLUMN_PARENT_VIEW_ID = "parentViewId";
    public static final String COLUMN_CURRENT_VIEW_ID = "currentViewId";
    public static final String COLUMN_CHILD_VIEW_ID = "childViewId";
    public static final String COLUMN_LIST_ITEM_TYPE_ID = "listTypeId";
    public static final String COLUMN_SEQ_ORDER = "seqOrder";
    public static final String COLUMN_ICON_ID = "iconId";
    public static final String COLUMN_COMMON_NAME = "commonName";
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_TRIP_ID = "tripId";

    /**
     * Fields marked uniqueCombo form a single unique key in ORMLite: no two rows may share all
     * eight of guide, trip, language, the four view ids and the list item type.
     */
    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int mGuideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID, uniqueCombo = true)
    private int mTripId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language mLanguage;

    @DatabaseField(columnName = COLUMN_ANCESTOR_VIEW_ID, uniqueCombo = true)
    private int mAncestorViewId;

    @DatabaseField(columnName = COLUMN_PARENT_VIEW_ID, uniqueCombo = true)
    private int mParentViewId;

    @DatabaseField(columnName = COLUMN_CURRENT_VIEW_ID, uniqueCombo = true)
    private int mCurrentViewId;

    @DatabaseField(columnName = COLUMN_CHILD_VIEW_ID, uniqueCombo = true)
    private int mChildViewId;

    @DatabaseField(columnName = COLUMN_LIST_ITEM_TYPE_ID, uniqueCombo = true)
    private int mListItemTypeId;

    /**
     * This and the four columns after it are outside the unique key, so they may repeat across
     * rows.
     */
    @DatabaseField(columnName = COLUMN_SEQ_ORDER)
    private int mSeqOrder;

    @DatabaseField(columnName = COLUMN_ICON_ID)
    private int mIconId;

    @DatabaseField(columnName = COLUMN_COMMON_NAME)
    private String mCommonName;

    @DatabaseField(columnName = COLUMN_COUNT)
    private int mCount;

    @DatabaseField(columnName = COLUMN_PATH)
    private String mPath;

    /**
     * Not annotated, so ORMLite neither stores nor loads it; it starts null and is filled by
     * getPathSegments.
     */
    private List<Integer> mPathSegments;

    public int getGuideId() {
        return mGuideId;
    }

    public int getTripId() {
        return mTripId;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public int getListItemTypeId() {
        return mListItemTypeId;
    }

    public int getAncestorViewId() {
        return mAncestorViewId;
    }

    public int getParentViewId() {
        return mParentViewId;
    }

    public int getCurrentViewId() {
        return mCurrentViewId;
    }

    public int getChildViewId() {
        return mChildViewId;
    }


    public int getCount() {
        return mCount;
    }

    public int getSeqOrder() {
        return mSeqOrder;
    }

    public int getIconId() {
        return mIconId;
    }

    public String getCommonName() {
        return mCommonName;
    }

    public String getPath() {
        return mPath;
    }

    public List<Integer> getPathSegments(){
        // Parsed only on the first call; later calls return the same list object, so changes a
        // caller makes to it show up in every later call.
        if (mPathSegments == null){
            final List<Integer> pathSegments = new ArrayList<>();

            // Parse the '/'-separated path into ids; any invalid segment leaves the result empty
            if (mPath != null && !mPath.isEmpty()) {
                boolean error = false;

                // For "12/34/56" the loop below adds 12, 34 and 56 in path order.
                final String[] segmentStrings = StringUtils.split(mPath, '/');

                for (String segment : segmentStrings) {
                    // Empty pieces, if the split yields any, are skipped rather than treated as
                    // errors.
                    if (!segment.isEmpty()) {
                        try {
                            pathSegments.add(Integer.parseInt(segment));
                        } catch (NumberFormatException e) {
                            TwLog.i(getClass(), "Could not parse CategoryLocationMapping path segment: " + segment);
                            error = true;
                            break;
                        }
                    }
                }

                // All or nothing: "12/x/56" logs x and returns an empty list, not a partial one
                // holding 12.
                if (error) {
                    pathSegments.clear();
                }
            }

            // A null or empty path also caches an empty list, so this method never returns null.
            mPathSegments = pathSegments;
        }

        return mPathSegments;
    }
}
