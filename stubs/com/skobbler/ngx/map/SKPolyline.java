// Stand-in for the vector map SDK (not served): a line that keeps its nodes.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.List;

public class SKPolyline {
    private List<SKCoordinate> mNodes;

    public List<SKCoordinate> getNodes() {
        return mNodes;
    }

    public void setNodes(List<SKCoordinate> nodes) {
        mNodes = nodes;
    }

    /**
     * These setters ignore their argument here, unlike the SDK's line.
     */
    public void setColor(float[] color) {
    }

    public void setOutlineColor(float[] color) {
    }

    public void setLineSize(int lineSize) {
    }

    public void setIdentifier(int identifier) {
    }
}
