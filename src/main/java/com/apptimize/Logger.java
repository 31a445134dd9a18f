/*
 * Every method funnels into write, which prints through android.util.Log at a fixed priority and,
 * when a throwable is given, appends its stack trace after a newline. Several names share a
 * priority, so the choice of method only affects the level shown.
 */
package com.apptimize;

import android.util.Log;

/** The SDK's log calls, by level, to android.util.Log. */
final class Logger {
    static boolean shortCircuit;
    static boolean flag;

    private Logger() {
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        // A null tag becomes an empty string, and a null message prints as "null" both with and
        // without a throwable.
        Log.println(priority, tag == null ? "" : tag, t == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(t));
    }

    static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    /**
     * notice logs at INFO, the same as info and log.
     */
    static void notice(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    /**
     * trace logs at VERBOSE and fine at DEBUG.
     */
    static void trace(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    static void fine(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    /**
     * severe and critical without a throwable both log at ERROR.
     */
    static void severe(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    static void critical(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    static void log(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    /**
     * warnMessage logs at WARN, the same as warn.
     */
    static void warnMessage(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    /**
     * Log.getStackTraceString returns an empty string when the cause chain holds an
     * UnknownHostException, so such a trace prints empty.
     */
    static void debug(String tag, String msg, Throwable t) {
        write(Log.DEBUG, tag, msg, t);
    }

    static void warn(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    static void error(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    static void info(String tag, String msg, Throwable t) {
        write(Log.INFO, tag, msg, t);
    }

    /**
     * exception, unexpected, logException, errorThrowable, reportThrowable, reportError,
     * reportFailure and severe with a throwable all log at ERROR with the trace.
     */
    static void exception(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    static void unexpected(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    static void logException(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    static void errorThrowable(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    static void warnThrowable(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    static void debugThrowable(String tag, String msg, Throwable t) {
        write(Log.DEBUG, tag, msg, t);
    }

    static void reportThrowable(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    static void reportError(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    static void reportWarning(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    static void reportFailure(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    static void debugWithCause(String tag, String msg, Throwable t) {
        write(Log.DEBUG, tag, msg, t);
    }

    static void warnWithCause(String tag, String msg, Throwable t) {
        write(Log.WARN, tag, msg, t);
    }

    static void severe(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    /**
     * Only fatal uses ASSERT, the highest priority in android.util.Log.
     */
    static void fatal(String tag, String msg, Throwable t) {
        write(Log.ASSERT, tag, msg, t);
    }
}
