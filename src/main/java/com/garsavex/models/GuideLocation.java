/*
 * Stores a point of interest belonging to a guide, read through ORMLite from the ViewGuideLocation
 * table and shown on the map as a location item. It is built by reflection when loaded, copied
 * from a ServerSideChapter, or created directly from a name, a guide id and coordinates. The map
 * identifies it by its location id.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.R;
import com.garsavex.database.dao.GuideLocationDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.map.provider.util.osmdroid.MapDisplayable;
import com.garsavex.map.provider.util.osmdroid.MapItem;

@DatabaseTable(daoClass = GuideLocationDao.class, tableName = "ViewGuideLocation")
public class GuideLocation extends Location implements MapDisplayable {

    private static final long serialVersionUID = 3518728377688343911L;

    public static final String COLUMN_HAS_IMAGE = "hasImage";

    public static final String COLUMN_LANGUAGE = "language";

    public static final String COLUMN_VOTES = "votes";

    public static final String COLUMN_LATITUDE = "latitude";

    public static final String COLUMN_LONGITUDE = "longitude";

    @DatabaseField
    private String name;

    @DatabaseField
    private String categorySubName;

    /**
     * Part of an ORMLite unique column combination, so one location can exist once per language.
     */
    @DatabaseField(uniqueCombo = true)
    private Language language;

    public GuideLocation() {
        // Empty for reflection.
    }

    /**
     * Copies identity, trip, language, category, position, level and preview fields from the
     * chapter, so the location mirrors it.
     */
    public GuideLocation(final ServerSideChapter chapter) {
        setGuideId(chapter.getGuideId());
        setTripId(chapter.getTripId());
        name = chapter.getTitle();
        categorySubName = chapter.getCategorySubName();
        language = chapter.getLanguage();
        setLocationId(chapter.getLocationId());
        setCategoryId(chapter.getCategoryId());
        setCategorySubId(chapter.getCategorySubId());
        setElevation(chapter.getElevation());
        setLatitude(chapter.getLatitude());
        setLongitude(chapter.getLongitude());
        setLtpLevel(chapter.getLtpLevel());
        setIsPreviewRestrictable(chapter.getIsPreviewRestrictable());
    }

    /**
     * Leaves trip id, language and location id unset, and pins the elevation at zero.
     */
    public GuideLocation(String name, final int guideId, final float latitude, final float longitude) {
        setGuideId(guideId);
        this.name = name;
        setLatitude(latitude);
        setLongitude(longitude);
        setElevation(0);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getCategorySubName() {
        return categorySubName;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setCategorySubName(final String categorySubName) {
        this.categorySubName = categorySubName;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(final Language language) {
        this.language = language;
    }

    /**
     * The map id is the location id kept by Location.
     */
    @Override
    public int getId() {
        return getLocationId();
    }

    @Override
    public int getIconResourceId() {
        // Logs an error on every call and returns the empty drawable, so callers get a blank icon
        // rather than an exception.
        TwLog.e(getClass(), "Cannot obtain location icon via this method anymore!");
        return R.drawable.empty;
    }

    @Override
    public MapItem.MapItemType getMapItemType() {
        return MapItem.MapItemType.LOCATION_ITEM;
    }

}
