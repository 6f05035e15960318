package com.garsavex.activities.nearmenow;

import android.content.Context;

import com.garsavex.R;

import java.util.HashMap;

public final class FacilityTypeDecorationHelper {
    /**
     * Only successful lookups are cached, so a missing icon repeats getIdentifier on every call.
     * The map is unsynchronized, so callers are expected on one thread.
     */
    private static final HashMap<Integer, Integer> FACILITY_LIST_ICON_RES_ID_CACHE = new HashMap<>();

    private static final String FACILITY_TYPE_LIST_ITEM_ICON_PATTERN = "ic_list_facility_%d";
    private static final int DEFAULT_FACILITY_TYPE_LIST_ICON_RES_ID = R.drawable.ic_list_facility_0;
    /**
     * Returns the drawable resource ID for the given facility type or the default icon if it could not be found.
     *
     * @param facilityTypeId ID of the facility type
     * @param context        {@link android.content.Context} to load the icon from
     * @return The drawable resource ID for the given facility type or the default icon if it could not be found.
     */
    public static int getFacilityTypeListItemIconResId(int facilityTypeId, Context context) {
        return getFacilityTypeIcon(facilityTypeId, FACILITY_TYPE_LIST_ITEM_ICON_PATTERN, FACILITY_LIST_ICON_RES_ID_CACHE, DEFAULT_FACILITY_TYPE_LIST_ICON_RES_ID, context);
    }


    /**
     * Returns the drawable resource ID for a facility type
     *
     * @param facilityTypeId      ID of the facility type
     * @param iconNamePattern     Icon name pattern to retrieve the icon
     * @param cache               Cache to store the resource ID in
     * @param defaultIconResId    Default icon resource ID to return in case the icon could not be found
     * @param context             {@link android.content.Context} to load the resources from
     * @return The drawable resource ID for the icon
     */
    private static int getFacilityTypeIcon(int facilityTypeId, String iconNamePattern, HashMap<Integer, Integer> cache, int defaultIconResId, Context context) {
        Integer resId = cache.get(facilityTypeId);
        if (resId == null) {
            // The type id fills the pattern, e.g. id 7 looks up the drawable named
            // ic_list_facility_7; getIdentifier returns 0 when no such resource exists.
            resId = context.getResources().getIdentifier(String.format(iconNamePattern, facilityTypeId), "drawable", context.getPackageName());
            if (resId != 0) {
                cache.put(facilityTypeId, resId);
            } else {
                // The default is returned without caching it.
                resId = defaultIconResId;
            }
        }
        return resId;
    }
}
