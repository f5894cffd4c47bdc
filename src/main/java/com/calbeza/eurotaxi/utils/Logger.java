/*
 * Thin static wrappers that pass tag, message and optional throwable straight to android.util.Log,
 * with no filtering or formatting of their own.
 */
package com.calbeza.eurotaxi.utils;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log; log and debug write at debug level, info at info,
 * warn and warning at warn, error at error.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Like log(tag, message) but also passes the throwable, whose stack trace Log appends to the
     * message.
     */
    public static void log(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    /**
     * Writes exactly what warn with a throwable writes; the two names are interchangeable.
     */
    public static void warning(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
