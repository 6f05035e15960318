package com.garsavex.activities.guide;

/**
 * Event to notify that all the guides have been refreshed from the server and guides have been synced as well.
 */
public class RefreshAndSyncAllGuidesFinishedEvent {
}
