/*
 * Maps one row of the Location table and pulls the rows that belong to it (texts, facts, chapters,
 * reviews and image media) from the database helper's DAOs. Each related query starts with its own
 * filters and then goes through addForeignRelationsToQuery, which narrows it to rows with this
 * object's locationId, guideId and tripId. A location is therefore identified by that triple, not
 * by locationId alone. Facts and the Android location object are built on first request and then
 * kept on the instance.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.LocationDao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = LocationDao.class, tableName = "Location")
public class Location implements Serializable {
    private static final long serialVersionUID = 8535719477789251527L;

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_CATEGORY_SUB_ID = "categorySubId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_HAS_IMAGE = "hasImage";
    public static final String COLUMN_ADDED_TO_TRIP_COUNT = "added_to_trip_count";
    public static final String COLUMN_VOTES = "votes";

    /**
     * Every field marked uniqueCombo (locationId, tripId, guideId and parentId) forms one
     * composite unique constraint, so only the full four-value combination must be unique.
     */
    @DatabaseField(uniqueCombo = true)
    private int locationId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int parentId;

    @DatabaseField
    private int categoryId;

    @DatabaseField
    private int votes;

    /**
     * The column name differs from the field name, so raw queries must use the constant's value
     * rather than the field name.
     */
    @DatabaseField(columnName = COLUMN_ADDED_TO_TRIP_COUNT)
    private int addedToTripCount;

    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean hasImage;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private int elevation;

    @DatabaseField
    private String mediaSourceType;

    public static final String MEDIA_SOURCE_TYPE_IMAGE = "image";

    @DatabaseField
    private String mediaSourceAuthor;

    @DatabaseField
    private int ltpLevel;

    @DatabaseField
    private int categorySubId;

    @DatabaseField
    private int isPreviewRestrictable;

    /**
     * Not persisted and, being transient, not serialized; after deserialization it is null and
     * getAndroidLocation builds it again from the coordinates.
     */
    private transient android.location.Location mAndroidLocation;

    /**
     * Filled by the first getFacts call; while it is null every call queries the database.
     */
    private List<Fact> mFacts;

    public Location() {
    }

    /**
     * A null argument leaves every field at its default (0, false or null). Only persisted fields
     * are copied, so the copy builds its own fact list and Android location when first asked.
     */
    public Location(Location otherLocaiton) {
        if (otherLocaiton == null) {
            return;
        }

        locationId = otherLocaiton.getLocationId();
        tripId = otherLocaiton.getTripId();
        guideId = otherLocaiton.getGuideId();
        parentId = otherLocaiton.getParentId();
        categoryId = otherLocaiton.getCategoryId();
        votes = otherLocaiton.getVotes();
        addedToTripCount = otherLocaiton.getAddedToTripCount();
        hasImage = otherLocaiton.getHasImage();
        latitude = otherLocaiton.getLatitude();
        longitude = otherLocaiton.getLongitude();
        elevation = otherLocaiton.getElevation();
        mediaSourceType = otherLocaiton.getMediaSourceType();
        mediaSourceAuthor = otherLocaiton.getMediaSourceAuthor();
        ltpLevel = otherLocaiton.getLtpLevel();
        categorySubId = otherLocaiton.getCategorySubId();
        isPreviewRestrictable = otherLocaiton.getIsPreviewRestrictable();
    }

    /**
     * The trailing and() after the language filter is needed because addForeignRelationsToQuery
     * starts with a bare eq. queryForFirst returns null when no Texts row matches.
     */
    public Texts getTexts(Language language) throws SQLException {
        Where<Texts, Void> query = DBHelperFactory.getHelper().getTextsDao().queryBuilder().where()
                .eq("language", language).and();
        addForeignRelationsToQuery(query);
        return query.queryForFirst();
    }

    /**
     * Facts come back in ascending seqOrder and are then held in mFacts.
     */
    public List<Fact> getFacts(Language language) throws SQLException {
        if (null == mFacts) {
            Where<Fact, Void> query = DBHelperFactory.getHelper().getFactDao().queryBuilder()
                    .orderBy("seqOrder", true)
                    .where()
                    .eq("language", language).and();
            addForeignRelationsToQuery(query);
            mFacts = query.query();
        }
        return mFacts;
    }

    /**
     * The Where returned by chaptersForLanguageQuery ends after the tripId filter, so another
     * and() is needed before the typeId filter is appended.
     */
    public Chapter getChapter(Language language, int chapterType) throws SQLException {
        return chaptersForLanguageQuery(language).and().eq("typeId", chapterType).queryForFirst();
    }

    /**
     * Appends locationId, guideId and tripId equalities joined by and(), with no trailing and().
     * Callers must pass a Where that is fresh or ends in and(), and must call and() themselves
     * before adding more clauses, as getLocationImagesGrouped and getLocationImagesQuery do.
     */
    private void addForeignRelationsToQuery(Where<?, ?> query) throws SQLException {
        query.eq("locationId", getLocationId()).and()
                .eq("guideId", getGuideId()).and()
                .eq("tripId", getTripId());
    }

    private Where<Chapter, Void> chaptersForLanguageQuery(Language language) throws SQLException {
        Where<Chapter, Void> query = DBHelperFactory.getHelper().getChapterDao().queryBuilder().where()
                .eq("language", language).and();
        addForeignRelationsToQuery(query);
        return query;
    }

    /**
     * Reviews have no language filter and are sorted by creationTime descending, so the newest
     * come first.
     */
    public List<Review> getReviews() throws SQLException {
        Where<Review, Void> query = DBHelperFactory.getHelper().getReviewDao().queryBuilder()
                .orderBy("creationTime", false)
                .where();
        addForeignRelationsToQuery(query);
        return query.query();
    }

    public FlatLocationHierarchy getFlatHierarchy(Language language) throws SQLException {
        return DBHelperFactory.getHelper().getFlatLocationHierarchyDao().getLocationHierarchyForLanguage(this,
                language);
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public int getAddedToTripCount() {
        return addedToTripCount;
    }

    public void setAddedToTripCount(int addedToTripCount) {
        this.addedToTripCount = addedToTripCount;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public boolean getHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    /**
     * True if either coordinate is non-zero. For example, latitude 0 with longitude 10 gives true
     * here, while hasValidCoordinates returns false for the same values.
     */
    public boolean hasPosition() {
        return longitude != 0 || latitude != 0;
    }

    public String getMediaSourceType() {
        return mediaSourceType;
    }

    public void setMediaSourceType(String mediaSourceType) {
        this.mediaSourceType = mediaSourceType;
    }

    public String getMediaSourceAuthor() {
        return mediaSourceAuthor;
    }

    public void setMediaSourceAuthor(String mediaSourceAuthor) {
        this.mediaSourceAuthor = mediaSourceAuthor;
    }

    public int getLtpLevel() {
        return ltpLevel;
    }

    public boolean isPremiumPartner() {
        return ltpLevel > 0;
    }

    /**
     * Any categorySubId of 10 or below counts, including 0 for a location whose sub-category was
     * never set.
     */
    public boolean isDestination() {
        return categorySubId <= 10;
    }

    public void setLtpLevel(int ltpLevel) {
        this.ltpLevel = ltpLevel;
    }

    public int getCategorySubId() {
        return categorySubId;
    }

    public void setCategorySubId(int categorySubId) {
        this.categorySubId = categorySubId;
    }

    /**
     * Two locations are equal when locationId and guideId match, even if their tripId or parentId
     * differ. This is a looser test than the database's unique combination.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = true;

        if (this != object) {
            if (object == null || getClass() != object.getClass()) {
                result = false;
            } else {
                Location location = (Location) object;
                if (locationId != location.locationId) {
                    result = false;
                } else if (guideId != location.guideId) {
                    result = false;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. For example, locationId 5 and guideId 2 give 31 * 5
        // + 2 = 157.
        int result = locationId;
        result = 31 * result + guideId;
        return result;
    }

    @Override
    public String toString() {
        return "Location{" + "locationId=" + locationId + ", guideId=" + guideId + ", tripId=" + tripId
                + ", parentId=" + parentId + ", categoryId=" + categoryId + ", categorySubId=" + categorySubId
                + ", isPreviewRestrictable=" + isPreviewRestrictable
                + ", latitude=" + latitude + ", longitude=" + longitude + '}';
    }

    public List<LocationMedia> getLocationImages() throws SQLException {
        return getLocationImagesQuery().query();
    }

    public long getLocationImagesCount() throws SQLException {
        return getLocationImagesQuery().countOf();
    }

    /**
     * Grouping by mediaUrl returns one row per distinct URL, limited to image-type media and
     * ordered by seqOrder.
     */
    public List<LocationMedia> getLocationImagesGrouped() throws SQLException {
        Where<LocationMedia, Void> query = DBHelperFactory.getHelper().getLocationMediaDao().queryBuilder()
                .orderBy("seqOrder", true)
                .groupBy("mediaUrl").where();
        addForeignRelationsToQuery(query);
        return query.and()
                .eq("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE)
                .query();
    }

    /**
     * Shared by getLocationImages and getLocationImagesCount, so the list and the count use the
     * same filter.
     */
    private Where<LocationMedia, Void> getLocationImagesQuery() throws SQLException {
        Where<LocationMedia, Void> query = DBHelperFactory.getHelper().getLocationMediaDao().queryBuilder()
                .orderBy("seqOrder", true)
                .where();
        addForeignRelationsToQuery(query);
        query.and()
                .eq("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE);
        return query;
    }

    public LocationType getLocationType() {
        return LocationType.getType(categorySubId);
    }

    public boolean isCity() {
        return getLocationType() == LocationType.CITY;
    }

    public boolean isCountry() {
        return getLocationType() == LocationType.COUNTRY;
    }

    /**
     * True for every type that is neither CITY nor COUNTRY, so any other value from
     * LocationType.getType also counts as a region.
     */
    public boolean isRegion() {
        return !isCity() && !isCountry();
    }

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    /**
     * Only the stored value 1 yields true; 0, 2 or any other value yields false.
     */
    public boolean isPreviewRestrictable() {
        return 1 == isPreviewRestrictable;
    }

    public int getIsPreviewRestrictable() {
        return isPreviewRestrictable;
    }

    public void setIsPreviewRestrictable(int isPreviewRestrictable) {
        this.isPreviewRestrictable = isPreviewRestrictable;
    }

    /**
     * The object is built once from the latitude and longitude held at the first call, and the
     * same instance is returned afterwards.
     */
    public android.location.Location getAndroidLocation() {
        if (null == mAndroidLocation) {
            mAndroidLocation = new android.location.Location("garsavex");
            mAndroidLocation.setLatitude(latitude);
            mAndroidLocation.setLongitude(longitude);
        }
        return mAndroidLocation;
    }

    /**
     * Requires both coordinates to be non-zero. For example, latitude 48.2 with longitude 0.0
     * gives false.
     */
    public boolean hasValidCoordinates() {
        boolean hasCoordinates = true;

        if (latitude == 0.0 || longitude == 0.0) {
            hasCoordinates = false;
        }

        return hasCoordinates;
    }
}
