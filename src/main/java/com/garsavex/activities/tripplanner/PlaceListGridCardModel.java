package com.garsavex.activities.tripplanner;

/**
 * Marker interface for place list grid card models.
 */
public interface PlaceListGridCardModel
{
}
