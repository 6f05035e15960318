package com.garsavex.activities.tripplanner;

/**
 * Marker interface for card models shown in a place list item grid.
 */
public interface PlaceListItemGridCardModel {
}
