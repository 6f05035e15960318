package com.garsavex.activities.placedetail;

import com.garsavex.models.FactType;

/**
 * Represents a form entry that provides information about the details of a POI.
 */
public final class FactItem extends PoiFeedbackItem {

    /**
     * The FactType represented by this FactItem.
     */
    public final FactType factType;

    /**
     * Adds the FactType to the base feedback item data. Everything else is passed straight to the
     * superclass.
     */
    FactItem(final FactType factType, final String name, final int icon, final String value, final int sourceId) {
        super(PoiFeedbackItemType.FACT, name, icon, value, sourceId);

        this.factType = factType;
    }
}
