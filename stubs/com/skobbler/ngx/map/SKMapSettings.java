// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map;

public class SKMapSettings {
    public enum SKMapFollowerMode { NONE, POSITION_PLUS_HEADING }

    /**
     * Every setter here ignores its argument; the SDK's settings change how its map behaves.
     */
    public void setMapRotationEnabled(boolean enabled) {
    }

    public void setMapPanningEnabled(boolean enabled) {
    }

    public void setFollowerMode(SKMapFollowerMode followerMode) {
    }

    public void setZoomWithAnchorEnabled(boolean enabled) {
    }

    public void setCityPoisShown(boolean shown) {
    }

    public void setGeneratedPoisShown(boolean shown) {
    }

    public void setImportantPoisShown(boolean shown) {
    }

    public void setCurrentPositionShown(boolean shown) {
    }

    public void setOrientationIndicatorType(SKMapSurfaceView.SKOrientationIndicatorType type) {
    }

    public void setMapInternationalizationSettings(SKMapInternationalizationSettings settings) {
    }
}
