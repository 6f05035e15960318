/*
 * Maps one row of the LocationMedia table: a media URL with its type, author, source, prefetch
 * level and sequence number, attached to a location within a guide and trip. Location reads these
 * rows filtered by guideId, tripId and locationId, keeps only the image type and sorts by
 * seqOrder.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.LocationMediaDao;

import java.io.Serializable;

@DatabaseTable(daoClass = LocationMediaDao.class, tableName = "LocationMedia")
public class LocationMedia implements Serializable {
    private static final long serialVersionUID = -7145564965065103623L;

    public static final String COLUMN_SEQ_ORDER = "seqOrder";
    public static final String COLUMN_MEDIA_TYPE_ID = "mediaTypeId";
    public static final String COLUMN_MEDIA_URL = "mediaUrl";

    /**
     * Location's image queries compare mediaTypeId against this value. These are static but not
     * final, so a reassignment would change every later query.
     */
    public static int MEDIA_TYPE_ID_IMAGE = 1;
    public static int MEDIA_TYPE_ID_VIDEO = 2;

    /**
     * guideId, tripId, locationId and mediaUrl together form one composite unique constraint, so
     * the same URL can be stored once for each location, guide and trip combination.
     */
    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private int locationId;

    @DatabaseField
    private int mediaTypeId;

    @DatabaseField(uniqueCombo = true)
    private String mediaUrl;

    @DatabaseField
    private String mediaAuthor;

    @DatabaseField
    private String mediaSource;

    @DatabaseField
    private int prefetchLevel;

    /**
     * The sort key that Location's media queries order by, ascending.
     */
    @DatabaseField
    private int seqOrder;

    public LocationMedia() {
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

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getMediaTypeId() {
        return mediaTypeId;
    }

    public void setMediaTypeId(int mediaTypeId) {
        this.mediaTypeId = mediaTypeId;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaAuthor() {
        return mediaAuthor;
    }

    public void setMediaAuthor(String mediaAuthor) {
        this.mediaAuthor = mediaAuthor;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public void setMediaSource(String mediaSource) {
        this.mediaSource = mediaSource;
    }

    public int getPrefetchLevel() {
        return prefetchLevel;
    }

    public void setPrefetchLevel(int prefetchLevel) {
        this.prefetchLevel = prefetchLevel;
    }

    public int getSeqOrder() {
        return seqOrder;
    }

    public void setSeqOrder(final int seqOrder) {
        this.seqOrder = seqOrder;
    }
}
