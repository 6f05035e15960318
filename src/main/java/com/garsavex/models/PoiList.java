package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PoiListDao;

import java.io.Serializable;

/**
 * ORMLite table of POI lists; ids are plain ints, not foreign objects.
 */
@DatabaseTable(daoClass = PoiListDao.class, tableName = PoiList.TABLE_NAME)
public class PoiList implements Serializable {

    private static final long serialVersionUID = -1044739724700502185L;
    
    // This is the name of the table
	public static final String TABLE_NAME = "poiList";
    
	/** This is the name of the guideId column */
	public static final String COLUMN_GUIDE_ID = "guideId";
	
	/**
	 * Column name constant matching the sequence field, for queries that order lists.
	 */
	public static final String COLUMN_SEQUENCE = "sequence";

    /**
     * Integer rather than int so a list not yet inserted has a null id until ORMLite generates
     * one.
     */
    @DatabaseField(generatedId = true)
	private Integer poiListId;
	@DatabaseField
	private String poiListName;
    
	/** This is the id of the user */
	@DatabaseField
	private int userId;
	
	/** The sort order of this poiList */
	@DatabaseField
	private int sequence;
	
	/** This is the id of the guide this poiList belongs to */
	@DatabaseField
	private int guideId;
	
	/**
	 * Stored by ORMLite's default mapping for the Language type.
	 */
	@DatabaseField
	private Language language;

	/**
	 * @return the poiListId
	 */
	public Integer getPoiListId() {
		return poiListId;
	}

	/**
	 * @param poiListId the poiListId to set
	 */
	public void setPoiListId(Integer poiListId) {
		this.poiListId = poiListId;
	}

	/**
	 * @return the poiListName
	 */
	public String getPoiListName() {
		return poiListName;
	}

	/**
	 * @param poiListName the poiListName to set
	 */
	public void setPoiListName(String poiListName) {
		this.poiListName = poiListName;
	}

	/**
	 * @return the userId
	 */
	public int getUserId() {
        return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * @return the sequence
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return the guideId
	 */
	public int getGuideId() {
		return guideId;
	}

	/**
	 * @param guideId the guideId to set
	 */
	public void setGuideId(int guideId) {
		this.guideId = guideId;
	}

	/**
	 * @return the language
	 */
	public Language getLanguage() {
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(Language language) {
		this.language = language;
	}
	
}
