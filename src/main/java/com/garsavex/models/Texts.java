/*
 * ORMLite entity for the LocationLanguage table, loaded through TextsDao, that holds the names and
 * text of one location in one language. Some fields have only setters and some have only getters.
 * Teaser, description and authorId get values only when ORMLite loads a row, so a Texts built in
 * code keeps null and 0 for them.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.TextsDao;

import java.io.Serializable;

/**
 * The language dependent texts of a location.
 */
@DatabaseTable(daoClass = TextsDao.class, tableName = "LocationLanguage")
public class Texts implements Serializable {
    /**
     * Kept fixed so that serialized instances stay readable after the class is recompiled, as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = 2952381260465837143L;

    /**
     * locationId, guideId, tripId and language form one unique constraint, so there is one set of
     * texts per location, guide, trip and language.
     */
    @DatabaseField(uniqueCombo = true)
    private int locationId;

    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private Language language;

    @DatabaseField
    private String name;

    @DatabaseField
    private String categorySubName;

    @DatabaseField
    private String parentsName;

    @DatabaseField
    private String teaser;

    @DatabaseField
    private String description;

    @DatabaseField
    private int authorId;

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategorySubName() {
        return categorySubName;
    }

    public void setCategorySubName(String categorySubName) {
        this.categorySubName = categorySubName;
    }

    /**
     * parentsName is stored, but this class has no getter to read it back.
     */
    public void setParentsName(String parentsName) {
        this.parentsName = parentsName;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getDescription() {
        return description;
    }

    public int getAuthorId() {
        return authorId;
    }
}
