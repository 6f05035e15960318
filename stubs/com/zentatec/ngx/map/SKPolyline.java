// Stand-in for the vector map SDK (not served).
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

import java.util.List;

public class SKPolyline {

    public void setNodes(List<SKCoordinate> nodes) {
    }

    public void setColor(float[] color) {
    }

    public void setOutlineColor(float[] color) {
    }

    public void setLineSize(int lineSize) {
    }

    public void setIdentifier(int identifier) {
    }
}
