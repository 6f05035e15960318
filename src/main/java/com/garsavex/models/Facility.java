/*
 * Defines a facility row stored through ORMLite, with its position, name, description and the
 * remote id of its facility type. getFacilityType looks up the matching FacilityType row for a
 * requested language and caches it in the instance. On a cache miss it also loads that type's
 * group while the query runs. getAndroidLocation builds an Android Location from the stored
 * coordinates on first use and caches it. Equality and hashing use only the generated id and the
 * name.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.FacilityDao;
import com.garsavex.helpers.TwLog;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Rows are read and written through FacilityDao, and the column name constants below are the names
 * queries must use.
 */
@DatabaseTable(tableName = "Facility", daoClass = FacilityDao.class)
public class Facility implements Serializable {
    private static final long serialVersionUID = 1117911554579084419L;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_FACILITY_DESCRIPTION = "facilityDescription";
    public static final String COLUMN_FACILITY_TYPE_ID = "facilityTypeId";
    public static final String COLUMN_FACILITY_NAME = "facilityName";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_LATITUDE = "latitude";

    @DatabaseField(columnName = COLUMN_ID, generatedId = true)
    private int mId; // Used for ORMLite relations

    @DatabaseField(columnName = COLUMN_GUIDE_ID)
    private int mGuideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID)
    private int mTripId;

    @DatabaseField(columnName = COLUMN_LATITUDE)
    private double mLatitude;

    @DatabaseField(columnName = COLUMN_LONGITUDE)
    private double mLongitude;

    @DatabaseField(columnName = COLUMN_FACILITY_NAME)
    private String mFacilityName;

    @DatabaseField(columnName = COLUMN_FACILITY_DESCRIPTION)
    private String mFacilityDescription;

    @DatabaseField(columnName = COLUMN_FACILITY_TYPE_ID)
    private int mFacilityTypeId;

    private FacilityType mFacilityType;

    /**
     * Marked transient, so it is dropped on Java serialization; getAndroidLocation rebuilds it
     * from the coordinates when it is null.
     */
    private transient android.location.Location mAndroidLocation;

    public int getId() {
        return mId;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public int getTripId() {
        return mTripId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getFacilityName() {
        return mFacilityName;
    }

    public String getFacilityDescription() {
        return mFacilityDescription;
    }

    public int getFacilityTypeId() {
        return mFacilityTypeId;
    }

    /**
     * Pre-fills the cache so getFacilityType skips the database while the given type's language
     * matches the one requested.
     */
    public void setFacilityType(FacilityType facilityType) {
        mFacilityType = facilityType;
    }

    public FacilityType getFacilityType(Language lang) {

        // Re-queries when nothing is cached or the cached type belongs to another language;
        // switching languages therefore costs one query per switch.
        if (mFacilityType == null || mFacilityType.getLanguage() != lang) {
            try {
                // Matches on language plus the remote type id (FacilityType.mTypeId), not the
                // generated row id. If no row matches, the cache becomes null and the next call
                // queries again.
                mFacilityType = DBHelperFactory
                        .getHelper()
                        .getFacilityTypeDao()
                        .queryBuilder()
                        .where()
                        .eq(FacilityType.COLUMN_LANGUAGE, lang)
                        .and()
                        .eq(FacilityType.COLUMN_FACILITY_TYPE_ID, mFacilityTypeId)
                        .queryForFirst();
                // Load the facility type group eagerly
                if (mFacilityType != null) {
                    // The return value is ignored. The call makes FacilityType cache its group
                    // now, so later callers of getFacilityTypeGroup get it without a query.
                    mFacilityType.getFacilityTypeGroup();
                }

            } catch (SQLException e) {
                // The error is only logged; the method then returns whatever the cache holds,
                // which may be null or a type from an earlier language if the query itself failed.
                TwLog.e(getClass(), "Can't query facility type! ", e);
            }
        }

        return mFacilityType;
    }

    public android.location.Location getAndroidLocation() {
        if (mAndroidLocation == null) {
            // The provider string is a fixed tag; only latitude and longitude are copied, so the
            // cached Location has no accuracy, time or altitude.
            mAndroidLocation = new android.location.Location("garsavex");
            mAndroidLocation.setLatitude(mLatitude);
            mAndroidLocation.setLongitude(mLongitude);
        }
        return mAndroidLocation;
    }

    @Override
    public String toString() {
        return "Facility{" +
                "mId=" + mId +
                ", mGuideId=" + mGuideId +
                ", mFacilityTypeId=" + mFacilityTypeId +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mFacilityName='" + mFacilityName + '\'' +
                ", mFacilityDescription='" + mFacilityDescription + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Facility)) return false;

        Facility facility = (Facility) o;

        // Two facilities are equal when both the generated id and the name match, even if type,
        // trip or coordinates differ.
        if (mId != facility.mId) return false;
        if (mFacilityName != null ? !mFacilityName.equals(facility.mFacilityName) : facility.mFacilityName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields as equals, so equal facilities hash alike.
        int result = mId;
        result = 31 * result + (mFacilityName != null ? mFacilityName.hashCode() : 0);
        return result;
    }

    public boolean hasValidCoordinates() {
        // A zero in either coordinate counts as missing. For example, latitude 0 with longitude 10
        // gives false, so a point exactly on the equator or prime meridian is treated as invalid.
        return mLatitude != 0 && mLongitude != 0;
    }
}
