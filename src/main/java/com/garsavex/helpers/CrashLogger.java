/*
 * Singleton that starts crash reporting on a background thread and forwards caught exceptions to
 * Crashlytics. initialize must run first. Until its task has set up Fabric, and in any debug
 * build, logException drops the exception it is given.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.garsavex.BuildConfig;
import com.garsavex.models.DeviceInfo;

import io.fabric.sdk.android.Fabric;

public class CrashLogger
{
    private CrashLogger()
    {

    }

    public static CrashLogger getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    public void initialize(Context context)
    {
        // Returns at once; the setup runs on the shared AsyncTask thread pool.
        new InitializeCrashLoggingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    public void logException(Exception e)
    {
        if (Fabric.isInitialized())
        {
            Crashlytics.logException(e);
        }
    }

    private static final class InitializeCrashLoggingTask extends AsyncTask<Context, Void, Void>
    {
        @Override
        protected Void doInBackground(Context... contexts)
        {
            Context context = contexts[0];

            if (context == null)
            {
                TwLog.w(CrashLogger.class, "Could not initialize crash logging with null context!");
            }
            else
            {
                // Fabric receives the application context rather than whatever context the caller
                // passed in.
                context = context.getApplicationContext();

                // Any build type whose name contains "debug", in any letter case, skips Fabric.
                // The uncaught-exception handler below is still installed in that case.
                if (BuildConfig.BUILD_TYPE.toLowerCase().contains("debug"))
                {
                    TwLog.i(CrashLogger.class, "Skipping crash logging initialization for debug build!");
                }
                else
                {
                    Crashlytics crashlytics = new Crashlytics.Builder().build();
                    Fabric.with(context.getApplicationContext(), crashlytics);
                    Crashlytics.setUserIdentifier(DeviceInfo.getInstance().getUaHash());
                }

                // Replaces the default handler for every thread; this is skipped only when the
                // context is null.
                Thread.setDefaultUncaughtExceptionHandler(new TwUncaughtExceptionHandler());
            }

            return null;
        }
    }

    private static final class LazyHolder
    {
        private static final CrashLogger INSTANCE = new CrashLogger();
    }

}
