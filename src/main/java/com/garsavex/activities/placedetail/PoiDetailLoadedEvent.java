/*
 * Event wrapping a loaded PoiDetail in one public final field.
 */
package com.garsavex.activities.placedetail;

public class PoiDetailLoadedEvent {
    public final PoiDetail poiDetail;

    public PoiDetailLoadedEvent(PoiDetail poiDetail) {
        this.poiDetail = poiDetail;
    }
}
