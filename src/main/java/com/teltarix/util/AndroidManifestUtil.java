/*
 * Reads the app's own package info to check manifest declarations: whether a meta-data key is
 * present, and whether a list of activity class names is declared. Both methods throw
 * NameNotFoundException if the package lookup fails.
 */
package com.teltarix.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks that the app's manifest declares what the library needs.
 */
public final class AndroidManifestUtil {

    private AndroidManifestUtil() {}

    public static boolean checkMetaData(Context context, String name) throws PackageManager.NameNotFoundException {
        Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        return metaData != null && metaData.containsKey(name);
    }

    /**
     * True when every named activity is declared.
     */
    public static boolean checkActivities(Context context, List<String> names) throws PackageManager.NameNotFoundException {
        // Names are compared as the package manager reports them, which are fully qualified class
        // names. A package with no activities gives null and leaves the set empty, so only an
        // empty names list passes.
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        Set<String> declared = new HashSet<>();
        if (activities != null) {
            for (ActivityInfo activity : activities) {
                declared.add(activity.name);
            }
        }
        return declared.containsAll(names);
    }
}
