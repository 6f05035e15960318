/*
 * Base for selectors whose whole search runs in one AsyncTask supplied by a subclass.
 * selectGuideAsync stores the application context and language, rejects the call while an earlier
 * selection is pending, starts the new task on the thread pool executor, and returns a future that
 * reads the task's state. Subclass tasks read the stored values through the two getters from
 * inside doInBackground, and results reach callers only as events those tasks post.
 */
package com.garsavex.activities.welcome;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.garsavex.models.Language;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class WelcomeGuideAsyncTaskSelector implements WelcomeGuideSelector {

    private Future<Void> mFuture;
    private AsyncTask<Void, Void, Void> mSelectionTask;

    /**
     * The application context is kept instead of the caller's context, so a running task does not
     * keep an activity alive.
     */
    private Context mApplicationContext;
    private Language mLanguage;

    protected final Context getApplicationContext() {
        return mApplicationContext;
    }

    protected final Language getLanguage() {
        return mLanguage;
    }

    protected abstract AsyncTask<Void, Void, Void> newSelectionTask();

    @Override
    public Future<Void> selectGuideAsync(Context context, Language language) {
        // Cache the context
        mApplicationContext = context.getApplicationContext();
        mLanguage = language;
        // Check for an in-progress selection
        if (mFuture != null && !mFuture.isDone()) {
            throw new IllegalStateException("Selection already in progress!");
        }
        // Launch the task
        mSelectionTask = newSelectionTask();
        mSelectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Create the future
        mFuture = new WelcomeSelectorAsyncTaskFuture();
        return mFuture;
    }

    private final class WelcomeSelectorAsyncTaskFuture implements Future<Void> {

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // The task is always assigned before this future is created, so it is non-null here.
            return mSelectionTask.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return mSelectionTask != null && mSelectionTask.isCancelled();
        }

        @Override
        public boolean isDone() {
            // A cancelled task counts as done even while doInBackground is still running, so a new
            // selection may start at that point.
            return mSelectionTask != null &&
                    (mSelectionTask.getStatus() == AsyncTask.Status.FINISHED ||
                            mSelectionTask.isCancelled());
        }

        @Override
        public Void get() throws InterruptedException, ExecutionException {
            return null;
        }

        @Override
        public Void get(long timeout, @NonNull TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {
            return null;
        }
    }

}
