/*
 * Callback reporting a loaded title or color for one place detail item.
 */
package com.garsavex.activities.placedetail;

public interface PlaceDetailListener {
    void onTitleLoaded(PlaceDetailItem type, String newTitle);
    void onColorLoaded(PlaceDetailItem type, int newColor);
}
