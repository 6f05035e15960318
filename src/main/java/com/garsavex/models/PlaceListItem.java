package com.garsavex.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * Item of a place list that can be displayed on a map.
 */
@DatabaseTable(tableName = "PlaceListItem", daoClass = PlaceListItemDao.class)
public class PlaceListItem implements Serializable {

    private static final long serialVersionUID = -370241939891448324L;

    public static final String COLUMN_PLACE_LIST_ITEM_ID = "placeListItemId";

    /**
     * Must equal the Java field name mItemsData for the ORM to bind the collection.
     */
    public static final String FOREIGN_COLLECTION_FIELD_NAME_PLACE_LIST_ITEM_DATA = "mItemsData";

    public static final String COLUMN_TYPE_ID = "typeId";

    public static final String COLUMN_IS_DELETED = "isDeleted";

    public static final String COLUMN_MODIFIED = "modified";

    /**
     * Defined like the list id, so an explicitly set UUID is inserted as given instead of being
     * generated.
     */
    @DatabaseField(columnName = PlaceListItem.COLUMN_PLACE_LIST_ITEM_ID,
                   canBeNull = false,
                   generatedId = true,
                   allowGeneratedIdInsert = true,
                   dataType = DataType.UUID)
    private UUID mPlaceListItemId;

    @DatabaseField(columnName = PlaceListItem.COLUMN_IS_DELETED, canBeNull = false, defaultValue = "0")
    private boolean mDeleted;

    /**
     * Type id as stored in the database
     */
    @DatabaseField(columnName = PlaceListItem.COLUMN_TYPE_ID, canBeNull = false)
    private int mTypeId;

    /**
     * The type of this item e.g Location, Separator, Pin
     */
    private PlaceListItemType mType;

    /**
     * Foreign collection of data related to this item
     */
    @ForeignCollectionField(eager = true, foreignFieldName = PlaceListItemData.FOREIGN_FIELD_NAME_PLACE_LIST_ITEM)
    private ForeignCollection<PlaceListItemData> mItemsData;

    /**
     * Record the time this item has been modified
     */
    @DatabaseField(columnName = PlaceListItem.COLUMN_MODIFIED,
                   canBeNull = false,
                   persisterClass = DateLongSecondsType.class)
    private Date mModifiedDate = new Date();

    /**
     * Transient and derived lazily from the coordinates, so it is rebuilt after deserialization.
     */
    private transient android.location.Location mAndroidLocation;


    public UUID getPlaceListItemId () {
        return mPlaceListItemId;
    }

    public void setPlaceListItemId (UUID placeListItemId) {
        this.mPlaceListItemId = placeListItemId;
    }


    public PlaceListItemType getType () {
        if (mType == null) {
            mType = PlaceListItemType.valueOf(mTypeId);
        }

        return mType;
    }

    public void setType (PlaceListItemType type) {
        mType = type;
        mTypeId = mType.getId();
    }

    /**
     * Unknown ids give UNKNOWN while the raw id is kept and saved.
     */
    public void setTypeId (int typeId) {
        this.mTypeId = typeId;
        mType = PlaceListItemType.valueOf(this.mTypeId);
    }

    public int getTypeId () {
        return mTypeId;
    }


    public Date getModifiedDate () {
        return mModifiedDate;
    }

    public void setModifiedDate (Date modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }


    public ForeignCollection<PlaceListItemData> getItemsData () {
        return mItemsData;
    }


    public boolean isDeleted () {
        return mDeleted;
    }

    public void setDeleted (boolean deleted) {
        this.mDeleted = deleted;
    }


    /**
     * Returns the value of the data with the given type as an Integer, or null if no such value exists. If parsing of
     * the string fails, null will also be returned.
     *
     * @param type what data to extract
     *
     * @return the value of the item with the given type, or null if it doesn't exists in mItemsData
     */
    public Integer getIntData (PlaceListItemDataType type) {
        Integer result = null;
        String stringData = getStringData(type);
        if (stringData != null) {
            try {
                result = Integer.valueOf(stringData);
            } catch (NumberFormatException e) {
                // NOP
            }
        }
        return result;
    }

    /**
     * Returns the value of the data with the given type as a Boolean, or null if no such value exists. "1" and "0"
     * are treated as true and false, other values are parsed with {@link Boolean#valueOf(String)}.
     *
     * @param type what data to extract
     *
     * @return the value of the data with the given type as a Boolean, or null if no such value exists
     */
    public Boolean getBoolData (PlaceListItemDataType type) {
        String stringData = getStringData(type);
        Boolean result;
        if (stringData == null) {
            result = null;
        } else if (stringData.equalsIgnoreCase("1")) {
            result = true;
        } else if (stringData.equalsIgnoreCase("0")) {
            result = false;
        } else {
            result = Boolean.valueOf(stringData);
        }
        return result;
    }

    /**
     * Returns the value of the data with the given type as a double, or null if no such value exists. If parsing of the
     * string fails, a NumberFormatException is thrown.
     *
     * @param type what data to extract
     *
     * @return the value of the item with the given type, or null if it doesn't exists in mItemsData
     */
    public Double getDoubleData (PlaceListItemDataType type) {
        String stringData = getStringData(type);
        return stringData == null ? null : Double.valueOf(stringData);
    }

    /**
     * Returns the string value of the data with the given type, or null if no such value exists.
     *
     * @param type what data to extract
     *
     * @return the value of the item with the given type, or null if it doesn't exists in mItemsData
     */
    public String getStringData (PlaceListItemDataType type) {
        PlaceListItemData placeListItemData = getData(type);
        return placeListItemData == null ? null : placeListItemData.getValue();
    }

    /**
     * Returns the PlaceListItemData instance with the given type, or null if no such instance exists.
     *
     * @param type the type to search for
     *
     * @return the PlaceListItemData instance with the given type, or null if no such instance exists
     */
    public PlaceListItemData getData (PlaceListItemDataType type) {
        PlaceListItemData foundPlaceListItemData = null;
        if (mItemsData != null) {
            for (PlaceListItemData placeListItemData : mItemsData) {
                if (placeListItemData.getType() == type) {
                    foundPlaceListItemData = placeListItemData;
                    break;
                }
            }
        }
        return foundPlaceListItemData;
    }

    public void setDataValue (String value, PlaceListItemDataType placeListItemDataType) throws IllegalArgumentException {
        boolean found = false;
        // Throws NullPointerException when mItemsData is null; it never creates a missing entry.
        for (PlaceListItemData placeListItemData : mItemsData) {
            if (placeListItemData.getType() == placeListItemDataType) {
                placeListItemData.setValue(value);
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("No data of type " + placeListItemDataType + " found, no change will be made!");
        }
    }

    public boolean isSeparator () {
        return getType() == PlaceListItemType.SEPARATOR;
    }

    public boolean isCustomPin () {
        return getType() == PlaceListItemType.PIN;
    }

    public boolean isLocation () {
        return getType() == PlaceListItemType.GARSAVEX_LOCATION;
    }

    /**
     * Checks if an item has a valid latitude/longitude (i.e. both set and neither of them 0).
     */
    public boolean hasValidCoordinates () {
        Double latitude = getDoubleData(PlaceListItemDataType.LATITUDE);
        Double longitude = getDoubleData(PlaceListItemDataType.LONGITUDE);
        // Zero in either axis counts as unset, so a real point on the equator or prime meridian is
        // rejected. Malformed values throw from getDoubleData.
        return (latitude != null && longitude != null) && (latitude != 0 && longitude != 0);
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        // This uses instanceof, unlike the sibling models, so subclasses can compare equal by id.
        if (!(o instanceof PlaceListItem)) return false;

        PlaceListItem that = (PlaceListItem) o;

        return mPlaceListItemId.equals(that.mPlaceListItemId);
    }

    /**
     * Converts this item's coordinates to an Android location.
     */
    public android.location.Location getAndroidLocation () {
        // Lazy conversion of the location
        if (mAndroidLocation == null) {
            mAndroidLocation = new android.location.Location("garsavex");
            // Unboxing throws NullPointerException when a coordinate is missing; call
            // hasValidCoordinates first. The result is cached and does not follow later coordinate
            // changes.
            mAndroidLocation.setLatitude(this.getDoubleData(PlaceListItemDataType.LATITUDE));
            mAndroidLocation.setLongitude(this.getDoubleData(PlaceListItemDataType.LONGITUDE));
        }

        return mAndroidLocation;
    }

    @Override
    public int hashCode () {
        return mPlaceListItemId.hashCode();
    }

    @Override
    public String toString () {
        return "PlaceListItem{" +
               "mPlaceListItemId=" + mPlaceListItemId +
               ", mTypeId=" + mTypeId +
               ", mType=" + mType +
               ", mModifiedDate=" + mModifiedDate +
               ", mDeleted=" + mDeleted +
               ", name=" + this.getStringData(PlaceListItemDataType.NAME) +
               '}';
    }
}
