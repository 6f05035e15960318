/*
 * Android service that turns intents into guide tasks and hands them to an IDownloadManager, which
 * is created in onCreate and shut down in onDestroy. Callers build intents with
 * prepareTaskStartIntent or prepareTaskCancelIntent. onStartCommand reads the guide, task type and
 * download mode extras. checkStartConditions then either cancels the guide's tasks or builds the
 * task matching the type and posts it. Every path returns START_NOT_STICKY, and LocalBinder gives
 * bound clients the service instance directly.
 */
package com.garsavex.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garsavex.background.tasks.AbstractGuideTask;
import com.garsavex.background.tasks.FacilitiesDownloadTask;
import com.garsavex.background.tasks.GuideDeleteTask;
import com.garsavex.background.tasks.GuideDownloadTask;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.background.tasks.ImagesDeleteTask;
import com.garsavex.background.tasks.ImagesDownloadTask;
import com.garsavex.background.tasks.MapDeleteTask;
import com.garsavex.background.tasks.MapDownloadTask;
import com.garsavex.background.tasks.StreetIndexDownloadTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.services.AbstractLocalBinder;
import com.garsavex.services.download.Mode;

public class DownloadManagerService extends Service {

    public static final String ACTION_CANCEL_TASKS =
            DownloadManagerService.class.getName() + ".CANCEL_TASKS";
    public static final String ACTION_START_TASK =
            DownloadManagerService.class.getName() + ".START_TASK";
    public static final String EXTRA_TASK_TYPE = "extra_task_type";
    public static final String EXTRA_DOWNLOAD_MODE = "download_mode";
    public static final String EXTRA_GUIDE = "guide";

    private final IBinder mIBinder = new LocalBinder();

    private IDownloadManager mDownloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras are read before the action is checked, so a cancel intent yields a null mode and
        // type, which the cancel branch never uses.
        final Guide guide = (Guide) intent.getSerializableExtra(EXTRA_GUIDE);
        final Mode guideDownloadMode = (Mode) intent.getSerializableExtra(EXTRA_DOWNLOAD_MODE);
        final IGuideTask.TaskType taskType =
                (IGuideTask.TaskType) intent.getSerializableExtra(EXTRA_TASK_TYPE);

        // Intents without a guide are dropped without touching the manager.
        return guide == null ? START_NOT_STICKY :
                checkStartConditions(intent.getAction(), guide, guideDownloadMode, taskType);
    }

    /**
     * An action that matches neither constant does nothing and still returns START_NOT_STICKY.
     */
    private int checkStartConditions(String action, Guide guide, Mode guideDownloadMode,
                                        IGuideTask.TaskType taskType) {

        if (ACTION_CANCEL_TASKS.equals(action)) {
            TwLog.i(getClass(), "canceling tasks for GuideId: " + guide);
            mDownloadManager.cancelTasks(guide);
        }
        else if (ACTION_START_TASK.equals(action)) {
            AbstractGuideTask task;
            // Start intents must carry a task type: a missing one makes this enum switch throw,
            // and a type without a case reaches the default and throws.
            switch (taskType) {
                case MAP_DOWNLOAD_INSTALL:
                    task = new MapDownloadTask(guide, this);
                    break;
                case GUIDE_DOWNLOAD_INSTALL:
                    // Only the guide download task receives the download mode extra.
                    task = new GuideDownloadTask(guide, this, guideDownloadMode);
                    break;
                case STREET_INDEX_DOWNLOAD_INSTALL:
                    task = new StreetIndexDownloadTask(guide, this);
                    break;
                case FACILITIES_DOWNLOAD_INSTALL:
                    task = new FacilitiesDownloadTask(guide, this);
                    break;
                case GUIDE_DELETE:
                    task = new GuideDeleteTask(guide, this);
                    break;
                case IMAGES_DOWNLOAD:
                    task = new ImagesDownloadTask(guide, this);
                    break;
                case IMAGES_DELETE:
                    task = new ImagesDeleteTask(guide, this);
                    break;
                case MAP_DELETE:
                    task = new MapDeleteTask(guide, this);
                    break;
                default:
                    throw new RuntimeException("Cannot create background task for type: " + taskType);
            }
            // postTask ignores a task equal to one already queued or running for the guide, that
            // is, one with the same type and guide id.
            mDownloadManager.postTask(task);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = DownloadManager.newInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutdown cancels queued and running tasks before stopping the thread pool.
        mDownloadManager.shutdown();
        mDownloadManager = null;
    }

    /**
     * Builds an explicit intent for ACTION_START_TASK; it sets no download mode extra, so the mode
     * read in onStartCommand is null for intents built here.
     */
    public static Intent prepareTaskStartIntent(Context context, Guide guide,
                                                IGuideTask.TaskType taskType) {
        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction(ACTION_START_TASK);
        intent.putExtra(DownloadManagerService.EXTRA_GUIDE, guide);
        intent.putExtra(DownloadManagerService.EXTRA_TASK_TYPE,taskType);
        return intent;
    }


    /**
     * The cancel intent carries only the guide, and cancellation targets every queued and running
     * task with that guide's id.
     */
    public static Intent prepareTaskCancelIntent(Context context, Guide guide) {
        Intent intent = new Intent(context, DownloadManagerService.class);
        intent.setAction(ACTION_CANCEL_TASKS);
        intent.putExtra(DownloadManagerService.EXTRA_GUIDE, guide);
        return intent;
    }

    /**
     * Returned from onBind, so a client in the same process can cast the binder and call
     * getService.
     */
    public class  LocalBinder extends AbstractLocalBinder {
        public DownloadManagerService getService() {
            return DownloadManagerService.this;
        }
    }
}
