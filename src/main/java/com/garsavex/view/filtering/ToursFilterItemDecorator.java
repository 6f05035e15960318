/*
 * Turns tour price and tour duration filter values into localized labels. Any other fact id, or
 * any value that fails FilterValuesValidator, is shown as the raw value. Price labels come from
 * one of two six-entry tables, chosen by the user's preferred currency code, and duration labels
 * come from a four-entry table.
 */
package com.garsavex.view.filtering;

import android.content.Context;
import android.content.res.Resources;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.models.FactType;
import com.garsavex.models.SSCFilterable;

/**
 *  Tours items have specific display strings for price and duration levels
 *  instead of just the raw numbers.
 *
 */
public class ToursFilterItemDecorator implements IFilterItemDecorator {

    /**
     * Indexed by duration minus one, so "1" gives the first entry and "4" the last.
     */
    private static final int[] TEXTS_TOUR_DURATION = {
            R.string.guided_tour_duration_1,
            R.string.guided_tour_duration_2,
            R.string.guided_tour_duration_3,
            R.string.guided_tour_duration_4};
    //price level texts used when the preferred currency is EUR
    private static final int[] TEXTS_TOUR_PRICE_EUR = {
            R.string.guided_tour_price_level_free,
            R.string.guided_tour_price_level_eur_1,
            R.string.guided_tour_price_level_eur_2,
            R.string.guided_tour_price_level_eur_3,
            R.string.guided_tour_price_level_eur_4,
            R.string.guided_tour_price_level_eur_5
    };
    /**
     * Used for every preferred currency code other than "EUR", including null, and indexed
     * directly by price level 0 to 5.
     */
    private static final int[] TEXTS_TOUR_PRICE_ALL = {
            R.string.guided_tour_price_level_free,
            R.string.guided_tour_price_level_1,
            R.string.guided_tour_price_level_2,
            R.string.guided_tour_price_level_3,
            R.string.guided_tour_price_level_4,
            R.string.guided_tour_price_level_5
    };

    @Override
    public String getDisplayValue(SSCFilterable item, Context context) {
        String resultValue;
        int factId = item.getId();
        String value = item.getValue(context);

        if (factId == FactType.TOUR_PRICE_FILTER.getId()) { //handle user price level

            // Validation keeps the number in range, because getTourPrice and getTourDuration parse
            // it again and index their tables without checks.
            if (FilterValuesValidator.isValidTourPrice(value)) {
                resultValue = getTourPrice(value, context);
            } else {
                resultValue = value;
            }
        } else if (factId == FactType.TOUR_DURATION_FILTERING.getId()) {

            if (FilterValuesValidator.isValidTourDuration(value)) {
                resultValue = getTourDuration(value, context.getResources());
            } else {
                resultValue = value;
            }
        } else {
            resultValue = value;
        }
        return resultValue;
    }

    private String getTourPrice(String value, Context context) {
        String resultValue;
        int priceLevel = Integer.parseInt(value);
        // The currency is read on every call, so the labels follow the current preference.
        String currency = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        if ("EUR".equals(currency)) {
            resultValue = context.getString(TEXTS_TOUR_PRICE_EUR[priceLevel]);
        } else {
            resultValue = context.getString(TEXTS_TOUR_PRICE_ALL[priceLevel]);
        }
        return resultValue;
    }

    private String getTourDuration(String value, Resources res) {
        int durationLevel = Integer.parseInt(value);
        // For example, "2" becomes index 1, the second duration text.
        return res.getString(TEXTS_TOUR_DURATION[durationLevel - 1]);
    }

}
