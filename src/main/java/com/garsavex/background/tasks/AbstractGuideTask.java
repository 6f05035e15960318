/*
 * Base for guide tasks. run resets state, posts a start event and calls the subclass's
 * performTaskWork, then refreshes the guide list and posts a finish event. Progress is kept as a
 * value from 0 to 100. It is posted as a sticky progress event only after it has moved more than
 * PROGRESS_UPDATE_STEP points past the last post. Cancellation only sets a flag, which work code
 * observes through taskKillSwitch.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.account.UserAccountManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;

import de.greenrobot.event.EventBus;

public abstract class AbstractGuideTask  implements IGuideTask {

    public final int PROGRESS_UPDATE_STEP = 5;

    protected final Guide mGuide;
    protected Context mContext;
    private volatile boolean mCanceled;
    private volatile boolean mSuccess;
    private volatile int mProgress;
    private volatile int mLastProgressFired;
    /**
     * Runs on the main thread; arg1 is a count and arg2 its maximum, which are turned into a
     * percentage before posting.
     */
    private Handler mProgressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            setProgress(msg.arg1, msg.arg2);
            postProgress();
        }
    };

    /**
     * Passed to storage code so that long operations can poll for cancellation, or throw, once
     * cancel has been called.
     */
    protected final StorageHelper.TaskKillSwitch taskKillSwitch = new StorageHelper.TaskKillSwitch() {
        @Override
        public boolean shouldKill() {
            return mCanceled;
        }

        @Override
        public void killIfRequired() throws IllegalStateException {
            if (mCanceled) {
                throw new IllegalStateException(getExceptionMessage());
            }
        }

        @Override
        public String getExceptionMessage() {
            return "Task " + AbstractGuideTask.this + " was cancelled";
        }
    };

    protected AbstractGuideTask(Guide guide, Context context) {
        mGuide = guide;
        // Keeps the application context rather than the service or other context passed in.
        mContext = context.getApplicationContext();
    }

    protected Handler getProgressHandler() {
        return mProgressHandler;
    }

    protected final synchronized void setProgress(int count, int maxValue) {
        // maxValue must be nonzero; for example, a count of 30 out of 120 gives 25.
        mProgress = (count * 100)/maxValue;
    }

    protected final synchronized void setProgress(int progress) {
        mProgress = progress;
    }

    private synchronized void  setLastProgressFired(int progress) {
        mLastProgressFired = progress;
    }

    public final synchronized void setSuccess(boolean success) {
        mSuccess = success;
    }

    @Override
    public int getMaxProgress() {
        return 100;
    }

    @Override
    public int getGuideId() {
        // Tasks without a guide report id 0, so they all share one serial queue.
        return mGuide != null ? mGuide.getGuideId() : 0;
    }

    @Override
    public int getProgress() {
        return mProgress;
    }

    @Override
    public boolean isSuccess() {
        return mSuccess;
    }

    @Override
    public synchronized void cancel() {
        TwLog.i(getClass(), "Guide task cancel: " + this);
        mCanceled = true;
    }

    private synchronized void setCanceled(boolean canceled) {
        mCanceled = canceled;
    }

    protected synchronized void postProgress() {
        if (detectNeedPostProgress()) {
            EventBus.getDefault().postSticky(new GuideTaskEvent.TaskProgressEvent(this));
            mLastProgressFired = getProgress();
        }
    }
    private boolean detectNeedPostProgress() {
        // Progress is already 0 to 100, so the percent equals it; with a last post of 10, a value
        // of 15 does not post but 16 does.
        return getProgressPercent() - mLastProgressFired > PROGRESS_UPDATE_STEP;
    }

    private int getProgressPercent() {
        return getProgress() * 100/getMaxProgress();
    }

    private synchronized void taskFinish() {
        GuideManager.getInstance().updateGuideList(UserAccountManager.getInstance().getSignedInUserId(),
                mGuide.getLanguage());
        EventBus.getDefault().postSticky(new GuideTaskEvent.TaskFinishEvent(this));
    }

    private void taskStart() {
        EventBus.getDefault().postSticky(new GuideTaskEvent.TaskStartEvent(this));
    }

    protected abstract void performTaskWork();

    /**
     * The resets let the same object run again; if performTaskWork throws, no finish event is
     * posted.
     */
    @Override
    public final void run() {
        setSuccess(false);
        setCanceled(false);
        setProgress(0);
        setLastProgressFired(0);
        taskStart();
        TwLog.d(getClass(), "Starting Task: " + this + ", currentThread: " + Thread.currentThread());
        performTaskWork();
        taskFinish();
    }


    /**
     * Two tasks are equal when they have the same task type and guide id, which is what
     * SerialExecutor uses to drop duplicates.
     */
    @Override
    public boolean equals(Object o) {

        if (o == null)
            return false;

        else if (this == o)
            return true;

        else if (o instanceof AbstractGuideTask)
            return getTaskType() == ((AbstractGuideTask)o).getTaskType() &&
            getGuideId() == ((AbstractGuideTask)o).getGuideId();

        else
            return false;
    }
}
