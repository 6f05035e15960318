/*
 * A placeholder Tutorial with an empty id and no conditions, no practical total limit, and
 * dismissal on any tap.
 */
package com.garsavex.tutorial;

import com.garsavex.R;

import java.util.Collections;
import java.util.List;

public final class NullTutorial implements Tutorial {

    @Override
    public String getId() {
        return "";
    }

    @Override
    public int getMessageResId() {
        return R.string.empty;
    }

    @Override
    public int getDismissButtonLabelResId() {
        return R.string.empty;
    }

    @Override
    public int getTotalMaxDisplayCount() {
        // An int count cannot exceed this, so the tracker's total check blocks only at exactly
        // MAX_VALUE.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isDismissOnTapAnywhere() {
        return true;
    }

    @Override
    public List<TutorialDisplayCondition> getDisplayConditions() {
        return Collections.emptyList();
    }
}
