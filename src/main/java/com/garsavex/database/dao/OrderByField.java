/*
 * Holds a column name and a sort direction, both fixed at construction, for one ORDER BY term.
 */
package com.garsavex.database.dao;

/**
 * One ORDER BY term for {@link BaseRawQueryDao#addOrderBy(String, OrderByField)}.
 */
public class OrderByField {

    private final String mColumnName;
    private final boolean mAscending;

    public OrderByField(String columnName, boolean ascending) {
        mColumnName = columnName;
        mAscending = ascending;
    }

    public String getColumnName() {
        return mColumnName;
    }

    public boolean isAscending() {
        return mAscending;
    }
}
