package com.garsavex.ads;

/**
 * An ad that can be shown on demand.
 */
public interface Ad {

    /**
     * Returns the ad type
     *
     * @return the ad type
     */
    AdType getType();

    /**
     * Call this method to show the ad immediately.
     */
    void show();

    /**
     * Call this method to check if the ad has been shown.
     *
     * @return true if the ad is shown, false otherwise.
     */
    boolean isShown();

}
