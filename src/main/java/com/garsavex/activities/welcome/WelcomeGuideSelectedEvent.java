/*
 * Posted on the event bus by the welcome selectors, pairing the chosen guide with the strategy
 * that found it. The guide is null when the nearest-guide search found no premium guide.
 */
package com.garsavex.activities.welcome;

import com.garsavex.models.Guide;

public class WelcomeGuideSelectedEvent {

    private Guide mGuide;
    private WelcomeGuideSelectionStrategy mStrategy;

    public WelcomeGuideSelectedEvent(Guide guide, WelcomeGuideSelectionStrategy strategy) {
        mGuide = guide;
        mStrategy = strategy;
    }

    public Guide getGuide() {
        return mGuide;
    }

    public WelcomeGuideSelectionStrategy getStrategy() {
        return mStrategy;
    }
}
