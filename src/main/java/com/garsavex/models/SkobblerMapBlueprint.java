/*
 * Serializable holder for the data needed to download map packages: a meta URL with its version
 * string, and two lists of map file URLs and map package names. Each field is read and written
 * only through plain getters and setters with no checks, so a field stays null until its setter is
 * called. The two lists are independent, and nothing here keeps them the same length or ties an
 * entry in one to an entry in the other.
 */
package com.garsavex.models;

import java.io.Serializable;
import java.util.List;

/**
 * Contains most of the basic data required to download map packages.
 */
public class SkobblerMapBlueprint implements Serializable
{
	/**
	 * Serial Version UID - should be changed whenever the fields of this class or its super classes have changed.
	 */
	private static final long serialVersionUID = 7279428021862259413L;

	/**
	 * Holds the metadata version of the map package blueprint.
	 */
	private String metaVersionString;

	/**
	 * Holds the location of the meta url of the map package.
	 */
	private String metaUrl;
	
	/**
	 * Holds the list with the urls to the map files.
	 */
	private List<String> mapFileUrls;
	
	/**
	 * Holds the list with the names of the map packages.
	 */
	private List<String> mapPackageNames;

	/**
	 * @return the metaVersionString
	 */
	public String getMetaVersionString() 
	{
		return metaVersionString;
	}

	/**
	 * @param metaVersionString the metaVersionString to set
	 */
	public void setMetaVersionString(String metaVersionString) 
	{
		this.metaVersionString = metaVersionString;
	}

	/**
	 * @return the metaUrl
	 */
	public String getMetaUrl() 
	{
		return metaUrl;
	}

	/**
	 * @param metaUrl the metaUrl to set
	 */
	public void setMetaUrl(String metaUrl) 
	{
		this.metaUrl = metaUrl;
	}

	/**
	 * @return the mapFileUrls
	 */
	public List<String> getMapFileUrls() 
	{
		// Returns the stored list itself; callers that modify it modify this blueprint.
		return mapFileUrls;
	}

	/**
	 * @param mapFileUrls the mapFileUrls to set
	 */
	public void setMapFileUrls(List<String> mapFileUrls) 
	{
		// The list is stored as given, not copied, so later changes by the caller show through
		// this blueprint.
		this.mapFileUrls = mapFileUrls;
	}

	/**
	 * @return the mapPackageNames
	 */
	public List<String> getMapPackageNames() 
	{
		// Returns the stored list itself, so changes made by the caller change this blueprint too.
		return mapPackageNames;
	}

	/**
	 * @param mMapPackageNames the mapPackageNames to set
	 */
	public void setMapPackageNames(List<String> mMapPackageNames) 
	{
		// The reference is stored as given, so the caller and this blueprint share one list.
		this.mapPackageNames = mMapPackageNames;
	}

	/**
	 * @return the serialVersionUID
	 */
	public static long getSerialversionuid() 
	{
		// Exposes the serialization UID; changing the constant makes previously serialized
		// blueprints unreadable.
		return serialVersionUID;
	}
}
