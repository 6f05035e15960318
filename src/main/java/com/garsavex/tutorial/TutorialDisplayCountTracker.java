/*
 * Records how often each tutorial was displayed, in total and per condition, and decides from
 * those counts whether it may display again.
 */
package com.garsavex.tutorial;

import java.util.Map;

public interface TutorialDisplayCountTracker {

    boolean wasDisplayed(Tutorial tutorial);

    void incrementDisplayCount(Tutorial tutorial);

    int getTotalDisplayCount(Tutorial tutorial);

    Map<TutorialDisplayCondition, Integer> getDisplayCountsByCondition(Tutorial tutorial);

    boolean shouldDisplay(Tutorial tutorial);

    void resetDisplayCount(Tutorial tutorial);

    void resetAllDisplayCounts();
}
