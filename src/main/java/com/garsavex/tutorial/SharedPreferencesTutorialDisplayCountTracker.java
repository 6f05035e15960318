/*
 * Keeps persistent display counts in the user shared preferences, reached through the
 * DataController singleton, so separate tracker instances see the same data. Each tutorial has one
 * total count under its id, plus one count per condition under the key id + "_" + key + ":" +
 * value. shouldDisplay compares the total against the tutorial's limit and each condition count
 * against that condition's own limit. The counts only advance when incrementDisplayCount is called
 * once per display.
 */
package com.garsavex.tutorial;

import com.garsavex.DataController;
import com.garsavex.helpers.UserSharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SharedPreferencesTutorialDisplayCountTracker implements TutorialDisplayCountTracker {

    @Override
    public boolean wasDisplayed(Tutorial tutorial) {
        // Looks only at the total; condition counts are not consulted.
        return getTotalDisplayCount(tutorial) > 0;
    }

    @Override
    public void incrementDisplayCount(Tutorial tutorial) {
        final String tutorialId = tutorial.getId();
        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        preferences.incrementTutorialDisplayCount(tutorial.getId());

        final List<TutorialDisplayCondition> conditions = tutorial.getDisplayConditions();
        for (final TutorialDisplayCondition condition : conditions) {
            // For example, tutorial id "T" with a guide condition for guide 42 increments the key
            // "T_GUIDE_ID:42" as well as the total under "T".
            preferences.incrementTutorialDisplayCount(tutorialId + "_" + condition.getKey() + ":" + condition.getValue());
        }
    }

    @Override
    public int getTotalDisplayCount(Tutorial tutorial) {
        return DataController.getInstance().getUserSharedPreferences().getTutorialDisplayCount(tutorial.getId());
    }

    @Override
    public Map<TutorialDisplayCondition, Integer> getDisplayCountsByCondition(Tutorial tutorial) {
        final String tutorialId = tutorial.getId();
        // Keyed by condition, so conditions that are equal collapse into one entry; they also map
        // to the same preference key and count.
        final Map<TutorialDisplayCondition, Integer> conditionalDisplayCountMap = new HashMap<>();
        final List<TutorialDisplayCondition> conditions = tutorial.getDisplayConditions();
        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        for (final TutorialDisplayCondition condition : conditions) {
            conditionalDisplayCountMap.put(condition, preferences.getTutorialDisplayCount(tutorialId + "_" + condition.getKey() + ":" + condition.getValue()));
        }
        return conditionalDisplayCountMap;
    }

    @Override
    public boolean shouldDisplay(Tutorial tutorial) {
        final int totalDisplayCount = getTotalDisplayCount(tutorial);
        // For example, a limit of 1 with a stored total of 1 stops here; a limit of 0, the builder
        // default, blocks even a tutorial that was never shown.
        if (totalDisplayCount >= tutorial.getTotalMaxDisplayCount()) {
            return false;
        }

        final Set<Map.Entry<TutorialDisplayCondition, Integer>> conditionalDisplayEntries = getDisplayCountsByCondition(tutorial).entrySet();
        for (final Map.Entry<TutorialDisplayCondition, Integer> entry : conditionalDisplayEntries) {
            // Any single condition at its cap blocks display even when the total is under its
            // limit, for example guide count 2 of 2 with a total of 2 of 5.
            if (entry.getValue() >= entry.getKey().getMaxDisplayCount()) {
                return false;
            }
        }
        // With no conditions, only the total limit decides.
        return true;
    }

    @Override
    public void resetDisplayCount(Tutorial tutorial) {
        // Clears the total under the tutorial id and, as their keys start with that id, every
        // per-condition count.
        DataController.getInstance().getUserSharedPreferences().resetTutorialDisplayCount(tutorial.getId());
    }

    @Override
    public void resetAllDisplayCounts() {
        // Clears the counts of every tutorial, not just one.
        DataController.getInstance().getUserSharedPreferences().resetAllTutorialDisplayCounts();
    }
}
