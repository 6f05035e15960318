package com.garsavex.database.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableInfo;
import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Abstract class for creating raw Dao based on query, e.g {@code SELECT * FROM x INNER JOIN y}
 * <p>You have to implement {@link #getRawQuery()} and {@link #isWrapQueryNeeded()} methods.</p> 
 */
public abstract class BaseRawQueryDao<T, ID> extends BaseDaoImpl<T, ID> {

    /** Default value is {@code SELECT * FROM}, you can override it, if needed */
    protected static String BASE_SQL_PREFIX = "SELECT * FROM ";
    /**
     * Marker a subclass query may contain to say where the WHERE clause goes; without it the
     * clause is appended at the end of the query.
     */
    private static final String WHERE_CLAUSE_PLACEHOLDER = "$WHERE_CLAUSE$";
    
    protected BaseRawQueryDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }
    protected BaseRawQueryDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    protected BaseRawQueryDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Convenient method to execute queries, returned by {@link #getRawQuery()}, you must override it. 
     * @return The list of rows in this query.  
     */
    public List<T> queryForAll() throws SQLException {
        // Throws if the DAO has not been initialized, before any SQL is built.
        checkForInitialized();
        final String query = getRawQuery();
        // A null or empty query throws at once instead of running an empty statement.
        if (TextUtils.isEmpty(query)) {
            throw new RuntimeException("You must return valid query in getRawQuery() method");
        }
        return executeRawSelectQuery(query);
    }
    
    /**
     * Create complete query for this Dao in the form:
     * <p><code>SELECT [SOME COLUMNS] FROM [TABLE] WHERE [WHERE CLAUSE]</code></p>
     * If you specify placeholder <b>$WHERE_CLAUSE$</b> in your query, then it is correct place
     * for replacing placeholder with your {@link Where Where} statement. 
     * @param where
     * @return Query
     * @throws SQLException
     */
    public String prepareQuery(Where<T, ID> where) throws SQLException {
        final String query = getWrappedQuery();
        // Only the statement text of the Where is inserted; select args bound in that Where are
        // not passed on by this method.
        return addWhereClause(query, where.getStatement());
    }
    
    /**
     * Create complete query for this Dao in the form:
     * <p><code>SELECT [SOME COLUMNS] FROM [TABLE] WHERE [WHERE CLAUSE]</code></p>
     * If you specify placeholder <b>$WHERE_CLAUSE$</b> in your query, then it is correct place
     * for replacing placeholder with your {@code WHERE CLAUSE}. 
     * @param whereClause
     * @return Query
     * @throws SQLException
     */
    public String prepareQuery(String whereClause) throws SQLException {
        final String query = getWrappedQuery();
        return addWhereClause(query, whereClause);
    }
    
    private String getWrappedQuery() {
        String query = getRawQuery();
        if (TextUtils.isEmpty(query)) {
            throw new RuntimeException("You must return valid query in getRawQuery() method");
        }
        
        // Wrapping turns the raw query into a subquery, so the WHERE then filters the result
        // columns, including aliases such as group_concat outputs, rather than the inner tables.
        if (isWrapQueryNeeded()) {
            query = wrapStatement(query);
        }
        
        return query;
    }
    
    /**
     * Wrapping the statement between the {@code SELECT * FROM} and brackets.
     * @param statement String statement which will be wrapped
     * @return Wrapped string
     */
    protected String wrapStatement(String statement) {
        // Example: "SELECT a FROM t" becomes "SELECT * FROM (SELECT a FROM t)" with the default
        // prefix.
        return BASE_SQL_PREFIX + "(" + statement + ")";
    }
    
    /**
     * Return {@code true}, if you want to wrap initial raw query, e.g.:
     * <pre>
     * {@code SELECT * FROM  (SELECT _id, group_concat(colA) as ... )}<br/>
     * <b>vs.</b><br/>
     * {@code SELECT _id, group_concat(colA as ...}
     * </pre>
     * @return A {@link boolean} value
     */
    protected abstract boolean isWrapQueryNeeded();

    /**
     * Adds where clause to query.
     * <br/>If query contains <b>$WHERE_CLAUSE$</b> placeholder, it should be replaced by {@code " WHERE condition "} <br/> 
     * otherwise, it should be appended to the end of the query.
     * @param query
     * @param whereClause
     * @return String
     */
    protected String addWhereClause(String query, String whereClause) {
        // String.replace substitutes every occurrence, so a query with the marker twice gets two
        // WHERE clauses.
        if (query.contains(WHERE_CLAUSE_PLACEHOLDER)) {
            // The leading space keeps the keyword apart from the text before the marker, e.g.
            // "FROM t$WHERE_CLAUSE$" becomes "FROM t WHERE ...".
            return query.replace(WHERE_CLAUSE_PLACEHOLDER, " WHERE " + whereClause);
        }
        else return query + " WHERE " + whereClause;
    }
    
    /**
     * Executing query with optional arguments 
     * @param query {@link String}
     * @param args String array 
     * @return List of models or empty list.
     * @throws SQLException
     */
    public List<T> executeRawSelectQuery(String query, String... args) throws SQLException {
        TwLog.d(getClass(), "executing query: " + query + " args: " + Arrays.toString(args));
        // Rows are built by the null-skipping mapper, so result columns not in the model are
        // ignored instead of failing.
        GenericRawResults<T> results = queryRaw(query, getRawRowMapper(), args);
        TwLog.d(getClass(), "resultColumnNames: " + Arrays.toString(results.getColumnNames()));
        return results.getResults();
    }
    
    /**
     * Executing query with optional arguments. 
     * This method will append automatically {@code "LIMIT 1"} to query, if it has no {@code LIMIT} yet. 
     * @param query {@link String}
     * @param args String array 
     * @return Model object or null if no result for this query.
     * @throws SQLException
     */
    public T executeRawSelectQuerySingle(String query, String... args) throws SQLException {
        String queryToExecute = query;
        // The check is a case-sensitive substring test: a lowercase "limit" is not seen, and any
        // column or text containing "LIMIT" suppresses the added limit.
        if (!query.contains("LIMIT")) {
            queryToExecute += " LIMIT 1"; 
        }
        GenericRawResults<T> results = queryRaw(queryToExecute, getRawRowMapper(), args);
        // Returns null when the query yields no rows.
        return results.getFirstResult();
    }
    
    /**
     * Returns query, which is appended ORDER BY represented by column.
     * @param query
     * @param column
     * @param ascending {@code true} for {@code ASC}, {@code false} for {@code DESC}
     * @return Query String
     */
    public String addOrderBy(String query, String column, boolean ascending) {
        return addOrderBy(query, column, ascending, null);
    }
    
    public String addOrderBy(String query, String column, boolean ascending, Integer limit) {
        StringBuilder builder = new StringBuilder();
        builder.append(query);
        builder.append(" ORDER BY ");
        builder.append(column);
        builder.append(" ");
        builder.append(ascending ? "ASC" : "DESC");
        // The limit goes after ORDER BY, so callers must not have added a LIMIT to the query
        // already.
        builder.append(limit != null ? " LIMIT " + limit : "");
        return builder.toString();
    }
    
    /**
     * Returns query, which is appended GROUP BY represented by column.
     * @param query
     * @param column
     * @return Query String
     */
    public String addGroupBy(String query, String column) {
        return query + " GROUP BY " + column;
    }
    
    /**
     * Delete rows from table specified by tableName.
     * @param tableName Name of table from which we delete 
     * @param whereCondition String with condition; can be {@code null} to delete all rows
     * @param selectArgs {@link String} args
     * @return Count of affected rows or exception
     * @throws SQLException
     */
    protected int deleteRaw(String tableName, String whereCondition, String... selectArgs) throws SQLException {
        // A null or empty condition produces a DELETE with no WHERE, removing every row of the
        // table.
        String query = "DELETE FROM " + tableName + (TextUtils.isEmpty(whereCondition) ? "" : " WHERE " + whereCondition);
        TwLog.d(getClass(), "performing raw delete, statement: " + query + "; args: " + Arrays.toString(selectArgs));
        return updateRaw(query, selectArgs);
    }
    
    /** Return your query for custom Dao */
    protected abstract String getRawQuery();
    @Override
    public RawRowMapper<T> getRawRowMapper() {
        // A new mapper is built on each call, using this DAO's table info and no expected unmapped
        // columns.
        return new NullSkipRawRowMapper<T, ID>(tableInfo);
    }
    
    /**
     * Appends simple {@code ORDER BY} to query.
     * @param query
     * @param orderByFields
     * @return
     */
    public String addOrderBy(String query, OrderByField orderByFields) {
        return addOrderBy(query, orderByFields.getColumnName(), orderByFields.isAscending());
    }
    
    /**
     * A {@link RawRowMapper} that checks with underlying table and skips fields that aren't here.
     * Null values are not assigned to primitive fields.
     */
    protected static class NullSkipRawRowMapper<T, ID> implements RawRowMapper<T> {
        private final TableInfo<T, ID> tableInfo;
        private final Set<String> unmappedColumns;

        public NullSkipRawRowMapper(TableInfo<T, ID> tableInfo, Set<String> unmappedColumns) {
            this.tableInfo = tableInfo;
            this.unmappedColumns = unmappedColumns;
        }

        public NullSkipRawRowMapper(TableInfo<T, ID> tableInfo) {
            this(tableInfo, Collections.<String> emptySet());
        }

        public T mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
            T rowObj = tableInfo.createObject();
            for (int colC = 0; colC < columnNames.length; colC++) {
                // Stops at the shorter of the two arrays, so a row with fewer values than column
                // names leaves the remaining fields at their defaults.
                if (colC >= resultColumns.length) {
                    break;
                }
                String columnName = columnNames[colC];
                if (!tableInfo.hasColumnName(columnName)) {
                    // Columns listed as unmapped are skipped silently; any other unknown column is
                    // skipped with a warning.
                    if (!unmappedColumns.contains(columnName)) {
                        TwLog.w(getClass(), "Column name '" + columnName
                                + "' exists in raw request, but missing in model class '"
                                + rowObj.getClass().getSimpleName() + "'");
                    }
                    continue;
                }
                FieldType fieldType = tableInfo.getFieldTypeByColumnName(columnName);
                // colC is passed as the column position used for error reporting during
                // conversion.
                Object value = fieldType.convertStringToJavaField(resultColumns[colC], colC);
                // A SQL NULL cannot be stored in a primitive field, so the field keeps its
                // constructed default, e.g. 0 or false.
                if (value == null && fieldType.getField().getType().isPrimitive()) {
                    continue;
                }
                fieldType.assignField(rowObj, value, false, null);
            }
            return rowObj;
        }
    }
}
