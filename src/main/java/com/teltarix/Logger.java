/*
 * Static wrappers at verbose, debug, info and error levels; each forwards tag and message
 * unchanged, and one error form also logs a throwable's stack trace.
 */
package com.teltarix;

import android.util.Log;

/**
 * The library's log calls, passed on to android.util.Log.
 */
public final class Logger {

    private Logger() {}

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
