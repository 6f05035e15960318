// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx;

import com.zentatec.ngx.map.SKMapViewStyle;

public class SKMapsInitSettings {

    public void setMapResourcesPaths(String mapResourcesPath, SKMapViewStyle style) {
    }

    public void setCoreDumpPath(String coreDumpPath) {
    }
}
