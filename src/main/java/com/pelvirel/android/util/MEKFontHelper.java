/*
 * Loads typefaces from the app's assets by path and keeps them in a lazily created static table
 * keyed by that path.
 */
package com.pelvirel.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class MEKFontHelper {

    private static final String LOG_TAG = MEKFontHelper.class.getSimpleName();

    private static Hashtable<String, Typeface> fonts_;

    public static Typeface getFont(String path, Context context) {
        return getFont(path, context, true);
    }

    public static Typeface getFont(String path, Context context, boolean useCache) {
        if (fonts_ == null) {
            fonts_ = new Hashtable<String, Typeface>();
        }

        Typeface typeface = fonts_.get(path);
        // The cache is read even when useCache is false; that flag only decides whether a new load
        // is stored. A failed load returns null and is not cached, so the next call tries again.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
                if (useCache) {
                    fonts_.put(path, typeface);
                }
            }
            catch (Exception e) {
                MEKLog.e(LOG_TAG, "getFont error: ", e);
            }
        }

        return typeface;
    }

}
