/*
 * Wraps android.util.Log behind one global on/off switch. The overloads that take a Class use its
 * simple name as the tag and pass the call to the matching String-tag overload, so the flag is
 * checked in one place. Overloads that take a message and a throwable add a search link for the
 * throwable's root cause, built by TwUncaughtExceptionHandler. The switch starts out false, so
 * nothing is logged until setLoggingEnabled(true) is called.
 */
package com.garsavex.helpers;

import android.util.Log;

public final class TwLog {

    /**
     * Throwing here, not only making the constructor private, means even a reflective call cannot
     * create an instance.
     */
    private TwLog() {
        throw new InstantiationError("This class should never be instantiated!");
    }

    public static void v(Class<?> origin, String message) {
        v(origin.getSimpleName(), message);
    }

    public static void v(Class<?> origin, String message, Throwable e) {
        v(origin.getSimpleName(), message, e);
    }

    public static void d(Class<?> origin, String message) {
        d(origin.getSimpleName(), message);
    }

    public static void d(Class<?> origin, String message, Throwable e) {
        d(origin.getSimpleName(), message, e);
    }

    public static void i(Class<?> origin, String message) {
        i(origin.getSimpleName(), message);
    }

    public static void i(Class<?> origin, String message, Throwable e) {
        i(origin.getSimpleName(), message, e);
    }

    public static void w(Class<?> origin, String message) {
        w(origin.getSimpleName(), message);
    }

    public static void w(Class<?> origin, String message, Throwable e) {
        w(origin.getSimpleName(), message, e);
    }

    public static void w(Class<?> origin, Throwable e) {
        w(origin.getSimpleName(), e);
    }

    public static void e(Class<?> origin, String message) {
        e(origin.getSimpleName(), message);
    }

    public static void e(Class<?> origin, String message, Throwable e) {
        e(origin.getSimpleName(), message, e);
    }


    public static void v(String TAG, String message) {
        if (sLoggingEnabled) Log.v(TAG, message);
    }
    public static void v(String TAG, String message, Throwable e) {
        // The help link is built only when logging is on, because the if skips the whole call.
        // When the root cause's class or method cannot be resolved, the helper returns "", so the
        // message is logged unchanged.
        if (sLoggingEnabled) Log.v(TAG, message + TwUncaughtExceptionHandler.getStackOverflowHelpLink(e) , e);
    }

    public static void d(String TAG, String message) {
        if (sLoggingEnabled) Log.d(TAG, message);
    }
    public static void d(String TAG, String message, Throwable e) {
        if (sLoggingEnabled) Log.d(TAG, message + TwUncaughtExceptionHandler.getStackOverflowHelpLink(e), e);
    }

    public static void i(String TAG, String message) {
        if (sLoggingEnabled) Log.i(TAG, message);
    }
    public static void i(String TAG, String message, Throwable e) {
        if (sLoggingEnabled) Log.i(TAG, message + TwUncaughtExceptionHandler.getStackOverflowHelpLink(e), e);
    }

    public static void w(String TAG, String message) {
        if (sLoggingEnabled) Log.w(TAG, message);
    }
    public static void w(String TAG, String message, Throwable e) {
        if (sLoggingEnabled) Log.w(TAG, message + TwUncaughtExceptionHandler.getStackOverflowHelpLink(e), e);
    }
    /**
     * Unlike the other throwable overloads, this one adds no help link, because there is no
     * message to append it to.
     */
    public static void w(String TAG, Throwable e) {
        if (sLoggingEnabled) Log.w(TAG, e);
    }

    public static void e(String TAG,String message) {
        if (sLoggingEnabled) Log.e(TAG, message);
    }
    public static void e(String TAG, String message, Throwable e) {
        if (sLoggingEnabled) Log.e(TAG, message + TwUncaughtExceptionHandler.getStackOverflowHelpLink(e), e);
    }

    /**
     * Volatile, so a change made on one thread is seen by loggers on other threads without taking
     * a lock.
     */
    private static volatile boolean sLoggingEnabled;

    /**
     * Sets logging enabled state
     */
    public static synchronized void setLoggingEnabled(final boolean enabled) {
        // This calls Log.i directly, bypassing the flag, so that turning logging off is still
        // recorded.
        Log.i(TwLog.class.getSimpleName(), "Logging " + (enabled ? "enabled" : "disabled") + ".");
        sLoggingEnabled = enabled;
    }

    /**
     * Gets whether logging is enabled or not.
     */
    public static boolean isLoggingEnabled() {
        return sLoggingEnabled;
    }

}
