/*
 * Contract for queueing, cancelling and shutting down guide tasks, plus the pool size that
 * DownloadManager uses.
 */
package com.garsavex.background;

import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;

public interface IDownloadManager {

    public static final int MAXIMUM_PARRALEL_TASKS = 3;

    public void postTask(IGuideTask task);
    public void cancelAllTasks();
    public void cancelTasks(Guide guide);
    public void shutdown();
}
