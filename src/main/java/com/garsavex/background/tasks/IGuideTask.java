/*
 * Contract for runnable guide tasks: a type, cancellation, a guide id, progress read against a
 * maximum (by default 100), and a success flag.
 */
package com.garsavex.background.tasks;

public interface IGuideTask extends Runnable {
    static final int DEFAULT_MAX_PROGRESS = 100;

	public enum TaskType {
		GUIDE_DOWNLOAD_INSTALL,
		STREET_INDEX_DOWNLOAD_INSTALL,
		FACILITIES_DOWNLOAD_INSTALL,
		GUIDE_DELETE,
		IMAGES_DOWNLOAD,
		IMAGES_DELETE,
		MAP_DOWNLOAD_INSTALL,
		MAP_DELETE;
	}

	public TaskType getTaskType();

	public void cancel();	

	public int getGuideId();

	public int getProgress();

	public int getMaxProgress();
	
	public boolean isSuccess();
		
}
