/*
 * Records the purchase state of one guide, trip and language together with the timestamps of its
 * guide, photo, map and node-index data, stored by ORMLite in the GuidePurchaseStates table. The
 * three key columns form a unique combination, so each triple has at most one row. The state
 * decides both whether the guide counts as free and which product type it maps to.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(daoClass = GuidePurchaseStateDao.class, tableName = "GuidePurchaseStates")
public class GuidePurchaseState implements Serializable {

    private static final long serialVersionUID = 8319592781409207619L;

    public static final String COLUMN_GUIDE_ID = "guideId";

    public static final String COLUMN_TRIP_ID = "tripId";

    public static final String COLUMN_LANGUAGE = "language";

    public static final String COLUMN_PURCHASE_STATE = "state";

    public static final String COLUMN_TIMESTAMP_GUIDE = "timestampGuide";

    public static final String COLUMN_TIMESTAMP_MAP = "timestampMap";

    public static final String COLUMN_TIMESTAMP_PHOTOS = "timestampPhotos";

    public static final String COLUMN_TIMESTAMP_NODE_INDEX = "timestampNodeIndex";

    @SuppressWarnings("unused")
    public static enum PurchaseState {
        PREVIEW, PREMIUM, BASIC_FREE, BASIC_PAID;
        @Override
        public String toString() {
            // Prints the ordinal rather than the name, so PREMIUM shows as "1", and the record's
            // own toString therefore shows a number for the state.
            return Integer.toString(this.ordinal());
        }
    }

    /**
     * guideId, tripId and language together form the unique key of a row.
     */
    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID, uniqueCombo = true)
    private int tripId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language language;

    @DatabaseField(columnName = COLUMN_PURCHASE_STATE, dataType = DataType.ENUM_INTEGER)
    private PurchaseState state;

    /**
     * All four dates in this class are written through DateLongSecondsType rather than ORMLite's
     * default date handling.
     */
    @DatabaseField(columnName = COLUMN_TIMESTAMP_GUIDE, persisterClass = DateLongSecondsType.class)
    private Date timestampGuide;

    @DatabaseField(columnName = COLUMN_TIMESTAMP_PHOTOS, persisterClass = DateLongSecondsType.class)
    private Date TimestampPhotos;

    @DatabaseField(columnName = COLUMN_TIMESTAMP_MAP, persisterClass = DateLongSecondsType.class)
    private Date TimestampMap;

    @DatabaseField(columnName = COLUMN_TIMESTAMP_NODE_INDEX, persisterClass = DateLongSecondsType.class)
    private Date timestampNodeIndex;

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getGuideId() {
        return guideId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public int getTripId() {
        return tripId;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Language getLanguage() {
        return language;
    }

    public void setState(PurchaseState state) {
        this.state = state;
    }

    public PurchaseState getState() {
        return state;
    }

    public Date getTimestampGuide() {
        return timestampGuide;
    }

    public Date getTimestampMap() {
        return TimestampMap;
    }

    public Date getTimestampPhotos() {
        return TimestampPhotos;
    }

    /**
     * Returns the latest date that the node index for this guide has been
     * updated locally.
     * 
     * @return Latest date that the node index for this guide has been updated
     *         locally.
     */
    public Date getTimestampNodeIndex() {
        return timestampNodeIndex;
    }

    public void setTimestampGuide(Date timestampGuide) {
        this.timestampGuide = timestampGuide;
    }

    public void setTimestampMap(Date timestampMap) {
        this.TimestampMap = timestampMap;
    }

    public void setTimestampPhotos(Date timestampPhotos) {
        this.TimestampPhotos = timestampPhotos;
    }

    /**
     * Sets the latest date that the node index for this guide has been updated
     * locally.
     * 
     * @param timestampNodeIndex
     *            Latest date that the node index for this guide has been
     *            updated locally.
     */
    public void setTimestampNodeIndex(Date timestampNodeIndex) {
        this.timestampNodeIndex = timestampNodeIndex;
    }

    public boolean isFree() {
        return isFree(state);
    }

    /**
     * Only PREVIEW and BASIC_FREE count as free; PREMIUM, BASIC_PAID and null all give false.
     */
    public static boolean isFree(PurchaseState purchaseState) {
        return (purchaseState == PurchaseState.BASIC_FREE)
            || (purchaseState == PurchaseState.PREVIEW);
    }

    public GuideProductType getProductType() {
        final GuideProductType result;
        // Both basic states map to BASIC, while PREVIEW and PREMIUM both map to PREMIUM, so a
        // preview reports the premium product type. The default branch throws for any constant
        // without a case here.
        switch (state) {
        case BASIC_FREE:
        case BASIC_PAID:
            result = GuideProductType.BASIC;
            break;

        case PREVIEW:
        case PREMIUM:
            result = GuideProductType.PREMIUM;
            break;

        default:
            throw new IllegalStateException("Unknown purchase state: " + state);
        }

        return result;
    }

    @Override
    public String toString() {
        return "Guide ID = " + guideId
            + ", Trip ID = " + tripId
            + ", Language = " + language
            + ", State = " + state
            + ", Timestamp guide = " + timestampGuide
            + ", Timestamp photos = " + TimestampPhotos
            + ", Timestamp map = " + TimestampMap
            + ", Timestamp street index = " + timestampNodeIndex;
    }

}
