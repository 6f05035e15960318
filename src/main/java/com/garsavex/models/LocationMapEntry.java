/*
 * Maps one row of the LocationMapEntry table describing a map: its name, version, file size,
 * generation and update times, and min/max latitude and longitude bounds. The row is keyed by
 * locationId alone. Equality and hashing use only that key, and a static comparator orders entries
 * by name.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMapEntryDao;

import java.io.Serializable;
import java.util.Comparator;

@DatabaseTable(daoClass = LocationMapEntryDao.class, tableName = "LocationMapEntry")
public class LocationMapEntry implements Serializable {
    private static final long serialVersionUID = 3748908932808321506L;

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_FILE_SIZE = "fileSize";
    public static final String COLUMN_LAST_GENERATED = "lastGenerated";
    public static final String COLUMN_LAST_UPDATED = "lastUpdated";
    public static final String COLUMN_MIN_LATITUDE = "minLatitude";
    public static final String COLUMN_MIN_LONGITUDE = "minLongitude";
    public static final String COLUMN_MAX_LATITUDE = "maxLatitude";
    public static final String COLUMN_MAX_LONGITUDE = "maxLongitude";

    /**
     * Compares names case-insensitively first and falls back to case-sensitive compareTo only on a
     * tie, which gives a stable order. For example, "Berlin" and "berlin" tie at the first step,
     * then 'B' (66) sorts before 'b' (98). A null name throws a NullPointerException.
     */
    public static Comparator<LocationMapEntry> ENTRY_COMPARATOR_ALPHABETIC_ASCENDING = new Comparator<LocationMapEntry>() {

        @Override
        public int compare(final LocationMapEntry lhs, final LocationMapEntry rhs) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
            if (res == 0) {
                res = lhs.getName().compareTo(rhs.getName());
            }
            return res;
        }
    };

    /**
     * Marked as the primary key, so the table holds at most one entry per location id.
     */
    @DatabaseField(columnName = COLUMN_LOCATION_ID, id = true)
    private int mLocationId;

    @DatabaseField(columnName = COLUMN_NAME)
    private String mName;

    @DatabaseField(columnName = COLUMN_VERSION)
    private String mVersion;

    @DatabaseField(columnName = COLUMN_FILE_SIZE)
    private long mFileSize;

    @DatabaseField(columnName = COLUMN_LAST_GENERATED)
    private long mLastGenerated;

    @DatabaseField(columnName = COLUMN_LAST_UPDATED)
    private long mLastUpdated;

    /**
     * The four min/max fields form a bounding box; nothing here checks that each min is below its
     * max.
     */
    @DatabaseField(columnName = COLUMN_MAX_LONGITUDE)
    private double mMaxLongitude;

    @DatabaseField(columnName = COLUMN_MIN_LONGITUDE)
    private double mMinLongitude;

    @DatabaseField(columnName = COLUMN_MAX_LATITUDE)
    private double mMaxLatitude;

    @DatabaseField(columnName = COLUMN_MIN_LATITUDE)
    private double mMinLatitude;

    public int getLocationId() {
        return mLocationId;
    }

    public void setLocationId(final int mapId) {
        mLocationId = mapId;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        mName = name;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(final String version) {
        mVersion = version;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(final long fileSize) {
        mFileSize = fileSize;
    }

    public long getLastGenerated() {
        return mLastGenerated;
    }

    public void setLastGenerated(final long lastGenerated) {
        mLastGenerated = lastGenerated;
    }

    public long getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(final long mapLastUpdated) {
        mLastUpdated = mapLastUpdated;
    }

    public double getMaxLongitude() {
        return mMaxLongitude;
    }

    public void setMaxLongitude(final double maxLongitude) {
        mMaxLongitude = maxLongitude;
    }

    public double getMinLongitude() {
        return mMinLongitude;
    }

    public void setMinLongitude(final double minLongitude) {
        mMinLongitude = minLongitude;
    }

    public double getMaxLatitude() {
        return mMaxLatitude;
    }

    public void setMaxLatitude(final double maxLatitude) {
        mMaxLatitude = maxLatitude;
    }

    public double getMinLatitude() {
        return mMinLatitude;
    }

    public void setMinLatitude(final double minLatitude) {
        mMinLatitude = minLatitude;
    }

    /**
     * Compares only mLocationId, matching the primary key, so two entries with the same id but a
     * different name or version are equal.
     */
    @Override
    public boolean equals(final Object object) {
        boolean result = true;

        if (this != object) {
            if (object == null || getClass() != object.getClass()) {
                result = false;
            } else {
                final LocationMapEntry location = (LocationMapEntry) object;
                if (mLocationId != location.mLocationId) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which agrees with equals.
        return mLocationId;
    }
}
