package com.garsavex.activities.tripplanner;

/**
 * A marker event to be posted when a trip sync was finished successfully.
 */
public final class TripSyncSuccessfulEvent {

}
