/*
 * Defines a facility type group row in the FacilityGroup table, identified for lookups by a group
 * id together with a language. FacilityType fetches its group by querying on those two columns,
 * which is why both column constants are public. Equality covers every stored field except the
 * sequence order.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * No daoClass is given, so ORMLite uses its default DAO for this table.
 */
@DatabaseTable(tableName = "FacilityGroup")
public class FacilityTypeGroup implements Serializable {
    private static final long serialVersionUID = -5289462271219076017L;

    public static final String COLUMN_ID ="id";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_FACILITY_GROUP_ID = "facilityGroupId";
    public static final String COLUMN_FACILITY_GROUP_NAME = "facilityGroupName";

    /**
     * Private, unlike the other column names, so code outside this class cannot refer to this
     * column through the constant.
     */
    private static final String COLUMN_SEQ_ORDER = "seqOrder";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int mId;

    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language mLanguage;

    /**
     * Shared across languages: each translation of a group has its own mId but the same value
     * here.
     */
    @DatabaseField(columnName = COLUMN_FACILITY_GROUP_ID)
    private int mFacilityGroupId;

    @DatabaseField(columnName = COLUMN_FACILITY_GROUP_NAME)
    private String mName;

    @DatabaseField(columnName = COLUMN_SEQ_ORDER)
    private int mSeqOrder;

    public Language getLanguage() {
        return mLanguage;
    }

    public int getFacilityGroupId() {
        return mFacilityGroupId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return "FacilityTypeGroup{" +
                "mId=" + mId +
                ", mLanguage=" + mLanguage +
                ", mFacilityGroupId=" + mFacilityGroupId +
                ", mName='" + mName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FacilityTypeGroup)) return false;

        FacilityTypeGroup that = (FacilityTypeGroup) o;

        // Compares the row id, language, group id and name; mSeqOrder has no bearing on equality.
        if (mId != that.mId) return false;
        if (mFacilityGroupId != that.mFacilityGroupId) return false;
        if (mLanguage != that.mLanguage) return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals, in the order id, language, group id, name.
        int result = mId;
        result = 31 * result + (mLanguage != null ? mLanguage.hashCode() : 0);
        result = 31 * result + mFacilityGroupId;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        return result;
    }
}
