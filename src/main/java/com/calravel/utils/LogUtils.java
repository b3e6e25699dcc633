/*
 * Wraps android.util.Log behind level flags fixed when the class loads, so a call below the
 * threshold costs one boolean check. With DEBUG false the threshold is WARN, so only the w and e
 * methods emit. Logger layers a fixed tag and an "[id] " prefix on top of these static methods.
 */
package com.calravel.utils;

import android.util.Log;

@SuppressWarnings("SameParameterValue")
public final class LogUtils
{
    /**
     * Setting this to true lowers the threshold from WARN to VERBOSE for every flag below.
     */
    private static final boolean DEBUG = false;

    private static final int DEBUG_LEVEL = Log.VERBOSE;
    private static final int RELEASE_LEVEL = Log.WARN;

    /**
     * Computed once: at the release level WARN (5), VERBOSE 2, DEBUG 3 and INFO 4 come out false,
     * while WARN 5 and ERROR 6 come out true.
     */
    private static final boolean LOG_VERBOSE = isAllowed(Log.VERBOSE);
    private static final boolean LOG_DEBUG   = isAllowed(Log.DEBUG);
    private static final boolean LOG_INFO    = isAllowed(Log.INFO);
    private static final boolean LOG_WARN    = isAllowed(Log.WARN);
    private static final boolean LOG_ERROR   = isAllowed(Log.ERROR);

    public static void v(String tag, String msg) {
        if (LOG_VERBOSE) Log.v(tag, fmt(msg));
    }

    public static void d(String tag, String msg) {
        if (LOG_DEBUG) Log.d(tag, fmt(msg));
    }

    public static void i(String tag, String msg) {
        if (LOG_INFO) Log.i(tag, fmt(msg));
    }

    public static void i(String tag, String msg, Throwable t) {
        if (LOG_INFO) Log.i(tag, fmt(msg), t);
    }

    public static void w(String tag, String msg) {
        if (LOG_WARN) Log.w(tag, fmt(msg));
    }

    public static void w(String tag, Throwable t) {
        if (LOG_WARN) Log.w(tag, t);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (LOG_WARN) Log.w(tag, fmt(msg), t);
    }

    public static void e(String tag, String msg) {
        if (LOG_ERROR) Log.e(tag, fmt(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        if (LOG_ERROR) Log.e(tag, fmt(msg), t);
    }

    public static void printThread(String tag, String msg) {
    }

    private static String fmt(String msg) {
        // A null message is logged as the text "null".
        return msg != null ? msg : "null";
    }

    private static boolean isAllowed(int messageLevel) {
        return DEBUG ? messageLevel >= DEBUG_LEVEL : messageLevel >= RELEASE_LEVEL;
    }

    /**
     * Prefixes each message with a fixed id, so lines from separate instances of one class can be
     * told apart.
     */
    public static class Logger {

        public static Logger create(Object obj) {
            // The tag is the object's simple class name, and the id is its identity hash in hex.
            return new Logger(obj.getClass().getSimpleName(), hexIdOf(obj));
        }

        public static Logger create(String tag, Object obj) {
            return new Logger(tag, hexIdOf(obj));
        }

        public static Logger create(String tag, Object obj, String logIdPrefix) {
            // The id becomes "prefix:hex", e.g. prefix "net" with identity hash 255 gives the
            // prefix "[net:ff] ".
            return new Logger(tag, logIdPrefix + ":" + hexIdOf(obj));
        }

        public final String tag;
        public final String id;
        private final String mLogPrefix;

        private Logger(String tag, String id) {
            this.tag = tag;
            this.id = id;
            mLogPrefix = "[" + id + "] ";
        }

        public void v(String msg) { LogUtils.v(tag, mLogPrefix + msg); }

        public void d(String msg) { LogUtils.d(tag, mLogPrefix + msg); }

        public void i(String msg) {
            LogUtils.i(tag, mLogPrefix + msg);
        }

        public void w(String msg) { LogUtils.w(tag, mLogPrefix + msg); }

        public void e(String msg) { LogUtils.e(tag, mLogPrefix + msg); }

        public void e(String msg, Throwable t) {
            LogUtils.e(tag, mLogPrefix + msg, t);
        }

        private static String hexIdOf(Object obj) {
            // Uses the identity hash rather than hashCode, so classes that override hashCode still
            // get a per-instance id; base 16 turns 255 into "ff".
            return Integer.toString(System.identityHashCode(obj), 16);
        }

    }

}
