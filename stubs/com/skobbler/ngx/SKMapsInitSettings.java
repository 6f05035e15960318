// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx;

import com.skobbler.ngx.map.SKMapViewStyle;

public class SKMapsInitSettings {

    /**
     * Ignores both arguments, which the map SDK stores.
     */
    public void setMapResourcesPaths(String mapResourcesPath, SKMapViewStyle style) {
    }

    public void setCoreDumpPath(String coreDumpPath) {
    }
}
