/*
 * Enumerates kinds of places, each tied to a numeric id, and groups some of them into fixed
 * category sets for root areas, sights, accommodation, gastronomy, nightlife and shopping. getType
 * maps an id back to a constant, and getLocationTypeIds maps a collection of constants to their
 * ids. The ids have gaps (there is no 8, 15 or 20), so ordinal() cannot stand in for getId().
 */
package com.garsavex.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Types of Locations
 */
public enum LocationType
{
	/**
	 * The -1 id is not expected in stored data; getType returns this constant for any id that no
	 * other constant carries.
	 */
	UNKNOWN(-1),

	GLOBE(1),
	CONTINENT(2),
	WORLD_REGION(3),
	COUNTRY(4),
	SUBREGION(5),
	REGION(6),
	CITY(7),

	NEIGHBORHOOD(9),
	ISLAND(10),
	BEACH(11),
	SPA_WELLNESS(12),
	SIGHT(13),
	MUSEUM_GALLERY(14),
	PARK_ZOO(16),
	BODY_OF_WATER(17),
	MOUNTAIN(18),
	NATIONAL_PARK(19),
	BAR(22),
	CLUB(23),
	HOTEL(24),
	RESTAURANT(25),
	CAFE(26),
	SHOP(27),
	RAILWAY_STATION(28),
	BUS_STATION(29),
	RENTALS(30),
	AIRPORT(31),
	FERRY_TERMINAL(32),
	THEATER_OPERA(33),
	OTHER_VENUE(34),
	THEME_PARK(35),
	SIGHTSEEING_TOUR(38),
	TOUR_ACTIVITY(39),
	HOSTEL(40),
	BED_AND_BREAKFAST(41),
	VACATION_RENTAL(42),
	CAMPING(43),
	CINEMA(44),
	TOURIST_INFORMATION(47),
	TOUR_OPERATOR(48),
	FAST_FOOD(49),
	AGRITOURISM(50),
	LIVE_MUSIC_VENUE(51);

	/**
	 * Each category set is wrapped as unmodifiable, so add or remove calls throw
	 * UnsupportedOperationException. A type may belong to none of the sets, such as COUNTRY or
	 * AIRPORT.
	 */
	public static final Set<LocationType> ROOT_TYPES = Collections.unmodifiableSet(new HashSet<LocationType>(Arrays.asList(
			CITY,
			REGION,
			SUBREGION,
			ISLAND,
			NATIONAL_PARK)));

	public static final Set<LocationType> SIGHT_TYPES = Collections.unmodifiableSet(new HashSet<LocationType>(Arrays.asList(
			LocationType.SIGHT,
			LocationType.MUSEUM_GALLERY,
			LocationType.THEATER_OPERA,
			LocationType.BEACH,
			LocationType.PARK_ZOO,
			LocationType.BODY_OF_WATER,
			LocationType.MOUNTAIN,
			LocationType.THEME_PARK,
			LocationType.SIGHTSEEING_TOUR,
			LocationType.TOURIST_INFORMATION)));

	public static final Set<LocationType> ACCOMMODATION_TYPES = Collections.unmodifiableSet(new HashSet<LocationType>(
			Arrays.asList(
					LocationType.HOTEL,
					LocationType.HOSTEL,
					LocationType.BED_AND_BREAKFAST,
					LocationType.CAMPING,
					LocationType.VACATION_RENTAL,
					LocationType.AGRITOURISM)));

	public static final Set<LocationType> GASTRONOMY_TYPES = Collections.unmodifiableSet(new HashSet<LocationType>(
			Arrays.asList(
					LocationType.RESTAURANT,
					LocationType.CAFE,
					LocationType.FAST_FOOD)));

	public static final Set<LocationType> NIGHTLIFE_TYPES = Collections.unmodifiableSet(new HashSet<LocationType>(
			Arrays.asList(
					LocationType.BAR,
					LocationType.CLUB,
					LocationType.CINEMA,
					LocationType.OTHER_VENUE,
					LocationType.LIVE_MUSIC_VENUE)));

	public static final Set<LocationType> SHOPPING_TYPES = Collections.unmodifiableSet(new HashSet<LocationType>(
			Arrays.asList(LocationType.SHOP)));

	private int id;

	LocationType(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Scans values() in declaration order and returns the first match. For example, getType(24)
	 * gives HOTEL, while getType(8) matches nothing and gives UNKNOWN.
	 */
	public static LocationType getType(int id)
	{
		for (LocationType type : values())
		{
			if (type.getId() == id)
			{
				return type;
			}
		}

		return UNKNOWN;
	}

	/**
	 * Keeps the iteration order of the input, which for the HashSet-based category sets is not
	 * declaration order, and keeps duplicates. An empty input gives an empty list, and a null
	 * element throws NullPointerException at getId().
	 */
	public static List<Integer> getLocationTypeIds(Collection<LocationType> locationTypes)
	{
		List<Integer> locationTypeIds = new ArrayList<Integer>(locationTypes.size());
		for (LocationType locationType : locationTypes)
		{
			locationTypeIds.add(locationType.getId());
		}
		return locationTypeIds;
	}
}
