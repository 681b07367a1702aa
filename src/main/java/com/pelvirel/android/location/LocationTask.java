/*
 * Gets one device location as an asynchronous task. It requests updates from any enabled provider
 * with a 5 second timeout. It finishes on the first fix under two hours old, or, on failure, with
 * the helper's last known fix.
 */
package com.pelvirel.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKTask;

public class LocationTask extends MEKTask implements LocationListener{
    private int locationExpiredSeconds_ = 7200; // 2h
    private int timeoutSeconds_ = 5; // 5s

    private Location location_;
    private LocationHelper locationHelper_;

    public LocationTask(int id, Context context) {
        super(id, MODE.LISTENER);
        locationHelper_ = new LocationHelper(context);
    }

    @Override
    protected void executeTask() {
        // Because sendLastKnown is true, a cached fix under two hours old can finish the task
        // before this call returns. If no provider can be used, the task finishes at once with no
        // location.
        if (!locationHelper_.requestLocation(LocationHelper.ANY_PROVIDER,  0,  0, this, true, timeoutSeconds_)) {
            postFinishTask();
        }
    }

    public Location getLocation() {
        return location_;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (LocationHelper.isLocationNew(location, locationExpiredSeconds_)) {
            MEKLog.d("LocationTask", "location get: " + location.toString());
           location_ = location;
           postFinishTask();
       }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.TEMPORARILY_UNAVAILABLE || status == LocationProvider.OUT_OF_SERVICE
                || status == LocationHelper.STATUS_TIMEOUT) {
            MEKLog.d("LocationTask", "Failed, status changed to: " + status);
            // This fallback has no age check, so the result can be older than two hours or null.
            location_ = locationHelper_.getLastKnownLocation();
            postFinishTask();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
