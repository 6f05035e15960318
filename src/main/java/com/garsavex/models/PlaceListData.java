/*
 * Maps one string-valued datum of a PlaceList to a row of the PlaceListData table through ORMLite,
 * with the place list as a foreign key and a numeric type id. Only the type id is stored; the
 * PlaceListDataType enum is kept beside it in memory and resolved from the id on first use, so
 * rows read from the database start with just the id. The place list and type id form a unique
 * combination, and equals and hashCode use those same two values.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListDataDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;

/**
 * Model class for PlaceList data. Each data object belongs to a PlaceList. Each PlaceList may have a number of data.
 */
@DatabaseTable(tableName = "PlaceListData", daoClass = PlaceListDataDao.class)
public class PlaceListData implements Serializable {

    public static final String COLUMN_PLACE_LIST_DATA_TYPE_ID = "placeListDataTypeId";
    public static final String COLUMN_VALUE = "value";
    /**
     * Must equal the Java field name of mPlaceList below, because ORMLite's foreignFieldName
     * refers to fields, not columns.
     */
    public static final String FOREIGN_FIELD_NAME_PLACE_LIST = "mPlaceList";
    public static final String COLUMN_MODIFIED = "modified";

    /**
     * The parent place list governing this data
     */
    @DatabaseField(columnName = PlaceList.COLUMN_PLACE_LIST_ID, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
    private PlaceList mPlaceList;

    /**
     * Our data value as a String representation, regardless of its type, later converted with useful methods e.g
     * PlaceList.getDateData()
     */
    @DatabaseField(columnName = PlaceListData.COLUMN_VALUE, canBeNull = false)
    private String mValue;

    /**
     * Stored id of the PlaceListDataType; together with the place list it forms the unique
     * combination, so each list holds at most one value per type.
     */
    @DatabaseField(columnName = PlaceListData.COLUMN_PLACE_LIST_DATA_TYPE_ID, uniqueCombo = true)
    private int mPlaceListDataTypeId;

    /**
     * Not persisted: it is null after ORMLite loads a row, and getType fills it from the id.
     */
    private PlaceListDataType mPlaceListDataType;

    /**
     * Record the time this data has been modified
     */
    @DatabaseField(columnName = PlaceListData.COLUMN_MODIFIED,
                   canBeNull = false,
                   persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();

    /**
     * No-argument constructor that ORMLite needs to instantiate rows it reads.
     */
    public PlaceListData () {
    }

    public PlaceListData (PlaceList placeList, PlaceListDataType type, String value) {
        mPlaceList = placeList;
        mPlaceListDataType = type;
        // The type must be non-null here, since its id is what gets stored.
        mPlaceListDataTypeId = type.getId();
        mValue = value;
    }

    public PlaceList getPlaceList () {
        return mPlaceList;
    }

    public void setPlaceList (PlaceList placeList) {
        this.mPlaceList = placeList;
    }

    /**
     * Sets only the persisted id; unlike setTypeId, it leaves any enum already cached for getType
     * unchanged.
     */
    public void setPlaceListDataTypeId (int placeListDataTypeId) {
        this.mPlaceListDataTypeId = placeListDataTypeId;
    }

    public String getValue () {
        return mValue;
    }

    public void setValue (String value) {
        this.mValue = value;
    }

    public PlaceListDataType getType () {
        if (mPlaceListDataType == null) {
            // Ids that match no constant resolve to UNKNOWN, e.g. an id of 7 gives UNKNOWN.
            mPlaceListDataType = PlaceListDataType.valueOf(mPlaceListDataTypeId);
        }

        return mPlaceListDataType;
    }

    public void setType (PlaceListDataType placeListDataType) {
        this.mPlaceListDataType = placeListDataType;
        mPlaceListDataTypeId = mPlaceListDataType.getId();
    }

    public void setTypeId (int typeId) {
        this.mPlaceListDataTypeId = typeId;
        mPlaceListDataType = PlaceListDataType.valueOf(this.mPlaceListDataTypeId);
    }

    public int getTypeId () {
        return mPlaceListDataTypeId;
    }

    public Date getModifiedDate () {
        return mModifiedDate;
    }

    public void setModifiedDate (Date modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaceListData that = (PlaceListData) o;

        // Mirrors the uniqueCombo columns: two data for the same list and type id are equal
        // whatever their values or dates.
        return mPlaceListDataTypeId == that.mPlaceListDataTypeId && mPlaceList.equals(that.mPlaceList);
    }

    @Override
    public int hashCode () {
        int result = mPlaceList.hashCode();
        // Standard 31-multiplier mix of the two fields that equals compares, e.g. a list hash of
        // 10 and type id 2 give 312.
        result = 31 * result + mPlaceListDataTypeId;
        return result;
    }

    @Override
    public String toString () {
        return "PlaceListData{" +
               ", mPlaceList=" + mPlaceList +
               ", mValue='" + mValue + '\'' +
               ", mPlaceListDataTypeId=" + mPlaceListDataTypeId +
               ", mPlaceListDataType=" + mPlaceListDataType +
               ", mModifiedDate=" + mModifiedDate +
               '}';
    }
}
