/*
 * Defines one fact value stored in the LocationFacts table, tied to a location, a language, a fact
 * type and a guide and trip. Rows are unique per combination of those five keys. The numeric type
 * id maps to a FactType through getTypeEnum. The sequence order decides whether the fact is shown
 * to users. Equality ignores the keys and compares only the type id and value.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FactDao;

import java.io.Serializable;

@DatabaseTable(daoClass = FactDao.class, tableName = "LocationFacts")
public class Fact implements Serializable {

    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_SEQ_ORDER = "seqOrder";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_AUTHOR_ID = "authorId";
    /**
     * Sentinel for seqOrder. The seqOrder field's column takes its name from the field itself,
     * which is the same text as COLUMN_SEQ_ORDER.
     */
    public static final int NON_USER_FACING_FACT_SEQ_ORDER = -1;

    /**
     * The uniqueCombo flag here is shared by locationId, language, typeId, guideId and tripId, so
     * the table allows one row per combination of those five.
     */
    @DatabaseField(columnName = COLUMN_LOCATION_ID, uniqueCombo = true)
    private int locationId;

    /**
     * ENUM_STRING stores the enum constant's name as text, so renaming a Language constant would
     * stop older rows from loading.
     */
    @DatabaseField(columnName = COLUMN_LANGUAGE, dataType = DataType.ENUM_STRING, uniqueCombo = true)
    private Language language;

    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;

    @DatabaseField(columnName = COLUMN_TYPE_ID, uniqueCombo = true)
    private int typeId;

    // -1: not user facing
    @DatabaseField
    private int seqOrder;

    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int guideId;

    @DatabaseField(columnName = COLUMN_TRIP_ID, uniqueCombo = true)
    private int tripId;

    /**
     * A free-text type name stored beside typeId; getTypeName returns it, while getTypeEnum works
     * only from typeId.
     */
    @DatabaseField(columnName = COLUMN_TYPE)
    private String type;

    @DatabaseField(columnName = COLUMN_AUTHOR_ID)
    private int authorId;

    public Fact() {
        // ORMLite needs a no-arg constructor
    }

    private static final long serialVersionUID = -8839726094517932950L;

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTypeName() {
        return type;
    }

    /**
     * Ids with no matching constant come back as FactType.UNKNOWN.
     */
    public FactType getTypeEnum() {
        return FactType.getType(typeId);
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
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

    public int getSeqOrder() {
        return seqOrder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Fact fact = (Fact) o;

        // Only typeId and value are compared, so the same fact for two locations, languages or
        // trips counts as equal, for example in a HashSet.
        if (typeId != fact.typeId) return false;
        if (!value.equals(fact.value)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, starting from the value's hash.
        int result = value.hashCode();
        result = 31 * result + typeId;
        return result;
    }

    public void setSeqOrder(int seqOrder) {
        this.seqOrder = seqOrder;
    }

    public boolean isUserFacing() {
        // Any order other than -1, including 0 or other negatives, counts as user facing.
        return seqOrder != NON_USER_FACING_FACT_SEQ_ORDER;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }
}
