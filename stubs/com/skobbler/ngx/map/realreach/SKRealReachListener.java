// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map.realreach;

import com.skobbler.ngx.map.SKBoundingBox;

public interface SKRealReachListener {
    void onRealReachCalculationCompleted(SKBoundingBox boundingBox);
}
