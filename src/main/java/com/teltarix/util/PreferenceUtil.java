/*
 * Reads, writes and removes string values in a named SharedPreferences file that is private to the
 * app; each call opens the file by name through the context.
 */
package com.teltarix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text values in the app's private preference files.
 */
public final class PreferenceUtil {

    private PreferenceUtil() {}

    /**
     * Null when the key is absent.
     */
    public static String getString(Context context, String file, String key) {
        return prefs(context, file).getString(key, null);
    }

    public static void setString(Context context, String file, String key, String value) {
        // apply() updates memory at once and writes to disk in the background, so a getString
        // right after this call already sees the new value.
        prefs(context, file).edit().putString(key, value).apply();
    }

    public static void removeKey(Context context, String file, String key) {
        prefs(context, file).edit().remove(key).apply();
    }

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }
}
