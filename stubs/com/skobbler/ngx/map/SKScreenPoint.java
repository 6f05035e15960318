// Stand-in for the vector map SDK (not served).
package com.skobbler.ngx.map;

public class SKScreenPoint {
    private final float mX;
    private final float mY;

    public SKScreenPoint(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
