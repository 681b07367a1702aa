/*
 * Wraps android.util.Log with a process-wide debug flag and an optional listener that receives
 * every line actually printed. The public v, d, i, w, e and wtf methods all feed one private Log
 * method; VERBOSE and DEBUG lines pass only when the flag is set, which setDebugFromAppDebuggable
 * derives from the app's debuggable flag. The listener is held weakly, so it must be kept alive
 * elsewhere, and it is dropped once collected.
 */
package com.pelvirel.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * A helper class for logging.
 */
public class MEKLog {

    /**
     * Receives the final priority, tag and message, after any tag folding and stack trace
     * appending.
     */
    public static interface MEKLogListener {
        void logListenerPrintln(int priority, String tag, String message);
    }

    private static boolean DEBUG = false;
    private static WeakReference<MEKLogListener> listenerWRef_;

    public static void setDebugFromAppDebuggable(Context context) {
        if (context != null) {
            DEBUG = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void setListener(MEKLogListener listener) {
        listenerWRef_ = listener != null ? new WeakReference<MEKLogListener>(listener) : null;
    }

    public static MEKLogListener getListener(MEKLogListener listener) {
        return listenerWRef_ != null ? listenerWRef_.get() : null;
    }

    private static void Log(int priority, String tag, String message, Throwable throwable) {
        // Tags longer than 23 characters are moved into the message and replaced with "TAG(>23)";
        // such lines skip the isLoggable check and are printed.
        if (tag.length() > 23) {
            message = tag + ": " + message;
            tag = "TAG(>23)";
        }
        else if (priority != Log.VERBOSE && priority != Log.DEBUG && !Log.isLoggable(tag, priority)) {
            return;
        }

        if (throwable != null) {
            // A null message with a throwable becomes "null" followed by the trace, through string
            // concatenation.
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        else if (message == null) {
            message = "null";
        }

        Log.println(priority, tag, message);

        if (listenerWRef_ != null) {
            MEKLogListener listener = listenerWRef_.get();
            if (listener != null) {
                listener.logListenerPrintln(priority, tag, message);
            }
            else {
                // Clearing the reference once its listener is collected avoids checking a dead
                // reference on every later line.
                listenerWRef_ = null;
            }
        }
    }

    public static void v(String tag, String message) {
        if (DEBUG) {
            // throwable is null by default
            Log(Log.VERBOSE, tag, message, null);
        }
    }

    public static void v(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            Log(Log.VERBOSE, tag, message, throwable);
        }
    }

    public static void d(String tag, String message) {
        if (DEBUG) {
            // throwable is null by default
            Log(Log.DEBUG, tag, message, null);
        }
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (DEBUG) {
            Log(Log.DEBUG, tag, message, throwable);
        }
    }

    public static void i(String tag, String message) {
        // throwable is null by default
        Log(Log.INFO, tag, message, null);
    }

    public static void i(String tag, String message, Throwable throwable) {
        Log(Log.INFO, tag, message, throwable);
    }

    public static void w(String tag, String message) {
        // throwable is null by default
        Log(Log.WARN, tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log(Log.WARN, tag, message, throwable);
    }

    public static void e(String tag, String message) {
        // throwable is null by default
        Log(Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log(Log.ERROR, tag, message, throwable);
    }

    public static void wtf(String tag, String message) {
        // throwable is null by default
        Log(Log.ASSERT, tag, message, null);
    }

    public static void wtf(String tag, String message, Throwable throwable) {
        Log(Log.ASSERT, tag, message, throwable);
    }

}
