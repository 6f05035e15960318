package com.garsavex.database;

/**
 * Implemented by classes that are told which row of a query result set they were built from.
 */
public interface HoldsResultSetRowNumber {

    /**
     * rowNumber is the row of the result set the instance was built from.
     */
    void setResultSetRowNumber(int rowNumber);

}
