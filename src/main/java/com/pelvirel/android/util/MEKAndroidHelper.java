/*
 * Reads two device identifiers from the platform: the build serial, and the secure-settings
 * Android ID read through the given context's content resolver.
 */
package com.pelvirel.android.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class MEKAndroidHelper {

    public static String getAndroidBuildSerial() {
        return Build.SERIAL;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
