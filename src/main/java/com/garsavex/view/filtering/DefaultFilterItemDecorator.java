package com.garsavex.view.filtering;

import android.content.Context;
import android.content.res.Resources;

import com.garsavex.helpers.DecorationHelper;
import com.garsavex.models.FactType;
import com.garsavex.models.SSCFilterable;

/**
 *  Handles writing of values in human readable form for display
 */
public class DefaultFilterItemDecorator implements IFilterItemDecorator {

    /**
     * Star and price rewriting applies only when the item's id matches the fact type and the value
     * passes the validator; anything else comes back unchanged.
     */
    @Override
    public String getDisplayValue(SSCFilterable item, Context context) {
        Resources res = context.getResources();

        if (item.getId() == FactType.CLASSIFICATION.getId()) { //handle star rating values

            if (FilterValuesValidator.isStarRatingValue(item.getValue(context))){
                return DecorationHelper.getStarRating(res, item.getValue(context));
            }
        } else if (item.getId() == FactType.PRICE_LEVEL.getId()) { //handle price level values

            if (FilterValuesValidator.isPriceLevel(item.getValue(context))){
                return DecorationHelper.getPriceLevel(res, item.getValue(context));
            }
        }

        // Falls back to the raw value, which may be valid in some cases.
        return item.getValue(context); //fallback don't change actual value, may be valid in some cases
    }

}
