/*
 * Persisted row of the "Guide" table, mapped through ORMLite field annotations, linking a guide id
 * to a linked user id together with a location type, flags, a key, a sale id, a fallback name and
 * several timestamps. The pair (guideId, linkedUserId) forms one combined unique constraint.
 * equals and hashCode use exactly those two fields, so objects that would collide in the table
 * also compare equal in Java collections. Every Date column is persisted through
 * DateLongSecondsType, and the getters and setters only read and write fields, with no checks.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.util.DateLongSecondsType;
import com.garsavex.database.util.LocationTypeEnumType;

import java.util.Date;

@DatabaseTable(tableName = "Guide", daoClass = CloudGuideDao.class)
public class CloudGuide {

    /**
     * The annotations below use these column names, and they are public so query code can name
     * columns without repeating the literal strings; changing a value renames the database column.
     */
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LINKED_USER_ID = "linkedUserId";
    public static final String COLUMN_LOCATION_TYPE = "locationType";
    public static final String COLUMN_LINKED_USER_EMAIL = "linkedUserEmail";
    public static final String COLUMN_IS_VALUE = "isValue";
    public static final String COLUMN_IS_DELETED = "isDeleted";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_LAST_DOWNLOADED_PHOTOS = "lastDownloadedPhotos";
    public static final String COLUMN_LAST_DOWNLOADED_STREET_INDEX = "lastDownloadedStreetIndex";
    public static final String COLUMN_LAST_DOWNLOADED_FACILITIES = "lastDownloadedFacilities";
    public static final String COLUMN_MOBILE_SALE_ID = "mobileSaleId";
    public static final String COLUMN_FALLBACK_NAME = "fallbackName";

    /**
     * uniqueCombo on this field and on mLinkedUserId makes ORMLite create one unique constraint
     * over both columns together, so the same guide id may appear once per linked user.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int mGuideId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_LINKED_USER_ID, uniqueCombo = true)
    private long mLinkedUserId;

    /**
     * Stored through LocationTypeEnumType rather than ORMLite's default enum handling, and
     * declared NOT NULL, so an instance needs a location type before it is inserted.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_LOCATION_TYPE, persisterClass = LocationTypeEnumType.class)
    private LocationType mLocationType;

    @DatabaseField(columnName = COLUMN_LINKED_USER_EMAIL)
    private String mLinkedUserEmail;

    @DatabaseField(columnName = COLUMN_IS_VALUE)
    private boolean mIsValue;

    @DatabaseField(columnName = COLUMN_IS_DELETED)
    private boolean mIsDeleted;

    @DatabaseField(columnName = COLUMN_KEY)
    private String mKey;

    /**
     * Defaults to the moment the object is constructed, so a new row gets a creation time without
     * calling setCreated; when a row is loaded, ORMLite replaces it with the stored value.
     */
    @DatabaseField(columnName = COLUMN_CREATED, persisterClass = DateLongSecondsType.class)
    private Date mCreated = new Date();

    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_PHOTOS, persisterClass = DateLongSecondsType.class)
    private Date mLastDownloadedPhotos;

    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_STREET_INDEX, persisterClass = DateLongSecondsType.class)
    private Date mLastDownloadedStreetIndex;

    /**
     * Unlike the other download timestamps, this column is NOT NULL while the field starts as
     * null, so setLastDownloadedFacilities must be called before the object is written.
     */
    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_FACILITIES, canBeNull = false, persisterClass = DateLongSecondsType.class)
    private Date mLastDownloadedFacilities;

    /**
     * Primitive long, so a guide that was never given a sale id is stored as 0 rather than as a
     * null column.
     */
    @DatabaseField(columnName = COLUMN_MOBILE_SALE_ID)
    private long mMobileSaleId;

    @DatabaseField(columnName = COLUMN_FALLBACK_NAME)
    private String mFallbackName;

    public int getGuideId() {
        return mGuideId;
    }

    public LocationType getLocationType() {
        return mLocationType;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    public boolean isValue() {
        return mIsValue;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public String getKey() {
        return mKey;
    }

    public Date getCreated() {
        return mCreated;
    }

    public Date getLastDownloadedPhotos() {
        return mLastDownloadedPhotos;
    }

    public Date getLastDownloadedStreetIndex() {
        return mLastDownloadedStreetIndex;
    }

    public Date getLastDownloadedFacilities() {
        return mLastDownloadedFacilities;
    }

    public long getMobileSaleId() {
        return mMobileSaleId;
    }

    public String getFallbackName() {
        return mFallbackName;
    }

    public void setGuideId(int guideId) {
        mGuideId = guideId;
    }

    public void setLinkedUserId(long linkedUserId) {
        mLinkedUserId = linkedUserId;
    }

    public void setLocationType(LocationType locationType) {
        mLocationType = locationType;
    }

    public void setLinkedUserEmail(String linkedUserEmail) {
        mLinkedUserEmail = linkedUserEmail;
    }

    public void setIsValue(boolean isValue) {
        mIsValue = isValue;
    }

    public void setIsDeleted(boolean isDeleted) {
        mIsDeleted = isDeleted;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setCreated(Date created) {
        mCreated = created;
    }

    public void setLastDownloadedPhotos(Date lastDownloadedPhoto) {
        mLastDownloadedPhotos = lastDownloadedPhoto;
    }

    public void setLastDownloadedStreetIndex(Date lastDownloadedStreetIndex) {
        mLastDownloadedStreetIndex = lastDownloadedStreetIndex;
    }

    public void setLastDownloadedFacilities(Date lastDownloadedFacilities) {
        mLastDownloadedFacilities = lastDownloadedFacilities;
    }

    public void setMobileSaleId(long mobileSaleId) {
        mMobileSaleId = mobileSaleId;
    }

    public void setFallbackName(String fallbackName) {
        mFallbackName = fallbackName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudGuide that = (CloudGuide) o;

        // Only the two unique-combo fields take part, so objects that differ only in email, flags,
        // key or timestamps are equal.
        if (mGuideId != that.mGuideId) return false;
        if (mLinkedUserId != that.mLinkedUserId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mGuideId;
        // Folds the 64-bit user id into 32 bits by XORing its high and low halves, as
        // Long.hashCode does; for guide id 5 and user id 7 the result is 31 * 5 + 7 = 162.
        result = 31 * result + (int) (mLinkedUserId ^ (mLinkedUserId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "CloudGuide{" +
                "mGuideId=" + mGuideId +
                ", mLinkedUserId=" + mLinkedUserId +
                ", mLocationType=" + mLocationType +
                ", mLinkedUserEmail='" + mLinkedUserEmail + '\'' +
                ", mIsValue=" + mIsValue +
                ", mIsDeleted=" + mIsDeleted +
                ", mKey='" + mKey + '\'' +
                ", mCreated=" + mCreated +
                ", mLastDownloadedPhotos=" + mLastDownloadedPhotos +
                ", mLastDownloadedStreetIndex=" + mLastDownloadedStreetIndex +
                ", mLastDownloadedFacilities=" + mLastDownloadedFacilities +
                ", mMobileSaleId=" + mMobileSaleId +
                ", mFallbackName='" + mFallbackName + '\'' +
                '}';
    }
}
