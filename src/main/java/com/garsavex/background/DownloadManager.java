/*
 * Runs guide tasks on a shared pool of MAXIMUM_PARRALEL_TASKS threads, but keeps the tasks of any
 * one guide strictly one after another. postTask looks up or creates a SerialExecutor keyed by the
 * task's guide id. Every SerialExecutor submits into the same pool, so tasks of different guides
 * run in parallel up to the pool size. Cancelling clears and drops the per-guide executors, and
 * shutdown cancels everything before stopping the pool.
 */
package com.garsavex.background;

import android.annotation.SuppressLint;

import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager implements IDownloadManager {

    @SuppressLint("UseSparseArrays")
    private Map<Integer, SerialExecutor> mTaskExecutors = new HashMap<Integer, SerialExecutor>();
    private ExecutorService mExecutorService;

    private DownloadManager (){
        mExecutorService = Executors.newFixedThreadPool(MAXIMUM_PARRALEL_TASKS);
    }


    public static IDownloadManager newInstance() {
        return new DownloadManager();
    }

    @Override
    public void postTask(IGuideTask task) {

        SerialExecutor serialExecutor = mTaskExecutors.get(task.getGuideId());
        if (serialExecutor == null ) {
            serialExecutor = new SerialExecutor(mExecutorService);
            mTaskExecutors.put(task.getGuideId(), serialExecutor);
        }

        serialExecutor.execute(task);
    }


    @Override
    public synchronized void cancelAllTasks() {
         for (Integer taskGuideId: mTaskExecutors.keySet()) {
             SerialExecutor serialExecutor = mTaskExecutors.get(taskGuideId);
             if (serialExecutor != null) {
                 serialExecutor.clear(true);
             }
         }

        mTaskExecutors.clear();
    }


    @Override
    public synchronized void cancelTasks(Guide guide) {
        SerialExecutor serialExecutor = mTaskExecutors.get(guide.getGuideId());
        if (serialExecutor != null) {
            serialExecutor.clear(true);
            // Removing the entry means the next postTask for this guide starts with a fresh, empty
            // executor.
            mTaskExecutors.remove(guide.getGuideId());
        }
    }

    @Override
    public void shutdown() {
        cancelAllTasks();
        mExecutorService.shutdown();
    }
}
