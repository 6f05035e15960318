/*
 * Serializable holder for one location's rating in one language, together with a link and review
 * text. It has no database annotations, unlike Tour.
 */
package com.garsavex.models;

import java.io.Serializable;

/**
 * Container for rating information for Locations in given language.
 */
public class YelpRating implements Serializable
{
	private static final long serialVersionUID = 3288146253346024507L;

	private int mLocationId;

	private Language mLanguage;

	/**
	 * A double, so fractional ratings such as 4.5 are kept exactly.
	 */
	private double mRating;

	private String mUrl;

	private String mReviewText;

	public int getLocationId()
	{
		return this.mLocationId;
	}

	public void setLocationId(int locationId)
	{
		this.mLocationId = locationId;
	}

	public Language getLanguage()
	{
		return this.mLanguage;
	}

	public void setLanguage(Language language)
	{
		this.mLanguage = language;
	}

	public double getRating()
	{
		return this.mRating;
	}

	public void setRating(double rating)
	{
		this.mRating = rating;
	}

	public String getUrl()
	{
		return this.mUrl;
	}

	public void setUrl(String url)
	{
		this.mUrl = url;
	}

	public String getReviewText()
	{
		return this.mReviewText;
	}

	public void setReviewText(String reviewText)
	{
		this.mReviewText = reviewText;
	}
}
