/*
 * Maps each kind of map marker (place type, facility type, custom pin shape or waypoint) to the
 * drawable and colour resource ids used to draw it. Each constant pairs an icon drawable with a
 * MapIconType, and that type alone picks the background drawable and the unhighlighted icon
 * colour. Highlighting overrides the icon colour and the background colour. The static lookups
 * turn LocationType, FacilityType and PlaceItemPinType values into constants, and each uses a
 * different fallback for values it does not know.
 */
package com.garsavex.map.provider;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.FacilityType;
import com.garsavex.models.LocationType;
import com.garsavex.models.PlaceItemPinType;

/**
 * Facility constants are named FACILITY_ followed by the type id, so getForFacilityType can find
 * them by name. No constants exist for ids 17 and 25.
 */
public enum MapIcon {
	ACCOMMODATION(R.drawable.ic_map_poi_accomodation, MapIconType.POI),
	BACKPACK(R.drawable.ic_map_poi_outdoor, MapIconType.POI),
	DEFAULT(R.drawable.ic_map_poi_general, MapIconType.POI),
	EATING(R.drawable.ic_map_poi_eating, MapIconType.POI),
	ENTERTAINMENT(R.drawable.ic_map_poi_nightlife, MapIconType.POI),
	NATURE(R.drawable.ic_map_poi_region, MapIconType.POI),
	SHOPPING(R.drawable.ic_map_poi_shopping, MapIconType.POI),
	SIGHT(R.drawable.ic_map_poi_sight, MapIconType.POI),
	TRANSPORT(R.drawable.ic_map_poi_transport, MapIconType.POI),
	WELLNESS(R.drawable.ic_map_poi_spa, MapIconType.POI),
	BEACH(R.drawable.ic_map_poi_beach, MapIconType.POI),
	
	FACILITY_0(R.drawable.ic_map_facility_0, MapIconType.FACILITY),
	FACILITY_1(R.drawable.ic_map_facility_1, MapIconType.FACILITY),
	FACILITY_2(R.drawable.ic_map_facility_2, MapIconType.FACILITY),
	FACILITY_3(R.drawable.ic_map_facility_3, MapIconType.FACILITY),
	FACILITY_4(R.drawable.ic_map_facility_4, MapIconType.FACILITY),
	FACILITY_5(R.drawable.ic_map_facility_5, MapIconType.FACILITY),
	FACILITY_6(R.drawable.ic_map_facility_6, MapIconType.FACILITY),
	FACILITY_7(R.drawable.ic_map_facility_7, MapIconType.FACILITY),
	FACILITY_8(R.drawable.ic_map_facility_8, MapIconType.FACILITY),
	FACILITY_9(R.drawable.ic_map_facility_9, MapIconType.FACILITY),
	FACILITY_10(R.drawable.ic_map_facility_10, MapIconType.FACILITY),
	FACILITY_11(R.drawable.ic_map_facility_11, MapIconType.FACILITY),
	FACILITY_12(R.drawable.ic_map_facility_12, MapIconType.FACILITY),
	FACILITY_13(R.drawable.ic_map_facility_13, MapIconType.FACILITY),
	FACILITY_14(R.drawable.ic_map_facility_14, MapIconType.FACILITY),
	FACILITY_15(R.drawable.ic_map_facility_15, MapIconType.FACILITY),
	FACILITY_16(R.drawable.ic_map_facility_16, MapIconType.FACILITY),
	FACILITY_18(R.drawable.ic_map_facility_18, MapIconType.FACILITY),
	FACILITY_19(R.drawable.ic_map_facility_19, MapIconType.FACILITY),
	FACILITY_20(R.drawable.ic_map_facility_20, MapIconType.FACILITY),
	FACILITY_21(R.drawable.ic_map_facility_21, MapIconType.FACILITY),
	FACILITY_22(R.drawable.ic_map_facility_22, MapIconType.FACILITY),
	FACILITY_23(R.drawable.ic_map_facility_23, MapIconType.FACILITY),
	FACILITY_24(R.drawable.ic_map_facility_24, MapIconType.FACILITY),
	FACILITY_26(R.drawable.ic_map_facility_26, MapIconType.FACILITY),
	FACILITY_27(R.drawable.ic_map_facility_27, MapIconType.FACILITY),

	CUSTOM_PIN_0(R.drawable.ic_map_custom_pin_0, MapIconType.CUSTOM_PIN),
	CUSTOM_PIN_1(R.drawable.ic_map_custom_pin_1, MapIconType.CUSTOM_PIN),
	CUSTOM_PIN_2(R.drawable.ic_map_custom_pin_2, MapIconType.CUSTOM_PIN),
	CUSTOM_PIN_3(R.drawable.ic_map_custom_pin_3, MapIconType.CUSTOM_PIN),
	CUSTOM_PIN_4(R.drawable.ic_map_custom_pin_4, MapIconType.CUSTOM_PIN),
	/**
	 * Although it is named as a custom pin, this constant is typed ADDRESS_PIN. It shares the
	 * custom pin background but takes the address pin colour when not highlighted.
	 */
	CUSTOM_PIN_5(R.drawable.ic_map_custom_pin_5, MapIconType.ADDRESS_PIN),
	WAY_POINT(R.drawable.ic_map_waypoint, MapIconType.WAY_POINT);
	
	/**
	 * Drives both the background and the colour choice. ADDRESS_PIN and CUSTOM_PIN share a
	 * background but differ in colour.
	 */
	public enum MapIconType {
		POI,
		ADDRESS_PIN,
		CUSTOM_PIN,
		FACILITY,
		WAY_POINT;
	}
	
	private final int mIconResId;
	private final MapIconType mMapIconType;
	
	private MapIcon(int iconResId, MapIconType mapIconType) {
		this.mIconResId = iconResId;
		this.mMapIconType = mapIconType;
	}
	
	public int getIconResId() {
		return mIconResId;
	}
	
	public MapIconType getMapIconType() {
        return mMapIconType;
    }

	/**
	 * Chosen from the icon type only, so all POI constants share one background. The transparent
	 * default can only be reached by a MapIconType value with no case here.
	 */
	public int getBackgroundResId() {
		int backgroundResId;
		switch (getMapIconType()) {
        case POI:
            backgroundResId = R.drawable.ic_map_poi_background;
            break;
        case FACILITY:
            backgroundResId = R.drawable.ic_map_facility_background;
            break;
        case CUSTOM_PIN:
        case ADDRESS_PIN:
            backgroundResId = R.drawable.ic_map_custom_pin_background;
            break;
        case WAY_POINT:
            backgroundResId = R.drawable.ic_map_waypoint_background;
            break;
        default:
            backgroundResId = android.R.color.transparent;
		}

		return backgroundResId;
	}

	/**
	 * Highlighting wins over type, so every highlighted icon gets the same colour. Otherwise the
	 * colour follows the type, e.g. CUSTOM_PIN_5 unhighlighted gives
	 * pin_default_unsaved_address_pin while CUSTOM_PIN_4 gives pin_default_unsaved_custom_pin.
	 */
	public int getIconColorResId(boolean isHighlighted) {
		int colorResId;
		
		if (isHighlighted) {
			colorResId = R.color.pin_default_highlighted;
		}
		else {
			switch (getMapIconType()) {
			case POI:
			    colorResId = R.color.pin_default_poi;
			    break;
			case FACILITY:
	            colorResId = R.color.pin_default_facility;
	            break;
			case CUSTOM_PIN:
				colorResId = R.color.pin_default_unsaved_custom_pin;
				break;
			case ADDRESS_PIN:
				colorResId = R.color.pin_default_unsaved_address_pin;
				break;
			case WAY_POINT:
	            colorResId = R.color.pin_default_way_point;
	            break;
			default:
			    // Logged as an error, but it still returns a usable transparent id so drawing can
			    // continue.
			    colorResId = android.R.color.transparent;
			    TwLog.e(getClass(), "Can't find color for icon type: " + getMapIconType());
			}
		}
		
		return colorResId;
    }

    /**
     * Depends on the highlight state only; the icon type plays no part here.
     */
    public int getBackgroundColorResId(boolean isHighlighted) {
        return isHighlighted ? R.color.pin_background_highlighted : R.color.pin_background_default;
    }
    
    /**
     * Groups many location types onto the eleven POI icons, e.g. CAMPING gives ACCOMMODATION and
     * MOUNTAIN gives SIGHT. Any type not listed falls to DEFAULT. A null argument throws
     * NullPointerException when the switch reads it.
     */
    public static MapIcon getForLocationType(LocationType locationType) {
        MapIcon mapIcon;

        switch (locationType) {
            case HOTEL:
            case HOSTEL:
            case BED_AND_BREAKFAST:
            case VACATION_RENTAL:
            case CAMPING:
            case AGRITOURISM:
                mapIcon = ACCOMMODATION;
                break;
            case RESTAURANT:
            case CAFE:
            case FAST_FOOD:
                mapIcon = EATING;
                break;
            case BAR:
            case CLUB:
            case CINEMA:
            case OTHER_VENUE:
            case LIVE_MUSIC_VENUE:
                mapIcon = ENTERTAINMENT;
                break;
            case BEACH:
                mapIcon = BEACH;
                break;
            case ISLAND:
            case REGION:
            case SUBREGION:
            case COUNTRY:
                mapIcon = NATURE;
                break;
            case SHOP:
                mapIcon = SHOPPING;
                break;
            case MUSEUM_GALLERY:
            case THEATER_OPERA:
            case PARK_ZOO:
            case SIGHTSEEING_TOUR:
            case THEME_PARK:
            case MOUNTAIN:
            case SIGHT:
            case BODY_OF_WATER:
            case TOURIST_INFORMATION:
                mapIcon = SIGHT;
                break;
            case AIRPORT:
            case RAILWAY_STATION:
            case BUS_STATION:
            case RENTALS:
            case FERRY_TERMINAL:
                mapIcon = TRANSPORT;
                break;
            case SPA_WELLNESS:
                mapIcon = WELLNESS;
                break;
            case NATIONAL_PARK:
            case TOUR_ACTIVITY:
                mapIcon = BACKPACK;
                break;
            default:
                mapIcon = DEFAULT;
                break;
        }

        return mapIcon;
    }
    
    /**
     * Shared prefix for building facility constant names from a type id, used together with the
     * naming of the FACILITY constants.
     */
    public static final String NAME_PREFIX_FACILITY = "FACILITY_";
    /**
     * Resolves by name, e.g. type id 12 yields valueOf("FACILITY_12"). Unknown ids fall back to
     * FACILITY_0 instead of failing, as does a missing type.
     */
    public static MapIcon getForFacilityType(FacilityType facilityType) {
        MapIcon facilityIcon;
        
        // Checked before the name lookup, so a null type gets the default icon instead of failing
        // on getTypeId.
        if (facilityType == null) {
            return MapIcon.FACILITY_0;
        }

        // facility icon name always has the form above
        try {
            facilityIcon = MapIcon.valueOf(MapIcon.NAME_PREFIX_FACILITY + facilityType.getTypeId());
        }
        catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for any name with no constant, e.g. type id
            // 17, 25 or anything above 27. That exception is caught here, logged as a warning and
            // turned into the fallback.
            TwLog.w(MapIcon.class, "Can't find icon for facility type: " + facilityType + ". Returning default...");
            facilityIcon = MapIcon.FACILITY_0;
        }
        
        return facilityIcon;
    }

    /**
     * Maps each of the six listed pin shapes to a custom pin constant; HOUSE gives CUSTOM_PIN_5,
     * which is typed ADDRESS_PIN. Any other value returns null after logging an error, so callers
     * must check the result. A null pinType throws NullPointerException at the switch.
     */
    public static MapIcon getForCustomPin(PlaceItemPinType pinType) {
        MapIcon mapIcon;

        switch (pinType) {
        case DEFAULT:
            mapIcon = CUSTOM_PIN_0;
            break;
        case CROSS:
            mapIcon = CUSTOM_PIN_1;
            break;
        case HEART:
            mapIcon = CUSTOM_PIN_2;
            break;
        case DIAMOND:
            mapIcon = CUSTOM_PIN_3;
            break;
        case STAR:
            mapIcon = CUSTOM_PIN_4;
            break;
        case HOUSE:
            mapIcon = CUSTOM_PIN_5;
            break;
        default:
            mapIcon = null;
            TwLog.e(MapIcon.class, "Can't find icon for PlaceItemPinType - " + pinType);
        }

        return mapIcon;
    }
}
