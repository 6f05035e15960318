/*
 * Wraps a list of linear entry models for posting; getModels returns that same list, not a copy.
 */
package com.garsavex.activities.tripplanner;

import java.util.List;

public class PlaceListLinearEntryModelsCreatedEvent {
	private List<PlaceListLinearEntryModel> mModels;

	public PlaceListLinearEntryModelsCreatedEvent(List<PlaceListLinearEntryModel> models) {
		mModels = models;
	}

	public List<PlaceListLinearEntryModel> getModels() {
		return mModels;
	}
}
