/*
 * Database row for a tour offer tied to a location and language, mapped by ORMLite to the "Tours"
 * table and read through TourDao. Four fields marked uniqueCombo (provider id, location id,
 * language and external id) together identify a row. equals and hashCode compare exactly these
 * four, so two tours that differ only in title, price or rating count as equal and collide in
 * hash-based collections.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.TourDao;
import com.garsavex.database.util.DateLongSecondsType;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(daoClass = TourDao.class, tableName = "Tours")
public class Tour implements Serializable
{
	private static final long serialVersionUID = -8685627439111708971L;

	/**
	 * Column name of location id field.
	 */
	public static final String COLUMN_LOCATION_ID = "location_id";
	/**
	 * Column name of language field.
	 */
	public static final String COLUMN_LANGUAGE = "language";

	/**
	 * Column name of external id field.
	 */
	public static final String COLUMN_EXTERNAL_ID = "external_id";

	/**
	 * Public column names that queries elsewhere can use to filter or order tours by creation time
	 * and rating.
	 */
	public static final String COLUMN_CREATED = "created";
	public static final String COLUMN_RATING = "rating";

	/**
	 * When ORMLite creates the table, this column and the other three uniqueCombo columns get one
	 * combined unique constraint. A second row with the same provider, location, language and
	 * external id is rejected.
	 */
	@DatabaseField(columnName = "tour_provider_id", uniqueCombo = true)
	private int mTourProviderId;

	@DatabaseField(columnName = COLUMN_LOCATION_ID, uniqueCombo = true)
	private int mLocationId;

	@DatabaseField(columnName = COLUMN_LANGUAGE, uniqueCombo = true)
	private Language mLanguage;

	@DatabaseField(columnName = COLUMN_EXTERNAL_ID, uniqueCombo = true)
	private String mExternalId;

	@DatabaseField(columnName = "position")
	private int mPosition;

	@DatabaseField(columnName = "tags")
	private String mTags;

	@DatabaseField(columnName = "title")
	private String mTitle;

	@DatabaseField(columnName = "description")
	private String mDescription;

	@DatabaseField(columnName = "duration")
	private String mDuration;

	@DatabaseField(columnName = "currency")
	private String mCurrency;

	/**
	 * Boxed, so a tour without a price keeps null. SscTourContainer.getRawEuroPrice passes this
	 * value on unchanged for related tours.
	 */
	@DatabaseField(columnName = "price")
	private Double mPrice;

	@DatabaseField(columnName = "category")
	private String mCategory;

	/**
	 * Ready-to-display price text, returned as is by SscTourContainer.getFormattedEuroPrice for
	 * related tours.
	 */
	@DatabaseField(columnName = "price_formatted")
	private String mPriceFormatted;

	@DatabaseField(columnName = "url")
	private String mUrl;

	@DatabaseField(columnName = "image_url")
	private String mImageUrl;

	@DatabaseField(columnName = COLUMN_RATING)
	private double mRating;

	/**
	 * Persisted through DateLongSecondsType, so the column holds a count of seconds instead of
	 * ORMLite's default date format.
	 */
	@DatabaseField(columnName = COLUMN_CREATED, persisterClass = DateLongSecondsType.class)
	private Date mCreated;

	/**
	 * No-argument constructor that ORMLite uses to create instances when it maps query results.
	 */
	@SuppressWarnings("unused")
	public Tour()
	{
	}

	public int getTourProviderId()
	{
		return mTourProviderId;
	}

	public void setTourProviderId(int tourProviderId)
	{
		mTourProviderId = tourProviderId;
	}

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

	public String getExternalId()
	{
		return this.mExternalId;
	}

	public void setExternalId(String external_id)
	{
		this.mExternalId = external_id;
	}

	public int getPosition()
	{
		return this.mPosition;
	}

	public void setPosition(int position)
	{
		this.mPosition = position;
	}

	public String getTags()
	{
		return this.mTags;
	}

	public void setTags(String tags)
	{
		this.mTags = tags;
	}

	public String getTitle()
	{
		return this.mTitle;
	}

	public void setTitle(String title)
	{
		this.mTitle = title;
	}

	public String getDescription()
	{
		return this.mDescription;
	}

	public void setDescription(String description)
	{
		this.mDescription = description;
	}

	public String getDuration()
	{
		return this.mDuration;
	}

	public void setDuration(String duration)
	{
		this.mDuration = duration;
	}

	public String getCurrency()
	{
		return this.mCurrency;
	}

	public void setCurrency(String currency)
	{
		this.mCurrency = currency;
	}

	public Double getPrice()
	{
		return this.mPrice;
	}

	public void setPrice(Double price)
	{
		this.mPrice = price;
	}

	public String getCategory()
	{
		return this.mCategory;
	}

	public void setCategory(String category)
	{
		this.mCategory = category;
	}

	public String getPriceFormatted()
	{
		return this.mPriceFormatted;
	}

	public void setPriceFormatted(String price_formatted)
	{
		this.mPriceFormatted = price_formatted;
	}

	public String getUrl()
	{
		return this.mUrl;
	}

	public void setUrl(String url)
	{
		this.mUrl = url;
	}

	public String getImageUrl()
	{
		return this.mImageUrl;
	}

	public void setImageUrl(String image_url)
	{
		this.mImageUrl = image_url;
	}

	public double getRating()
	{
		return this.mRating;
	}

	public void setRating(double rating)
	{
		this.mRating = rating;
	}

	public Date getCreated()
	{
		return mCreated;
	}

	public void setCreated(Date created)
	{
		this.mCreated = created;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		} else if (!(o instanceof Tour))
		{
			return false;
		} else
		{
			Tour tour = (Tour) o;

			// Checks the int fields first, then the external id with null-safe equality (two nulls
			// match), then the language by reference.
			if (mLocationId != tour.mLocationId)
			{
				return false;
			} else if (mTourProviderId != tour.mTourProviderId)
			{
				return false;
			} else if (mExternalId != null ? !mExternalId.equals(tour.mExternalId) : tour.mExternalId != null)
			{
				return false;
			} else
			{
				return mLanguage == tour.mLanguage;
			}
		}
	}

	@Override
	public int hashCode()
	{
		int result;

		result = mTourProviderId;
		// For example, provider 2, location 10 and a null language and external id give 31*2+10 =
		// 72, then 31*72 = 2232, then 31*2232 = 69192.
		result = 31 * result + mLocationId;
		result = 31 * result + (mLanguage != null ? mLanguage.hashCode() : 0);
		result = 31 * result + (mExternalId != null ? mExternalId.hashCode() : 0);

		return result;
	}

}
