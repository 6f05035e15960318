// Stand-in for the vector map SDK (not served): a line that keeps its nodes, colours, size and id.
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

import java.util.List;

public class SKPolyline {
    private List<SKCoordinate> mNodes;
    private float[] mColor;
    private float[] mOutlineColor;
    private int mLineSize;
    private int mIdentifier;

    public List<SKCoordinate> getNodes() {
        return mNodes;
    }

    public void setNodes(List<SKCoordinate> nodes) {
        mNodes = nodes;
    }

    /** Red, green, blue, alpha in [0, 1]. */
    public float[] getColor() {
        return mColor;
    }

    public void setColor(float[] color) {
        mColor = color;
    }

    public float[] getOutlineColor() {
        return mOutlineColor;
    }

    public void setOutlineColor(float[] color) {
        mOutlineColor = color;
    }

    public int getLineSize() {
        return mLineSize;
    }

    public void setLineSize(int lineSize) {
        mLineSize = lineSize;
    }

    public int getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(int identifier) {
        mIdentifier = identifier;
    }
}
