/*
 * Range checks on filter values given as strings, each parsing the value as a decimal int and
 * returning false when it does not parse. Tour duration accepts 1 to 4 and tour price 0 to 5,
 * matching the table sizes that ToursFilterItemDecorator indexes with the parsed number. Star
 * rating accepts 1 to 5 and price level accepts any positive number. Only the two tour checks log
 * a parse failure.
 */
package com.garsavex.view.filtering;

import com.garsavex.helpers.TwLog;

/**
 * Validates values for filter items
 */
public class FilterValuesValidator {

    /**
     * Durations 1 to 4 become indexes 0 to 3 of a four-entry table after subtracting one.
     */
    public static final int TOUR_DURATION_MIN = 1;
    public static final int TOUR_DURATION_MAX = 4;
    /**
     * Prices 0 to 5 are used directly as indexes into six-entry tables, where 0 is the free level.
     */
    public static final int TOUR_PRICE_MIN = 0;
    public static final int TOUR_PRICE_MAX = 5;

    public static final int CLASSIFICATION_STARS_MIN = 1;
    public static final int CLASSIFICATION_STARS_MAX = 5;

    /**
     * For example, "3" gives true, "0" or "5" gives false, and "abc" or null gives false after
     * logging.
     */
    public static boolean isValidTourDuration(String value) {
        boolean result = true;
        try {
            int tourDuration = Integer.parseInt(value);
            if ( tourDuration < TOUR_DURATION_MIN || tourDuration > TOUR_DURATION_MAX) {
                result = false;
            }
        } catch (NumberFormatException e) {
        result = false;
        TwLog.e(FilterValuesValidator.class, "invalid tour duration value: " + value, e);
        }
        return result;
    }

    public static boolean isValidTourPrice(String value) {
        boolean result = false;
        try {
            int tourPrice = Integer.parseInt(value);
            if ( tourPrice >= TOUR_PRICE_MIN && tourPrice <= TOUR_PRICE_MAX) {
                result = true;
            }
        } catch (NumberFormatException e) {
            TwLog.e(FilterValuesValidator.class, "invalid tour price value: " + value, e);
        }
        return result;
    }

    /**
     * Only a lower bound applies: "7" passes, while "0" and "-1" fail.
     */
    public static boolean isPriceLevel(String value) {
        boolean result = false;
        try {
            if (Integer.parseInt(value) > 0) {
                result = true;
            }
        } catch (NumberFormatException e) {
            //do not care, just return false
        }
        return result;
    }

    public static boolean isStarRatingValue(String value) {
        boolean result = true;
        try {
            int intValue = Integer.parseInt(value);
            if (intValue < CLASSIFICATION_STARS_MIN || intValue > CLASSIFICATION_STARS_MAX) {
                result = false;
            }
        } catch (NumberFormatException e) {
            //do not care, just return false
            result = false;
        }
        return result;
    }

}
