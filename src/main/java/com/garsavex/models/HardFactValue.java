/*
 * Holds a named fact value read by ORMLite and exposed through SSCFilterable. The fact type id
 * serves as the filter id, and the stored name and value are returned whatever Context is passed.
 * Two values are equal when their fact type id and value text match.
 */
package com.garsavex.models;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.HardFactValueDao;

import java.io.Serializable;

@DatabaseTable(daoClass = HardFactValueDao.class)
public class HardFactValue implements Serializable, SSCFilterable {

    private static final long serialVersionUID = 8163203587514079640L;

    public static final String COLUMN_ID = "id";

    @DatabaseField
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String value;

    @Override
    public int getId() {
        return getFactTypeId();
    }

    @Override
    public String getName(Context context) {
        return name;
    }

    @Override
    public String getValue(Context context) {
        return value;
    }

    public int getFactTypeId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFactTypeId(int id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof HardFactValue) {
            HardFactValue that = (HardFactValue)o;
            // The name is not compared, so two facts with the same type id and value but different
            // labels are equal; hashCode uses the same two fields.
            return (this.id == that.id) && this.value.equals(that.value);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hc = id;
        hc = 31 * hc + value.hashCode();

        return hc;
    }
}
