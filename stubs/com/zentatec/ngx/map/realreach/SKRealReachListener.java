// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.map.realreach;

import com.zentatec.ngx.map.SKBoundingBox;

public interface SKRealReachListener {
    void onRealReachCalculationCompleted(SKBoundingBox boundingBox);
}
