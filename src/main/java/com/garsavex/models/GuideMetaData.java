/*
 * ORMLite entity for the GuideMetaData table, loaded through GuideMetaDataDao, that holds one
 * string value per key. Its setters let callers build rows to store.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.GuideMetaDataDao;

/**
 * One key/value setting of a guide in a trip and language, e.g. its name or its preview
 * restrictions.
 */
@DatabaseTable(daoClass = GuideMetaDataDao.class, tableName = "GuideMetaData")
public class GuideMetaData {

    /**
     * guideId, tripId, language and key form one unique constraint, so a key has at most one value
     * per guide, trip and language. A second row with the same four fields breaks the constraint
     * instead of adding another value.
     */
    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private Language language;

    @DatabaseField(uniqueCombo = true)
    private String key;

    /**
     * Stored as a plain string for every key.
     */
    @DatabaseField
    private String value;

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

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
