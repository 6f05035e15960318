/*
 * Defines a facility type row stored through ORMLite, keyed by a remote type id plus a language,
 * so one remote type has one row per language. It points to its group through a group id and
 * language rather than a foreign key. getFacilityTypeGroup resolves that pair with a query on
 * first use and caches the result in the instance. Setters let callers build rows, and equality
 * uses the row id, remote id and language.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.FacilityTypeDao;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Accessed through FacilityTypeDao; Facility queries this table by COLUMN_LANGUAGE and
 * COLUMN_FACILITY_TYPE_ID.
 */
@DatabaseTable(tableName = "FacilityType", daoClass = FacilityTypeDao.class)
public class FacilityType implements Serializable {
    private static final long serialVersionUID = 366036224788934195L;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_FACILITY_TYPE_ID = "facilityTypeId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_FACILITY_GROUP_ID = "facilityGroupId";
    public static final String COLUMN_FACILITY_TYPE_NAME = "facilityTypeName";
    public static final String COLUMN_SEQ_ORDER = "seqOrder";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int mId; // Used for Database relations

    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_ID)
    private int mTypeId; // This is remote ID of Facility Type, not to be confused with mId

    /**
     * Facility compares this field with != against the requested language, so a type is reused
     * only for that exact Language value.
     */
    @DatabaseField(columnName = COLUMN_LANGUAGE)
    private Language mLanguage;

    @DatabaseField(columnName = COLUMN_FACILITY_GROUP_ID)
    private int mFacilityGroupId;

    /**
     * Not a database column; it is filled either by getFacilityTypeGroup or by
     * setFacilityTypeGroup.
     */
    private FacilityTypeGroup mFacilityTypeGroup;

    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_NAME)
    private String mName;

    @DatabaseField(columnName = COLUMN_SEQ_ORDER)
    private int mSeqOrder;

    public Language getLanguage() {
        return mLanguage;
    }

    public FacilityTypeGroup getFacilityTypeGroup() throws SQLException {

        // Only a non-null result is kept, so a missing group is looked up again on every call.
        // Query errors propagate as SQLException; Facility catches them and logs them.
        if (mFacilityTypeGroup == null) {
            mFacilityTypeGroup = DBHelperFactory.getHelper().getFacilityTypeGroupDao()
                    .queryBuilder().where().eq(FacilityTypeGroup.COLUMN_LANGUAGE, mLanguage).and().eq(FacilityTypeGroup.COLUMN_FACILITY_GROUP_ID, mFacilityGroupId).queryForFirst();
        }

        return mFacilityTypeGroup;
    }

    public String getName() {
        return mName;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setSeqOrder(int seqOrder) {
        mSeqOrder = seqOrder;
    }

    public void setTypeId(int typeId) {
        mTypeId = typeId;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    public void setFacilityGroupId(int facilityGroupId) {
        mFacilityGroupId = facilityGroupId;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Supplying the group here avoids the lazy query, as long as the group's language and id agree
     * with this type.
     */
    public void setFacilityTypeGroup(FacilityTypeGroup facilityTypeGroup) {
        mFacilityTypeGroup = facilityTypeGroup;
    }

    public int getTypeId() {
        return mTypeId;
    }

    @Override
    public String toString() {
        return "FacilityType{" +
                "mId=" + mId +
                ", mTypeId=" + mTypeId +
                ", mLanguage=" + mLanguage +
                ", mFacilityGroupId=" + mFacilityGroupId +
                ", mName='" + mName + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FacilityType)) return false;

        FacilityType that = (FacilityType) o;

        // Name, group id and sequence order are left out, so two rows with the same ids and
        // language are equal even if their text differs.
        if (mId != that.mId) return false;
        if (mTypeId != that.mTypeId) return false;
        if (mLanguage != that.mLanguage) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals: mId, then mTypeId, then language, each step
        // multiplied by 31.
        int result = mId;
        result = 31 * result + mTypeId;
        result = 31 * result + (mLanguage != null ? mLanguage.hashCode() : 0);
        return result;
    }
}
