/*
 * Carries the ids of unsynced place lists; newUnsyncedPlaceListIds returns a new HashSet on each
 * call, so callers may change it freely.
 */
package com.garsavex.activities.tripplanner;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PlaceListSyncStateDeterminedEvent {
	private Set<UUID> mUnsyncedPlaceListIds;

	public PlaceListSyncStateDeterminedEvent(Set<UUID> unsyncedPlaceListIds) {
		mUnsyncedPlaceListIds = unsyncedPlaceListIds;
	}

	public Set<UUID> newUnsyncedPlaceListIds() {
		return new HashSet<UUID>(mUnsyncedPlaceListIds);
	}
}
