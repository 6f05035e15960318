package com.garsavex.map.provider.util.osmdroid;

/**
 * An interface for objects that are displayable on a map.
 */
public interface MapDisplayable {
  /**
   * Returns the name of this POI.
   */
  String getName();
  /**
   * Returns the latitude of this POI.
   */
  double getLatitude();
  /**
   * Returns the longitude of this POI.
   */
  double getLongitude();
  /**
   * Returns the drawable resource ID for the icon that is to be displayed on the map.
   */
  int getIconResourceId();
  /**
   * Returns the MapItemType of this POI.
   */
  MapItem.MapItemType getMapItemType();

    int getId();
}
