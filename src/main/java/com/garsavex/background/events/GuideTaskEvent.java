/*
 * Event types posted through EventBus for a guide task's start, progress and finish. Each carries
 * the task itself, so subscribers can read its id, type, progress and success.
 */
package com.garsavex.background.events;

import com.garsavex.background.tasks.IGuideTask;

public abstract class GuideTaskEvent {

    private final IGuideTask mTask;

    public GuideTaskEvent(IGuideTask pTask) {
        mTask = pTask;
    }

    public IGuideTask getTask() {
        return mTask;
    }

    public static class TaskProgressEvent extends  GuideTaskEvent {

        public TaskProgressEvent(IGuideTask pTask) {
            super(pTask);
        }
        
    }
    public static class TaskFinishEvent extends  GuideTaskEvent {

        public TaskFinishEvent(IGuideTask pTask) {
            super(pTask);
        }
    }

    public static class TaskStartEvent extends  GuideTaskEvent {
        public TaskStartEvent(IGuideTask pTask) {
            super(pTask);
        }

    }
}
