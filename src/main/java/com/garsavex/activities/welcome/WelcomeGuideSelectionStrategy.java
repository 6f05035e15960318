/*
 * Maps each selection strategy to the selector class that runs it and to a flag telling whether it
 * is started again even when it is already the current strategy.
 */
package com.garsavex.activities.welcome;

public enum WelcomeGuideSelectionStrategy {
    NEAREST(NearestGuideSelector.class, true),
    LAST_OPENED(LastOpenedGuideSelector.class, true),
    SINGLE_GUIDE_APP(SingleGuideAppSelector.class, false),
    GUIDE_ID(GuideByIdSelector.class, false),
    NONE(null, false);

    private Class<? extends WelcomeGuideSelector> mType;
    private boolean mShouldRefresh;

    WelcomeGuideSelectionStrategy(Class<? extends WelcomeGuideSelector> type, boolean shouldRefresh) {
        mType = type;
        mShouldRefresh = shouldRefresh;
    }

    public boolean shouldRefresh() {
        return mShouldRefresh;
    }

    /**
     * Creates a new selector each time through its no-argument constructor, wrapping reflection
     * failures in IllegalStateException.
     */
    public WelcomeGuideSelector newSelector() {
        try {
            return mType.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new IllegalStateException("Could not instantiate welcome guide selector for selection strategy: " + this.name(), ex);
        }
    }
}
