// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;

public class SKViaPoint {

    public SKViaPoint(int uniqueId, SKCoordinate position) {
    }
}
