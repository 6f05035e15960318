package com.garsavex.database.util;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.garsavex.helpers.TwLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class representing a table which contains rows with compound keys. (This does not have to mean exactly the columns
 * which are marked composite, but every column that uniquely identifies a row). Every id, unique, unique-combo or
 * generated-id column goes into the WHERE clause of the update, every other non-foreign column is overwritten.
 */
public class CompoundKeyTableUpdater<T> {
    /**
     * The DAO id type is Void, so rows can only be updated through the prepared statement built
     * here, never by id.
     */
    private final Dao<T, Void> mDao;
    private final Class<T> mClass;
    private final List<SelectArg> mSelectArgs;
    /**
     * Parallel to mSelectArgs: index i of both lists belongs to the same column, which update()
     * relies on when copying values.
     */
    private final List<Field> mFields;
    private final PreparedUpdate<T> mPreparedUpdate;
    private final int mColumnCount;

    public CompoundKeyTableUpdater(Dao<T, Void> dao) throws SQLException {
        mDao = dao;
        mClass = mDao.getDataClass();

        mSelectArgs = new ArrayList<>();
        Field[] fields = mClass.getDeclaredFields();

        mFields = new ArrayList<>(fields.length);
        int updateColumns = 0;
        int keyCount = 0;

        // The data that should be overwritten.
        UpdateBuilder<T, ?> updateBuilder = mDao.updateBuilder();

        // The WHERE clause for the update.
        Where<T, ?> where = updateBuilder.where();
        // Only fields declared directly on the data class are scanned; inherited fields are not
        // part of the update.
        for (Field field : fields) {
            Annotation[] annotations = field.getAnnotations();
            for (Annotation annotation : annotations) {
                if (!(annotation instanceof DatabaseField)) {
                    continue;
                }

                // This is a field that needs to be persisted. If it's a unique key, let's find out.
                DatabaseField databaseAnnotation = (DatabaseField) annotation;
                if (databaseAnnotation.foreign()) {
                    TwLog.i(getClass(), "Ignoring foreign field " + field.getName() + " of class " + mClass
                            .getSimpleName());
                    // Foreign columns are neither matched nor overwritten, so a foreign reference
                    // keeps its stored value.
                    break;
                }

                // Any of these flags makes the column part of the WHERE clause instead of the SET
                // list.
                boolean isKey = databaseAnnotation.id() || databaseAnnotation.unique() || databaseAnnotation
                        .uniqueCombo() || databaseAnnotation.generatedId();

                String name = databaseAnnotation.columnName();
                if (TextUtils.isEmpty(name)) {
                    name = field.getName();
                }

                // Append an update field and where condition for the column.
                SelectArg selectArg = new SelectArg();
                mSelectArgs.add(selectArg);

                mFields.add(field);
                updateColumns++;

                // Conditions are joined pairwise with and(); a class with no key column gets no
                // WHERE clause, so the update hits every row.
                if (isKey) {
                    keyCount++;
                    if (keyCount > 1) {
                        where.and();
                    }
                    where.eq(name, selectArg);
                } else {
                    updateBuilder.updateColumnValue(name, selectArg);
                }

                // Only the first DatabaseField annotation of a field is used.
                break;
            }
        }

        // The statement is prepared once and reused; each update() only changes the bound
        // SelectArg values.
        mPreparedUpdate = updateBuilder.prepare();
        mColumnCount = updateColumns;
    }

    /**
     * Update the supplied table entry.
     *
     * @param data Pre-filled database entry.
     */
    public int update(T data) throws SQLException {
        for (int i = 0; i < mColumnCount; i++) {
            Field field = mFields.get(i);
            // The original accessibility is restored after reading, so the field flag is unchanged
            // for other code.
            boolean accessible = field.isAccessible();

            Object value;
            try {
                field.setAccessible(true);
                value = field.get(data);
                field.setAccessible(accessible);
            } catch (IllegalAccessException e) {
                throw new SQLException("Could not access field " + field.getName() + "  for item of type " + mClass
                        .getSimpleName());
            }

            // Values are written into shared SelectArgs, so one instance must not run two updates
            // at the same time.
            mSelectArgs.get(i).setValue(value);
        }

        // Returns the number of rows changed, 0 when no row matched the key values.
        return mDao.update(mPreparedUpdate);
    }
}
