// Stand-in for the vector map SDK (not served): an empty view in place of the scale bar.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKMaps;

public class SKMapScaleView extends View {

    public SKMapScaleView(Context context) {
        super(context);
    }

    /**
     * These setters ignore their argument; the SDK's scale bar draws with them.
     */
    public void setDistanceUnit(SKMaps.SKDistanceUnitType distanceUnit) {
    }

    public void setDarkerColor(int color) {
    }

    public void setLighterColor(int color) {
    }

    public void setTextColor(int color) {
    }

    public void setFadeOutEnabled(boolean enabled) {
    }
}
