/*
 * Runs one guide's tasks one at a time on a shared ExecutorService. execute wraps each new task
 * and queues it. scheduleNext submits the head of the queue, and the wrapper's finally block calls
 * it again when the task ends, so the chain moves on even if a task throws. Duplicate tasks are
 * ignored, and clear empties the queue and cancels the running task.
 */
package com.garsavex.background;

import android.support.annotation.NonNull;

import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.helpers.TwLog;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class SerialExecutor {
    final Queue<RunnableWrapper> tasks = new ArrayDeque<RunnableWrapper>();
    final ExecutorService executor;
    private IGuideTask activeTask;
    private Future activeFuture;

    SerialExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public synchronized void execute(@NonNull final IGuideTask task) {

        // Equality here is the task's equals; for AbstractGuideTask that means the same type and
        // guide id.
        if (haveActiveTask() && task.equals(activeTask)) {
            TwLog.w(getClass(), "task: " + task + " already exists in current queue");
            return;
        }
        for (RunnableWrapper runnableWrapper : tasks) {
            if (task.equals(runnableWrapper.getTask())) {
                // ignore already posted
                TwLog.w(getClass(), "task: " + task + " already exists in current queue");
                return;
            }
        }

        tasks.offer(new RunnableWrapper() {
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }

            @Override
            public IGuideTask getTask() {
                return task;
            }
        });
        // Starts the chain only when idle; otherwise the running wrapper picks this task up when
        // it finishes.
        if (!haveActiveTask()) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        RunnableWrapper wrapper;
        if ((wrapper = tasks.poll()) != null) {
            activeTask = wrapper.getTask();
            activeFuture = executor.submit(wrapper, IGuideTask.class);
        } else {
            activeTask = null;
            activeFuture = null;
        }
    }

    public synchronized boolean isEmpty() {
        return !haveActiveTask() && tasks.peek() == null;
    }

    public synchronized  void clear(boolean interruptActiveTask) {
        tasks.clear();
        if (haveActiveTask()) {
            // If the future is cancelled before it runs, the wrapper never calls scheduleNext, but
            // isDone becomes true, so the next execute restarts the chain.
            activeFuture.cancel(interruptActiveTask);
            activeTask.cancel();
        }
    }

    private boolean haveActiveTask() {
        // A future that is done, including a cancelled one, counts as idle.
        return activeFuture != null && !activeFuture.isDone();
    }

    private interface RunnableWrapper extends Runnable {
        IGuideTask getTask();
    }
}
