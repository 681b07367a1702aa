/*
 * Checks through the Google Play services availability API that the services are usable; any
 * status other than SUCCESS gives false.
 */
package com.teltarix.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class DeviceUtil {

    private DeviceUtil() {}

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
