/*
 * ORMLite entity for the LocationChapters table. It has no setters, so its fields are filled only
 * when ORMLite loads a row. It is Serializable with a fixed serialVersionUID.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A text chapter of a location (e.g. its Wikipedia article) in one language; typeId tells the
 * kind of chapter.
 */
@DatabaseTable(tableName = "LocationChapters")
public class Chapter implements Serializable {
    private static final long serialVersionUID = -4113587093284610927L;

    /**
     * locationId, guideId, tripId, language and typeId together form one unique constraint, so a
     * location has at most one chapter per guide, trip, language and type.
     */
    @DatabaseField(uniqueCombo = true)
    private int locationId;

    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private Language language;

    @DatabaseField(uniqueCombo = true)
    private int typeId;

    @DatabaseField
    private String chapterText;

    @DatabaseField
    private int authorId;

    @DatabaseField
    private String url;

    public String getChapterText() {
        return chapterText;
    }

    public int getAuthorId() {
        return authorId;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Prints only the key fields and leaves out the possibly long chapter text.
        return "Chapter[locationId=" + locationId + ", guideId=" + guideId + ", tripId=" + tripId +
               ", language=" + language + ", typeId=" + typeId + "]";
    }
}
