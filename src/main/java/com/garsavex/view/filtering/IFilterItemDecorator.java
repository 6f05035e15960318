package com.garsavex.view.filtering;

import android.content.Context;

import com.garsavex.models.SSCFilterable;

/**
 * Handles writing of values in human readable form for display
 */
public interface IFilterItemDecorator {

    /**
     * Decorate raw item value according to it's specifying
     *
     * @param item - item for decoration
     * @param context - context
     * @return decorated results
     */
    String getDisplayValue(SSCFilterable item, Context context);

}
