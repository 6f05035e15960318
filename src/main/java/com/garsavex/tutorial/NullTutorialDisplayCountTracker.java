/*
 * A tracker that stores nothing. Each method only writes a TwLog line. Queries report zero, an
 * empty map or false, and shouldDisplay returns false, so no tutorial is ever approved for display
 * through it.
 */
package com.garsavex.tutorial;

import com.garsavex.helpers.TwLog;

import java.util.Collections;
import java.util.Map;

public final class NullTutorialDisplayCountTracker implements TutorialDisplayCountTracker {

    @Override
    public boolean wasDisplayed(Tutorial tutorial) {
        TwLog.i(getClass(), "wasDisplayed called for tutorial: " + tutorial);
        return false;
    }

    @Override
    public void incrementDisplayCount(Tutorial tutorial) {
        TwLog.i(getClass(), "resetTutorialDisplayCount called for tutorial: " + tutorial);
    }

    @Override
    public int getTotalDisplayCount(Tutorial tutorial) {
        TwLog.i(getClass(), "getTotalDisplayCount called for tutorial: " + tutorial);
        return 0;
    }

    @Override
    public Map<TutorialDisplayCondition, Integer> getDisplayCountsByCondition(Tutorial tutorial) {
        TwLog.i(getClass(), "getDisplayCountsByCondition called for tutorial: " + tutorial);
        // Collections.emptyMap is immutable, so callers must not put entries into the result.
        return Collections.emptyMap();
    }

    @Override
    public boolean shouldDisplay(Tutorial tutorial) {
        TwLog.i(getClass(), "shouldDisplay called for tutorial: " + tutorial);
        // This false blocks display outright; the zero counts alone would have allowed it.
        return false;
    }

    @Override
    public void resetDisplayCount(Tutorial tutorial) {
        TwLog.i(getClass(), "resetDisplayCount called for tutorial: " + tutorial);
    }

    @Override
    public void resetAllDisplayCounts() {
        TwLog.i(getClass(), "resetAllDisplayCounts called.");
    }
}
