// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.positioner;

import com.zentatec.ngx.SKCoordinate;

public class SKPosition {
    public SKPosition(SKCoordinate coordinate) {
    }
}
