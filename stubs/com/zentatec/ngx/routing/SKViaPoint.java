// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;

public class SKViaPoint {
    private final int mUniqueId;
    private final SKCoordinate mPosition;

    public SKViaPoint(int uniqueId, SKCoordinate position) {
        mUniqueId = uniqueId;
        mPosition = position;
    }

    public int getUniqueId() {
        return mUniqueId;
    }

    public SKCoordinate getPosition() {
        return mPosition;
    }
}
