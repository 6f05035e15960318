package com.garsavex.analytics;

/**
 * Screen view marker interface. Views can be logged with this.
 */
public interface ScreenView {

    /**
     * The screen's name
     */
    String getScreenName();
}
