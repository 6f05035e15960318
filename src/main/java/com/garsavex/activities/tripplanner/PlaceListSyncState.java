/*
 * Lists the three sync states: never synced, unsynced and synced.
 */
package com.garsavex.activities.tripplanner;

public enum PlaceListSyncState {
	NEVER_SYNCED,
	UNSYNCED,
	SYNCED,
}
