/*
 * Posts runnables, now or after a delay, either to the calling thread's Looper or to the main
 * Looper.
 */
package com.pelvirel.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A helper class for using Handler.
 */
public class MEKHandlerHelper {

    public static void post(Runnable runnable) {
        // The no-argument Handler binds to the current thread's Looper, so these calls need a
        // thread that has one; the main-Looper variants work from any thread.
        new Handler().post(runnable);
    }

    public static void postOnMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void delayCall(Runnable runnable, long delayMillis) {
        new Handler().postDelayed(runnable, delayMillis);
    }

    public static void delayCallOnMainLooper(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

}
