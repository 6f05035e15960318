package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.helpers.TwLog;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A review is unique per location, author, guide and trip, not per reviewId.
 */
@DatabaseTable(tableName = "LocationReviews")
public class Review implements Serializable {

    private static final long serialVersionUID = 6183805598667012897L;

    // Format of the creation time strings
    public static final DateFormat CREATION_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
	public static final String COLUMN_CREATION_TIME = "creationTime";
	
	@DatabaseField(uniqueCombo = true)
	private int locationId;
	@DatabaseField
	private String reviewText;
	@DatabaseField
	private String creationTime;
	@DatabaseField
	private String authorName;
	@DatabaseField
	private int reviewId;
	@DatabaseField(uniqueCombo = true)
	private long authorId;
	@DatabaseField(uniqueCombo = true)
	private int guideId;
	@DatabaseField(uniqueCombo = true)
	private int tripId;
	
	/**
	 * Not a DatabaseField, so it is not stored; it is rebuilt from creationTime on first use.
	 */
	private Date mCreationDate;

	/**
	 * @return the locationId
	 */
	public int getLocationId() {
		return locationId;
	}

	/**
	 * @param locationId the locationId to set
	 */
	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	/**
	 * @return the review text
	 */
	public String getReviewText() {
		return reviewText;
	}

	/**
	 * @param reviewText the review to set
	 */
	public void setReviewText(String reviewText) {
		this.reviewText = reviewText;
	}

	/**
	 * @return the creationTime
	 */
	public String getCreationTime() {
		return creationTime;
	}

	/**
	 * @param creationTime the creationTime to set
	 */
	public void setCreationTime(String creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * @return the authorName
	 */
	public String getAuthorName() {
		return authorName;
	}

	/**
	 * @param authorName the authorName to set
	 */
	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	/**
	 * @return reviewId
	 */
	public int getReviewId() {
		return reviewId;
	}

	/**
	 * @param reviewId the reviewId to set
	 */
	public void setReviewId(int reviewId) {
		this.reviewId = reviewId;
	}

	/**
	 * @return the authorID
	 */
	public long getAuthorId() {
		return authorId;
	}

	/**
	 * @param authorID the authorID to set
	 */
	public void setAuthorId(long authorID) {
		this.authorId = authorID;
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
	 * @return the tripId
	 */
	public int getTripId() {
		return tripId;
	}

	/**
	 * @param tripId the tripId to set
	 */
	public void setTripId(int tripId) {
		this.tripId = tripId;
	}
	

	/**
	 * @return The creation date of this review
	 */
	public Date getCreationDate() {
		// Parsed once and cached; later changes to creationTime do not update the cached date.
		if(mCreationDate == null) {
			try {
				// Expects text like "2014-03-05 17:30"; a null creationTime throws from the
				// formatter, not ParseException.
				mCreationDate = CREATION_TIME_FORMAT.parse(creationTime);
			} catch (ParseException e) {
				// An unparsable time falls back to the current time, and that value stays cached.
				mCreationDate = new Date();
				TwLog.v(getClass(), "Could not make date object from creation timestamp!");
				e.printStackTrace();
			}
		}
		return mCreationDate;
	}
}
