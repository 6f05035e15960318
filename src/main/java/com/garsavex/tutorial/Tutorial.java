/*
 * Describes one tutorial: an id for counting, its message and dismiss-label resources, its display
 * limits and how it is dismissed.
 */
package com.garsavex.tutorial;

import java.util.List;

public interface Tutorial {

    String getId();

    int getMessageResId();

    int getDismissButtonLabelResId();

    int getTotalMaxDisplayCount();

    boolean isDismissOnTapAnywhere();

    List<TutorialDisplayCondition> getDisplayConditions();
}
