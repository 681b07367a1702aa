/*
 * Holds a process-wide debug flag that starts false and can be set from whether the app was built
 * debuggable, optionally setting MEKLog's own flag the same way.
 */
package com.pelvirel.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * A helper class for debugging.
 */
public class MEKDebug {

    public static final boolean DEBUG_DEFAULT_VALUE = false;

    private static boolean DEBUG = DEBUG_DEFAULT_VALUE;

    public static void setDebugFromAppDebuggable(Context context, boolean setLogDebug) {
        // A null context leaves both flags unchanged.
        if (context != null) {
            DEBUG = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            
            if (setLogDebug) {
                MEKLog.setDebugFromAppDebuggable(context);
            }
        }
    }

    public static boolean isDebug() {
        return DEBUG;
    }

}
