/*
 * A fixed tutorial that is shown at most once in total, has no per-condition limits, and is not
 * dismissed by a tap anywhere.
 */
package com.garsavex.tutorial;

import com.garsavex.R;

import java.util.Collections;
import java.util.List;

public class MultiChoiceOnIconTapTutorial implements Tutorial {

    @Override
    public int getMessageResId() {
        return R.string.tutorial_header_multi_choice_icon_tap;
    }

    @Override
    public int getDismissButtonLabelResId() {
        return R.string.empty;
    }

    @Override
    public boolean isDismissOnTapAnywhere() {
        return false;
    }

    @Override
    public int getTotalMaxDisplayCount() {
        // With the shared-preferences tracker, shouldDisplay returns false once the stored total
        // reaches 1.
        return 1;
    }

    @Override
    public List<TutorialDisplayCondition> getDisplayConditions() {
        return Collections.emptyList();
    }

    @Override
    public String getId() {
        // Used as the preference key for its counts, so renaming it leaves the counts stored under
        // the old id behind.
        return "MULTI_CHOICE_ON_ICON_TAP";
    }
}
