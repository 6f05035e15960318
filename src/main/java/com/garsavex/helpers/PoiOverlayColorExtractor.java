/*
 * Turns a POI's image-overlay facts into a list of color ints. The context overload queries the
 * fact table for overlay facts matching the POI's location, guide, trip and language, then hands
 * them to the list overload. That overload keeps only overlay facts and parses each value with
 * safeParseColor. Values that are empty or unparseable are logged and skipped, so the result can
 * be shorter than the fact list.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garsavex.database.DatabaseHelper;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A static helper class encapsulating overlay color extraction from POIs. Colors are parsed with
 * {@link Color#parseColor(String)}, e.g.:
 * <ul>
 * <li>"#FFFFFF" => 6-digit HEX color white</li>
 * <li>"Blue" => named color blue</li>
 * </ul>
 */
public class PoiOverlayColorExtractor {

    /**
     * Throws so the class is used only through its static methods.
     */
    private PoiOverlayColorExtractor() {
        throw new InstantiationError("This class should not be instantiated!");
    }

    public static List<Integer> extract(final ServerSideChapter poi, final Context context) {
        List<Integer> result;

        if (poi == null) {
            throw new IllegalArgumentException("The poi must not be null!");
        }

        // A chapter that is not a POI is rejected before any query runs.
        if (!poi.isPoi()) {
            throw new RuntimeException("The POI must not be null!");
        }

        try {
            final List<Fact> factsList = DatabaseHelper
                    .getInstance(context.getApplicationContext())
                    .getFactDao()
                    .queryBuilder()
                    .where()
                    .eq("locationId", poi.getLocationId())
                    .and()
                    .eq("guideId", poi.getGuideId())
                    .and()
                    .eq("tripId", poi.getTripId())
                    .and()
                    .eq("language", poi.getLanguage())
                    .and()
                    .eq("typeId", FactType.POI_IMAGE_OVERLAY.getId())
                    .query();

            // The list overload filters by type again, which has no effect here since the query
            // already matched that type.
            result = extract(factsList);
        }
        catch (SQLException sqle) {
            sqle.printStackTrace();
            // The empty list is immutable, so a caller that adds to the result after a database
            // error gets an UnsupportedOperationException.
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Facts must not be null, and colors keep the fact order. For example, values "#FFFFFF", ""
     * and "Blue" give two entries, opaque white and opaque blue, and one error log.
     */
    public static List<Integer> extract(final List<Fact> facts) {
        final List<Integer> colors = new ArrayList<Integer>();
        for (final Fact fact : facts) {
            if (fact.getTypeEnum() == FactType.POI_IMAGE_OVERLAY) {
                final Integer color = safeParseColor(fact.getValue());
                if (color != null) {
                    colors.add(color);
                }
                else {
                    TwLog.e(PoiOverlayColorExtractor.class, "Could not add overlay color for POI: " + fact.getLocationId());
                }
            }
        }
        return colors;
    }

    /**
     * Returns null instead of throwing, so one bad value drops only its own color.
     */
    private static Integer safeParseColor(final String colorString) {
        Integer result;
        if (TextUtils.isEmpty(colorString)) {
            TwLog.e(PoiOverlayColorExtractor.class, "Empty color string, could not parse overlay color!");
            result = null;
        }
        else {
            // safe to parse color
            try {
                // Accepts #RRGGBB, #AARRGGBB and the named colors that Color knows, and throws
                // IllegalArgumentException for anything else.
                result = Color.parseColor(colorString);
            }
            catch (IllegalArgumentException e) {
                TwLog.e(PoiOverlayColorExtractor.class, "Invalid overlay color string: " + colorString);
                result = null;
            }
        }
        return result;
    }

}
