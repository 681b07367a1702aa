package com.pelvirel.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Runtime permissions and the system screens where the user changes them.
 */
public class MEKPermissionHelper {

    private static final String LOG_TAG = MEKPermissionHelper.class.getSimpleName();

    public static boolean checkPermissionGranted(String permission, Context context) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkPermission(Activity activity, String permission) {
        return checkPermissionGranted(permission, activity);
    }

    /**
     * The answer comes to the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        activity.requestPermissions(new String[] { permission }, requestCode);
    }

    public static boolean openSystemNfcSettings(Activity activity, int flags) {
        return openSettings(activity, new Intent(Settings.ACTION_NFC_SETTINGS), flags);
    }

    /**
     * Opens this app's details page, where its permissions are switched.
     */
    public static boolean openAppSettings(Activity activity, int flags) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        return openSettings(activity, intent, flags);
    }

    /**
     * A missing activity or settings screen is logged and gives false.
     */
    private static boolean openSettings(Activity activity, Intent intent, int flags) {
        try {
            intent.addFlags(flags);
            activity.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            MEKLog.e(LOG_TAG, "open settings error: " + intent.getAction(), e);
            return false;
        }
    }
}
