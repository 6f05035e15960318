/*
 * Yields a guide card's name by reading it from the card's guide data model.
 */
package com.garsavex.helpers;

import com.garsavex.activities.guide.GuideCardModel;

public class GuideCardModelNameExtractor implements ObjectPropertyExtractor<GuideCardModel, String> {
    @Override
    public String extract(GuideCardModel object) {
        return object.getGuideDataModel().getName();
    }
}
