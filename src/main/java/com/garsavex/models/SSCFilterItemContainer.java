/*
 * Holds one filter for the IFilterItemsContainer interface: its id, name, type, list of selectable
 * values and current choice. Values are added or replaced, optionally sorted, and one is marked
 * selected; until a value is selected, the first value stands in for it. Equality ignores the name
 * and the value list.
 */
package com.garsavex.models;

import android.content.Context;

import com.garsavex.view.filtering.IFilterItemsContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SSCFilterItemContainer implements Serializable, IFilterItemsContainer {

    public enum SSCFilterItemType {
        Unknown, Hardfact, Category
    }

    private static final long serialVersionUID = -2544271991100501634L;
    private int id;
    private String name;
    private List<SSCFilterable> values = new ArrayList<SSCFilterable>();
    private SSCFilterable mSelectedValue;
    private SSCFilterItemType filterType;

    public SSCFilterItemContainer(SSCFilterItemType type) {
        filterType = type;
    }

    // Copy Constructor
    public SSCFilterItemContainer(SSCFilterItemContainer item) {
        filterType = item.getFilterItemType();
        mSelectedValue = item.mSelectedValue;
        // The copy shares the same list object, so adding to or sorting either container's values
        // changes both.
        values = item.values;
        id = item.id;
        name = item.name;
    }

    public SSCFilterItemType getFilterItemType() {
        return filterType;
    }

    @Override
    public String getName(Context context) {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int sscFactId) {
        this.id = sscFactId;
    }

    @Override
    public List<SSCFilterable> getValues() {
        return values;
    }

    @Override
    public void setValues(List<SSCFilterable> values) {
        // Null is ignored, so values is never null and the other methods use it without a check.
        if (values != null) this.values = values;
    }

    @Override
    public void addValue(SSCFilterable filterableItem) {
        values.add(filterableItem);
    }

    public void sortValues(Comparator<SSCFilterable> comp) {
        Collections.sort(values, comp);
    }

    @Override
    public SSCFilterable getSelectedValue() {
        // With nothing selected the first value is returned; if the list is empty as well, get(0)
        // throws IndexOutOfBoundsException.
        return mSelectedValue != null ? mSelectedValue : values.get(0);
    }

    @Override
    public void setSelected(SSCFilterable item) {
        mSelectedValue = item;
    }

    public boolean isValid() {
        // Reads the stored selection, not the getSelectedValue fallback, so an unselected
        // container is invalid; a selected value with id 0, equal to DEFAULT_FACT_ALL__ID, is
        // invalid too.
        return mSelectedValue != null && mSelectedValue.getId() != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SSCFilterItemContainer that = (SSCFilterItemContainer) o;

        if (id != that.id) return false;
        if (mSelectedValue != null) {
            return mSelectedValue.equals(that.mSelectedValue);
        } else {
            // Without a selection on either side, the filter types must also match.
            return that.mSelectedValue == null && filterType == that.filterType;
        }

    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (mSelectedValue != null ? mSelectedValue.hashCode() : 0);
        result = 31 * result + (filterType != null ? filterType.hashCode() : 0);
        return result;
    }
}
