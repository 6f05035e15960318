package com.garsavex.view.filtering;

import android.content.Context;

import com.garsavex.models.SSCFilterable;

import java.io.Serializable;
import java.util.List;

/**
 * Manage filters data and it's all values and names
 */
public interface IFilterItemsContainer extends Serializable {

    /**
     * @param context - app's context
     * @return string name of filterable items
     */
    String getName(Context context);

    /**
     * @return list of filterable items values
     */
    List<SSCFilterable> getValues();

    /**
     * @param values - values to replace the current ones
     */
    void setValues(List<SSCFilterable> values);

    /**
     * @return current selected value
     */
    SSCFilterable getSelectedValue();

    /**
     * @param item to be set as selected
     */
    void setSelected(SSCFilterable item);

    /**
     * Adds value
     * @param value - value to add
     */
    void addValue(SSCFilterable value);

}
