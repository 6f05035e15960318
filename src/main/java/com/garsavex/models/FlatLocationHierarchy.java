/*
 * Holds one location's city, region and country ids and names for a single language, read through
 * FlatLocationHierarchyDao. It has getters only, so values come from database reads.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FlatLocationHierarchyDao;

import java.io.Serializable;

@DatabaseTable(daoClass = FlatLocationHierarchyDao.class)
public class FlatLocationHierarchy implements Serializable {

    private static final long serialVersionUID = 7755382115629922883L;

    /**
     * readOnly fields are filled when rows are read but left out when ORMLite inserts or updates.
     * The uniqueCombo flag here and on language allows one row per location and language.
     */
    @DatabaseField(readOnly = true, uniqueCombo = true)
    private int locationId;

    @DatabaseField(readOnly = true)
    private int cityId, regionId, countryId;

    @DatabaseField(readOnly = true)
    private String cityName, regionName, countryName;

    @DatabaseField(readOnly = true, uniqueCombo = true)
    private Language language;

    public int getLocationId() {
        return locationId;
    }

    public int getCityId() {
        return cityId;
    }

    public int getRegionId() {
        return regionId;
    }

    public int getCountryId() {
        return countryId;
    }

    public String getCityName() {
        return cityName;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getCountryName() {
        return countryName;
    }

    public Language getLanguage() {
        return language;
    }
}
