package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.garsavex.R;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class providing various methods related to Trip Planner UI elements that are reused in several layouts.
 */
public class TripPlannerDecorationHelper {

    /**
     * Opaque black, kept separate from TRIP_COLORS so it never counts toward least-used selection.
     */
    public static final int MY_PINS_TRIP_COLOR = 0xFF000000;

    /**
     * A LinkedHashSet keeps insertion order, which decides ties in getLeastUsedColor.
     */
    public static final Set<Integer> TRIP_COLORS = new LinkedHashSet<Integer>(Arrays.asList(0xFF326EE8, 0xFF2CAF85,
            0xFFFF9501, 0xFFD44000, 0xFF99161B));

    private TripPlannerDecorationHelper() {
        throw new IllegalAccessError("This should never be instantiated");
    }

    /**
     * Get the path of the hero image for the given {@link PlaceListItem}.
     *
     * @param placeListItem The {@code PlaceListItem}.
     * @param guideId ID of {@code Guide}.
     * @param context   A {@code Context}.
     * @return  May be null!
     */
    @Nullable
    public static String getHeroImagePath(@Nullable PlaceListItem placeListItem,
                                          int guideId, @NonNull Context context) {
        String heroImagePath = null;
        if (placeListItem == null) {
            // no PlaceListItem -> use the location image of the Guide
            heroImagePath = PhotoManager.getLocationImagePath(
                    context, guideId, PhotoManager.getInstance().getSmallCardImageFormat());
        } else {
            switch (placeListItem.getType()) {
                case GARSAVEX_LOCATION:
                    // Without a LOCATION_ID the path stays null even for a location item.
                    Integer locationId = placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID);
                    if (locationId != null) {
                        heroImagePath = PhotoManager.getLocationImagePath(
                                context, locationId, PhotoManager.getInstance().getSmallCardImageFormat());
                    }
                    break;
                default:
                    // no hero image for PlaceListItems of other types
                    break;
            }
        }

        return heroImagePath;
    }

    /**
     * Get the resource ID of the hero image drawable for the given {@link PlaceListItem}.
     *
     * @param placeListItem The {@code PlaceListItem}.
     */
    @DrawableRes
    public static int getHeroImageResId(@Nullable PlaceListItem placeListItem) {
        @DrawableRes int heroImageResId = R.drawable.empty;

        if (placeListItem != null) {
            switch (placeListItem.getType()) {
                case PIN:
                    heroImageResId = R.drawable.bg_map_snapshot_fallback;
                    break;
                default:
                    // no fallback image
                    break;
            }
        }

        return heroImageResId;
    }

    /**
     * Get the resource ID of the map shape drawable for the given {@link PlaceListItem}.
     *
     * @param placeListItem The {@code PlaceListItem}.
     */
    @DrawableRes
    public static int getMapShapeResId(@Nullable PlaceListItem placeListItem) {
        @DrawableRes int mapShapeResId = R.drawable.empty;

        if (placeListItem != null) {
            switch (placeListItem.getType()) {
                case PIN:
                    mapShapeResId = R.drawable.ic_custom_pin_background;
                    break;
                default:
                    // no map shape for PlaceListItems of other types
                    break;
            }
        }

        return mapShapeResId;
    }

    /**
     * Get the resource ID of the map icon drawable for the given {@link PlaceListItem}.
     *
     * @param placeListItem The {@code PlaceListItem}.
     */
    @DrawableRes
    public static int getMapIconResId(@Nullable PlaceListItem placeListItem) {
        @DrawableRes int mapIconResId = R.drawable.empty;

        if (placeListItem != null) {
            switch (placeListItem.getType()) {
                case PIN:
                    Integer pinTypeId = placeListItem.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
                    // A missing pin type falls back to id 0 for the lookup.
                    mapIconResId = getCustomPinIconResId(pinTypeId == null ? 0 : pinTypeId);
                    break;
                default:
                    break;
            }
        }

        return mapIconResId;
    }

    /**
     * Get the resource ID of the drawable of the icon for a pin PlaceListItem with the given
     * {@link PlaceListItemDataType#PIN_TYPE_ID}.
     *
     * @param pinTypeId ID of the corresponding pin type.
     */
    @DrawableRes
    public static int getCustomPinIconResId(int pinTypeId) {
        return PlaceItemPinType.getById(pinTypeId).getDrawableResId();
    }

    /**
     * Returns the color that is used the least within the curent set of {@link PlaceList}s. If n colors in
     * {@link #TRIP_COLORS} are used equally, the first color in {@link #TRIP_COLORS} is returned.
     *
     * @param currentPlaceLists Current set of {@code PlaceList}s that may contain undesirable colors.
     */
    @ColorInt
    public static int getLeastUsedColor(@NonNull List<PlaceList> currentPlaceLists) {
        // determine color usage counts
        Map<Integer, Integer> colorUsageCountMap = new LinkedHashMap<>();
        // Every palette color starts at zero, so unused colors can win.
        for (int tripColor : TRIP_COLORS) {
            colorUsageCountMap.put(tripColor, 0);
        }

        for (PlaceList placeList : currentPlaceLists) {
            int tripColor = placeList.getColor();
            Integer oldValue = colorUsageCountMap.get(tripColor);
            // Colors outside the palette, such as MY_PINS_TRIP_COLOR, are ignored.
            if (oldValue != null) {
                colorUsageCountMap.put(tripColor, oldValue + 1);
            }
        }

        // convert Map into list and sort it
        List<Map.Entry<Integer, Integer>> colorUsageCountEntries = new ArrayList<>(colorUsageCountMap.entrySet());
        // Collections.sort is stable, so equal counts keep palette order; e.g. counts 1,0,0,1,0
        // return the second color.
        Collections.sort(colorUsageCountEntries, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> entry1, Map.Entry<Integer, Integer> entry2) {
                return entry1.getValue().compareTo(entry2.getValue());
            }
        });
        // The palette is never empty, so index 0 exists even for an empty list.
        return colorUsageCountEntries.get(0).getKey();
    }

    /**
     * Get the subtitle text of the card for the given {@link PlaceList}.
     *
     * @param childCount A {@link PlaceList}'s {@link PlaceListItem} count (not including separator items).
     * @param context   A {@code Context}.
     * @return  May be null.
     */
    @Nullable
    public static String getPlaceListCardSubtitle(@IntRange(from = 0) int childCount,
                                                  @NonNull Context context) {
        @StringRes int stringId;
        // Zero items gives no subtitle; negative counts fall to the plural string.
        switch (childCount) {
            case 0:
                return null;
            case 1:
                stringId = R.string.common_location_count_single;
                break;
            default:
                stringId = R.string.common_location_count_multiple;
        }

        return context.getString(stringId, childCount);
    }

    /**
     * Get the resource ID of the context menu resource for the card of the given {@link PlaceList}.
     *
     * @param placeList The {@link PlaceList}.
     */
    @MenuRes
    public static int getPlaceListCardContextMenuResId(@NonNull PlaceList placeList) {
        @MenuRes int menuResId;

        if (placeList.isMyPinsList()) {
            menuResId = R.menu.menu_card_place_list_my_pins;
        } else {
            menuResId = R.menu.menu_card_place_list;
        }

        return menuResId;
    }

    /**
     * Get a new instance of {@link com.garsavex.activities.tripplanner.PlaceListCardModel}.
     *
     * @param placeList The {@link PlaceList}.
     * @param isUnsynced    {@code true}, if the {@code PlaceList} has unsynced changes.
     * @param firstNonSeparatorChild  The first non-separator {@link PlaceListItem} of the {@code PlaceList}.
     * @param nonSeparatorChildren  Number of non-separator children of the {@link PlaceList}.
     * @param context   A {@link Context}.
     */
    public static PlaceListCardModel newPlaceListCardModel(
            @NonNull PlaceList placeList,
            boolean isUnsynced,
            @Nullable PlaceListItem firstNonSeparatorChild,
            int nonSeparatorChildren,
            @NonNull Context context) {
        // The My Pins list shows a localized fixed name instead of its stored one.
        return new PlaceListCardModel(placeList.getPlaceListId(),
                placeList.isMyPinsList() ? context.getString(R.string.trip_planner_my_pins_name) : placeList.getName(),
                getPlaceListCardSubtitle(nonSeparatorChildren, context),
                placeList.getColor(),
                getHeroImagePath(firstNonSeparatorChild, placeList.getGuideId(), context),
                getHeroImageResId(firstNonSeparatorChild),
                getMapShapeResId(firstNonSeparatorChild),
                getMapIconResId(firstNonSeparatorChild),
                getPlaceListCardContextMenuResId(placeList),
                getPlaceListSyncState(isUnsynced, placeList.getUserId()));
    }

    @NonNull
    public static PlaceListSyncState getPlaceListSyncState(boolean isUnsynced, long userId) {
        PlaceListSyncState syncState;
        // A user id of 0 means the list has no owner on the server, so it counts as never synced
        // whatever isUnsynced says.
        if (userId == 0L) {
            syncState = PlaceListSyncState.NEVER_SYNCED;
        } else {
            syncState = isUnsynced ? PlaceListSyncState.UNSYNCED : PlaceListSyncState.SYNCED;
        }
        return syncState;
    }

    @NonNull
    public static String getPlaceListsLastSyncedMessage(long lastSynced, @NonNull Context context) {
        // lastSynced is in seconds; the current time is converted to match.
        long timeSinceLastSync = (System.currentTimeMillis() / 1000) - lastSynced;

        String message;
        // Under 60 seconds, e.g. 59, divides to 0 and gives the short message; clock skew making
        // the difference negative down to -59 also lands here.
        if (timeSinceLastSync / 60 == 0) {
            message = context.getString(R.string.common_last_synced_notification_less_than_a_minute);
        } else {
            message = context.getString(R.string.common_last_synced_notification,
                    DecorationHelper.getDurationText(context.getResources(), timeSinceLastSync, false,
                            false));
        }
        return message;
    }
}
