/*
 * Holds the sort choices for the sort row, and the first added value counts as the selection until
 * another is set. getValues returns a copy of the internal list, while setValues replaces its
 * contents in place and ignores null. Callers must check for values before asking for the
 * selection, and every value must be an SscSortOption for getSelectedSortOption to cast it.
 */
package com.garsavex.view.filtering;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.SSCFilterable;
import com.garsavex.models.SscSortOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents sort and order options for filter item
 */

public class SscSortItemContainer implements IFilterItemsContainer {

    private static final long serialVersionUID = -4544978554825758531L;
    private List<SSCFilterable> mValues;
    private SSCFilterable mSelectedValue;

    public SscSortItemContainer() {
        mValues = new ArrayList<>();
    }

    @Override
    public void addValue(SSCFilterable item) {
        mValues.add(item);
    }

    @Override
    public SSCFilterable getSelectedValue() {
        // With no values there is no fallback, so this throws rather than returning null.
        if (mValues == null || mValues.isEmpty()) { //shouldn't be
            throw new IllegalStateException("Trying to get selected value from empty sort item container");
        }
        // For example, with values [A, B] and nothing set, this returns A.
        return mSelectedValue != null ? mSelectedValue :  mValues.get(0);
    }

    @Override
    public void setSelected(SSCFilterable value) {
        mSelectedValue = value;
    }

    @Override
    public List<SSCFilterable> getValues() {
        return new ArrayList<>(mValues);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.ssc_filter_sort_by);
    }

    /**
     * Throws ClassCastException if a value that is not an SscSortOption was added.
     */
    public SscSortOption getSelectedSortOption() {
        return (SscSortOption)getSelectedValue();
    }

    @Override
    public void setValues(List<SSCFilterable> values) {
        if (values != null) {
            mValues.clear();
            mValues.addAll(values);
        }
    }
}
