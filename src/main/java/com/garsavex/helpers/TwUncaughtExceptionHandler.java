package com.garsavex.helpers;

import java.lang.reflect.Method;

/**
 * Logs uncaught exceptions, then passes them on to the handler that was the default at
 * construction time.
 */
public class TwUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Base of the Stack Overflow search url.
     */
    private static final String STACK_OVERFLOW_LINK_BASE = "http://stackoverflow.com/search?q=";

    private final Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    /**
     * Constructor.
     *
     * Initializes with the default exception handle assigned.
     */
    public TwUncaughtExceptionHandler() {
        // Must be created before it is installed as the default, otherwise it would capture itself
        // and recurse.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        TwLog.e(getClass(), "Unhandled exception!", e);
        // Throws NullPointerException if no default handler existed at construction.
        mDefaultExceptionHandler.uncaughtException(thread, e);
    }

    /**
     * Builds a Stack Overflow search link for the root cause of the throwable,
     * or returns an empty string if it cannot be determined.
     */
    public static String getStackOverflowHelpLink(Throwable throwable) {
        final String resultNotFound = "";

        Throwable rootCause = getRootCauseThrowable(throwable);
        // Uses the innermost cause, whose top frame is where the failure actually happened.
        StackTraceElement[] stackTrace = rootCause.getStackTrace();
        if (stackTrace == null || stackTrace.length == 0) return resultNotFound;

        StackTraceElement stackTraceElement = stackTrace[0];
        if (stackTraceElement == null) return resultNotFound;


        String stackTraceClassName = stackTraceElement.getClassName();
        if (stackTraceClassName == null || stackTraceClassName.isEmpty()) return resultNotFound;

        Class<?> stackTraceException;
        try {
            // Class.forName may initialise the named class as a side effect.
            stackTraceException = Class.forName(stackTraceClassName);
        } catch (ClassNotFoundException e) {
            return resultNotFound;
        }



        String stackTraceMethodName = stackTraceElement.getMethodName();
        if (stackTraceMethodName == null || stackTraceMethodName.isEmpty()) return resultNotFound;

        Class<?> rootStackTraceException = getRootClassWithMethodName(stackTraceException, stackTraceMethodName);
        // Full class name, only checked for an android or java prefix to narrow the search query.
        String packageName = rootStackTraceException.getName();

        String prefix = "";
        if (packageName.startsWith("android")) {
            prefix = "android+";
        } else if (packageName.startsWith("java")) {
            prefix = "java+";
        }

        // Example result: "...q=java+NullPointerException+in+Object.toString". The leading newline
        // puts the link on its own line in the log message.
        return "\nPotential solutions: " + STACK_OVERFLOW_LINK_BASE + prefix + rootCause.getClass().getSimpleName() + "+in+" + rootStackTraceException.getSimpleName() + "." + stackTraceMethodName;
    }

    /**
     * Walks up the class hierarchy of the provided class looking for methods with the
     * provided name, and returns the top-most class that declares such a method.
     * If none does, the provided class is returned.
     */
    private static Class getRootClassWithMethodName(Class<?> typeExtendingRootException, String methodName) {
        Class<?> rootStackTraceException = typeExtendingRootException;

        //walk up the class hierarchy to find the right method name
        while (typeExtendingRootException != null) {
            //check all declared methods
            for (Method method : typeExtendingRootException.getDeclaredMethods()) {
                // Only the first match in this class matters; the loop keeps climbing, so the
                // top-most declaring class wins.
                if (method.getName().equals(methodName)) {
                    rootStackTraceException = typeExtendingRootException;
                    break;
                }
            }

            typeExtendingRootException = typeExtendingRootException.getSuperclass();
        }

        return rootStackTraceException;
    }

    private static Throwable getRootCauseThrowable(Throwable t) {
        Throwable result = t;

        Throwable prev;
        do {
            prev = result;
            // The prev != result check stops when a cause refers to itself.
            result = prev.getCause();
        } while (result != null && prev != result);

        return  prev;
    }
}
