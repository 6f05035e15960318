/*
 * ORMLite-mapped category with an integer primary key, a name and a value, exposed through
 * SSCFilterable; the getters ignore their Context argument and return the stored strings.
 */
package com.garsavex.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.DistinctChildCategoryDao;

import java.io.Serializable;

@DatabaseTable(daoClass = DistinctChildCategoryDao.class)
public class DistinctChildCategory implements Serializable, SSCFilterable {

    private static final long serialVersionUID = -911647394227541940L;

    @DatabaseField
    private String name;

    /**
     * id = true makes this the table's primary key, so ORMLite can update or delete rows by it.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String value;

    @Override
    public String getName(final Context context) {
        return name;
    }

    @Override
    public String getValue(final Context context) {
        return value;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Using instanceof rather than a class comparison lets subclass instances compare equal to
        // this type.
        if (!(o instanceof DistinctChildCategory)) {
            return false;
        }

        final DistinctChildCategory category = (DistinctChildCategory) o;

        if (id != category.id) {
            return false;
        }
        // Equality needs both id and value to match; value is dereferenced directly, so equals and
        // hashCode throw NullPointerException while value is null.
        if (!value.equals(category.value)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + value.hashCode();
        return result;
    }
}
