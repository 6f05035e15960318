/*
 * Maps one typed string value belonging to a PlaceListItem to a row of the PlaceListItemData table
 * through ORMLite, keyed by its own generated UUID. PlaceListItem loads these rows through its
 * eager foreign collection, which names the field given by FOREIGN_FIELD_NAME_PLACE_LIST_ITEM, and
 * finds a value by comparing getType against a PlaceListItemDataType. The type is stored as an
 * integer id, and the enum is kept in memory and resolved from that id on first use. Equality and
 * hashing depend only on the row UUID.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListItemDataDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "PlaceListItemData", daoClass = PlaceListItemDataDao.class)
public class PlaceListItemData implements Serializable {

    public static final String COLUMN_PLACE_LIST_ITEM_DATA_ID = "placeListItemDataId";
    public static final String COLUMN_PLACE_LIST_ITEM_DATA_TYPE_ID = "placeListItemDataTypeId";
    public static final String COLUMN_VALUE = "value";
    /**
     * Must equal the Java field name of mPlaceListItem, because PlaceListItem passes it to ORMLite
     * as foreignFieldName.
     */
    public static final String FOREIGN_FIELD_NAME_PLACE_LIST_ITEM = "mPlaceListItem";
    public static final String COLUMN_MODIFIED = "modified";

    /**
     * ORMLite generates a UUID on insert when this is null; allowGeneratedIdInsert lets a row
     * inserted with an id already set keep that id.
     */
    @DatabaseField(columnName = PlaceListItemData.COLUMN_PLACE_LIST_ITEM_DATA_ID,
                   canBeNull = false,
                   generatedId = true,
                   allowGeneratedIdInsert = true,
                   dataType = DataType.UUID)
    private UUID mPlaceListItemDataId;

    /**
     * Reuses the item table's id column name as this table's foreign key column, and ORMLite
     * refreshes the referenced item when a data row is loaded.
     */
    @DatabaseField(columnName = PlaceListItem.COLUMN_PLACE_LIST_ITEM_ID, foreign = true, foreignAutoRefresh = true)
    private PlaceListItem mPlaceListItem;

    @DatabaseField(columnName = PlaceListItemData.COLUMN_VALUE, canBeNull = false)
    private String mValue;

    /**
     * No uniqueCombo here, unlike PlaceListData, so one item can hold several entries of the same
     * type; PlaceListItem.getData then returns the first one its iteration meets.
     */
    @DatabaseField(columnName = PlaceListItemData.COLUMN_PLACE_LIST_ITEM_DATA_TYPE_ID)
    private int mPlaceListItemDataTypeId;

    /**
     * Not persisted: it is null after ORMLite loads a row, and getType fills it from the id.
     */
    private PlaceListItemDataType mPlaceListItemDataType;

    /**
     * Record the time this data has been modified
     */
    @DatabaseField(columnName = PlaceListItemData.COLUMN_MODIFIED,
                   canBeNull = false,
                   persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();


    /**
     * No-argument constructor that ORMLite needs to instantiate rows it reads.
     */
    public PlaceListItemData () {
    }

    public PlaceListItemData (PlaceListItem item, PlaceListItemDataType type, String value) {
        mPlaceListItem = item;
        mPlaceListItemDataType = type;
        // The type must be non-null here, since its id is what gets stored.
        mPlaceListItemDataTypeId = type.getId();
        mValue = value;
    }

    public UUID getPlaceListItemDataId () {
        return mPlaceListItemDataId;
    }

    public void setPlaceListItemDataId (UUID placeListItemDataId) {
        this.mPlaceListItemDataId = placeListItemDataId;
    }

    public PlaceListItem getPlaceListItem () {
        return mPlaceListItem;
    }

    public void setPlaceListItem (PlaceListItem placeListItem) {
        this.mPlaceListItem = placeListItem;
    }

    /**
     * Sets only the persisted id; unlike setTypeId, it leaves any enum already cached for getType
     * unchanged.
     */
    public void setPlaceListItemDataTypeId (int placeListItemDataTypeId) {
        this.mPlaceListItemDataTypeId = placeListItemDataTypeId;
    }

    public String getValue () {
        return mValue;
    }

    /**
     * PlaceListItem.setDataValue calls this on the entry of a matching type and changes only the
     * in-memory value.
     */
    public void setValue (String value) {
        this.mValue = value;
    }

    public PlaceListItemDataType getType () {
        if (mPlaceListItemDataType == null) {
            // Ids that match no constant resolve to UNKNOWN, e.g. an id of 12 gives UNKNOWN.
            mPlaceListItemDataType = PlaceListItemDataType.valueOf(mPlaceListItemDataTypeId);
        }

        return mPlaceListItemDataType;
    }

    public void setType (PlaceListItemDataType placeListItemDataType) {
        this.mPlaceListItemDataType = placeListItemDataType;
        mPlaceListItemDataTypeId = mPlaceListItemDataType.getId();
    }

    public void setTypeId (int typeId) {
        this.mPlaceListItemDataTypeId = typeId;
        // Resolves the enum immediately, so getType and getTypeId stay in step after this call.
        mPlaceListItemDataType = PlaceListItemDataType.valueOf(typeId);
    }

    public int getTypeId () {
        return mPlaceListItemDataTypeId;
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

        PlaceListItemData that = (PlaceListItemData) o;

        // Identity is the row UUID alone (object identity until one is assigned), unlike
        // PlaceListData, so two entries with the same type are distinct.
        return mPlaceListItemDataId != null && mPlaceListItemDataId.equals(that.mPlaceListItemDataId);
    }

    @Override
    public int hashCode () {
        return mPlaceListItemDataId != null ? mPlaceListItemDataId.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString () {
        return "PlaceListItemData{" +
               "mPlaceListItemDataId=" + mPlaceListItemDataId +
               ", mPlaceListItem=" + mPlaceListItem +
               ", mValue='" + mValue + '\'' +
               ", mPlaceListItemDataTypeId=" + mPlaceListItemDataTypeId +
               ", mPlaceListItemDataType=" + mPlaceListItemDataType +
               ", mModifiedDate=" + mModifiedDate +
               '}';
    }
}
