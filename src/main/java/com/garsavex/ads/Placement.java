package com.garsavex.ads;

/**
 * Where in the app an ad is shown; the keyword is part of the ad unit path.
 */
public enum Placement {
    GUIDE("Guide"),
    GUIDE_DOWNLOAD("GuideDownload"),
    GUIDE_NAVIGATION("GuideNavigation");

    private final String keyword;

    Placement(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Returns the keyword, so string concatenation gives "GuideDownload" rather than
     * "GUIDE_DOWNLOAD".
     */
    @Override
    public String toString() {
        return keyword;
    }
}
