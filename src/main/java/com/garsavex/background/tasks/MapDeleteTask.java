/*
 * Removes the guide's offline map through the provider chosen for the context, passing the
 * progress handler, and records the provider's boolean result as the task's success.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;

public class MapDeleteTask extends AbstractMapTask {

	public MapDeleteTask(Guide guide, Context context) {
		super(guide, context);
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.MAP_DELETE;
	}

	@Override
	void performMapOperation() {
		MapProvider mapProvider = MapProviderFactory.getMapProvider(mContext);
		setSuccess(mapProvider.removeOfflineMap(mGuide, getProgressHandler()));
	}
}
