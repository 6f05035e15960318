package com.garsavex.models;

import android.content.Context;

import com.garsavex.R;

/**
 * Defines all currently supported sorting options for content relevatable from Server Side Chapters.
 */
public enum SscSortOption implements SSCFilterable
{
	/**
	 * Default value - when there is no sorting.
	 */
	Invalid, 
	
	/**
	 * Distance between device's current location and content.
	 */
	Distance, 
	
	/**
	 * Votes of the content.
	 */
	Votes, 
	
	/**
	 * Alphabetical order of content title.
	 */
	Alphabet, 
	
	/**
	 * Currency rounded price level of accomodation content.
	 */
	PriceLevel, 
	
	/**
	 * Hotel rating level.
	 */
	Classification,
	
	/**
	 * Default intelligence sorting.
	 */
	Intelligence,
	
	/**
	 * User Added To GuideLocation WantTogoLIst.
	 */
	WantToGo,
	
	TourDurationAsc,
	TourDurationDesc,
	TourPopularityDesc,
	TourPriceAsc,
	TourPriceDesc,
	TourRatingDesc,
	AccommodationFromPriceAsc,
	AccommodationFromPriceDesc,
	;
	
	/**
	 * @return The resource id of the string that describes the item in UI. 
	 */
	private int getTitleResId()
	{
		// Zero means "no title"; getValue turns it into an empty string instead of looking it up.
		int resourceId = 0;
		
		switch (this) 
		{
			// Invalid and Intelligence have no visible title and keep resource id zero.
			case Invalid:
			case Intelligence:
				break;
			case Distance:
				resourceId = R.string.common_distance;
				break;
			case Votes:
				resourceId = R.string.ssc_sort_by_votes;
				break;
			case Alphabet:
				resourceId = R.string.common_alphabet;
				break;
			case PriceLevel:
				resourceId = R.string.ssc_price_level;
				break;
			case Classification:
				resourceId = R.string.ssc_classification;
				break;
			case WantToGo:
				resourceId = R.string.ssc_sort_by_want_to_go;
				break;
			case TourDurationDesc:
				resourceId = R.string.guided_tour_sort_duration_desc;
				break;
			case TourDurationAsc:
				resourceId = R.string.guided_tour_sort_duration_asc;
				break;
			case TourPopularityDesc:
				resourceId = R.string.guided_tour_sort_popularity;
				break;
			case TourPriceAsc:
				resourceId = R.string.guided_tour_sort_price_asc;
				break;
			case TourPriceDesc:
				resourceId = R.string.guided_tour_sort_price_desc;
				break;
			case TourRatingDesc:
				resourceId = R.string.guided_tour_sort_rating;
				break;
			// Accommodation price sorting reuses the guided tour price labels, so both read the
			// same in the UI.
			case AccommodationFromPriceAsc:
				resourceId = R.string.guided_tour_sort_price_asc;
				break;
			case AccommodationFromPriceDesc:
				resourceId = R.string.guided_tour_sort_price_desc;
				break;
		}
		
		return resourceId;
	}
	
	/* (non-Javadoc)
	 * @see com.garsavex.models.SSCFilterable#getId()
	 */
	@Override
	public int getId() 
	{
		// The id is the ordinal, so inserting or reordering constants changes the id of every
		// later option.
		return ordinal();
	}

	/* (non-Javadoc)
	 * @see com.garsavex.models.SSCFilterable#getName(android.content.Context)
	 */
	@Override
	public String getName(Context context) 
	{
		// Every sort option shares the same filter name; only getValue tells them apart.
		return context.getString(R.string.ssc_filter_sort_by);
	}

	/* (non-Javadoc)
	 * @see com.garsavex.models.SSCFilterable#getValue(android.content.Context)
	 */
	@Override
	public String getValue(Context context) 
	{
		String result = "";
		int resourceId = getTitleResId();
		
		if (resourceId != 0)
		{
			result = context.getString(resourceId);			
		}
		
		return result;
	}
	
	/**
	 * @return The FactType that this sorting refers to. {@code null} for distance, intelligence and alphabet sorting. 
	 */
	public FactType getFactType()
	{
		// Alphabet, Intelligence, WantToGo and TourPopularityDesc also fall through the switch and
		// yield null, so they are not fact sortings.
		FactType result = null;
		switch (this) 
		{
			case Invalid:
			case Distance:
			case Votes:
				break;
			case PriceLevel:
				result = FactType.PRICE_LEVEL;
				break;
			case Classification:
				result = FactType.CLASSIFICATION;
				break;
			case TourDurationAsc:
			case TourDurationDesc:
				result = FactType.TOUR_DURATION_SORT;
				break;
			case TourPriceAsc:
			case TourPriceDesc:
				result = FactType.TOUR_PRICE_SORT_EUROCENTS;			
				break;
			case AccommodationFromPriceAsc:
			case AccommodationFromPriceDesc:
				result = FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS;			
				break;
			case TourRatingDesc:
				result = FactType.SERVICE_RATING;			
				break;
		}
		return result;
	}
	
	/**
	 * @return {@code true} iff this sorting is ascending.
	 */
	public boolean ascending() 
	{
		// Anything not listed, such as Invalid, Distance, Alphabet and Intelligence, sorts
		// ascending.
		boolean result = true;
		switch (this) 
		{
		case PriceLevel:
		case Classification:
		case TourDurationAsc:
		case TourPriceAsc:
		case AccommodationFromPriceAsc:
			result = true;			
			break;
		case WantToGo:
		case Votes:
		case TourDurationDesc:
		case TourPopularityDesc:
		case TourPriceDesc:
		case AccommodationFromPriceDesc:
		case TourRatingDesc:
			result = false;			
			break;
		default:
			result = true;			
			break;
		}
		return result;
	}
	
	/**
	 * @return {@code true} if this sorting refers to {@link Fact} corresponding a certain attribute. 
	 */
	public boolean isFactSorting()
	{
		// True only for options mapped to a FactType above; changing that mapping changes this
		// too.
		return (getFactType() != null);
	}
}
