/*
 * Supplies the default setup: a showcase-view overlay provider paired with the shared-preferences
 * count tracker, with new instances made on every call.
 */
package com.garsavex.tutorial;

import com.garsavex.tutorial.materialshowcaseview.MaterialShowcaseViewTutorialOverlayProvider;

public final class TutorialOverlayProviderFactory {

    public static TutorialOverlayProvider newDefaultProvider() {
        return new MaterialShowcaseViewTutorialOverlayProvider(newDefaultDisplayCountTracker());
    }

    /**
     * Each call creates a new tracker; the counts live in shared preferences, so all instances
     * read the same values.
     */
    public static TutorialDisplayCountTracker newDefaultDisplayCountTracker() {
        return new SharedPreferencesTutorialDisplayCountTracker();
    }
}
