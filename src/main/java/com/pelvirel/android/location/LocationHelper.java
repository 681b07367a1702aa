/*
 * Chooses GPS and/or network location providers from the granted permissions and the providers the
 * user has enabled, registers one listener with them, and can stop that listener after a timeout.
 * requestLocation records the chosen providers and the listener in fields that
 * getLastKnownLocation, stopRequesting and the timeout runnable later read. _requestingStopped
 * blocks a second request until stopRequesting runs. A timeout ends updates and reports
 * STATUS_TIMEOUT to the listener through onStatusChanged.
 */
package com.pelvirel.android.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKPermissionHelper;

public class LocationHelper {
	private static final String TAG = LocationHelper.class.getSimpleName();
	
	/**
	 * NO_PROVIDER is null, so the == and != checks against it below are null checks.
	 */
	public static final String NO_PROVIDER = null;
	public static final String BEST_PROVIDER = "best_provider";
	public static final String ANY_PROVIDER = "any_provider";

	public static final String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
	public static final String NETWORK_PROVIDER = LocationManager.NETWORK_PROVIDER;
	
	/**
	 * Negative status code passed to the listener's onStatusChanged when the timeout fires.
	 */
	public static final int STATUS_TIMEOUT = -1;
	
	protected LocationManager _locationManager;
	
	protected boolean _requestingStopped;

	//These will be set when requestLocation is called.
	protected LocationListener _currentListener;
	protected String _firstProvider;
	protected String _secondProvider;
	
	protected boolean _permissionFineLocationGranted;
	protected boolean _permissionCoarseLocationGranted;
	
	protected Handler _timeoutHandler;
	protected Runnable _timeoutRunnable;
	
	public static void openLocationSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);	
	}
	
	public LocationHelper(Context context) {
		_locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		
		_permissionFineLocationGranted = MEKPermissionHelper.checkPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, context);
		_permissionCoarseLocationGranted = MEKPermissionHelper.checkPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION, context);
		
		// Starts true so the first requestLocation call is allowed.
		_requestingStopped = true;
	}
	
	public boolean requestLocation(String provider, long minTime, float minDistance, 
									LocationListener listener, boolean sendLastKnown, long timeoutSeconds) {
		if (!_requestingStopped) {
			MEKLog.e(TAG, "Location updates are still being listened.");
			return false;
		}
		
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		// If either check throws, the flags not yet set stay false, which can leave no provider
		// chosen and make the method return false.
		try {
			gpsEnabled = _locationManager.isProviderEnabled(GPS_PROVIDER);
			networkEnabled = _locationManager.isProviderEnabled(NETWORK_PROVIDER);
		} catch (Exception e) {
			MEKLog.e(TAG, "isProviderEnabled exception and location is unavailable, this is ok before Android 21 with no permission granted", e);
		}

		// Reset first so a failed request leaves no providers from an earlier call for
		// getLastKnownLocation to use.
		_firstProvider = NO_PROVIDER;
		_secondProvider = NO_PROVIDER;
		
		if (!_permissionFineLocationGranted && !_permissionCoarseLocationGranted) {
			MEKLog.e(TAG, "You MUST request either ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission in Android manifest.");
		} else if (!gpsEnabled && !networkEnabled) {
			MEKLog.e(TAG, "Neither GPS_PROVIDER nor NETWORK_PROVIDER is enabled by user.");
		} else {
			if (GPS_PROVIDER.equals(provider)) {
				if (!_permissionFineLocationGranted) {
					MEKLog.e(TAG, "You MUST request ACCESS_FINE_LOCATION permission in Android manifest for GPS_PROVIDER.");
				} else if (!gpsEnabled) {
					MEKLog.e(TAG, "GPS_PROVIDER is NOT enabled.");
				} else {
					_firstProvider = GPS_PROVIDER;
				}
			} else if (NETWORK_PROVIDER.equals(provider)) {
				if (!networkEnabled) {
					MEKLog.e(TAG, "NETWORK_PROVIDER is NOT enabled.");
				} else {
					_firstProvider = NETWORK_PROVIDER;
				}
			} else {
				// GPS needs ACCESS_FINE_LOCATION; with coarse only, the network alone is used.
				if (!networkEnabled) {
					// With the network disabled, GPS is the only option and it needs fine
					// permission. For example, coarse only with the network off gives NO_PROVIDER
					// and a false return.
					_firstProvider = _permissionFineLocationGranted ? GPS_PROVIDER : NO_PROVIDER;
				} else if (!gpsEnabled || !_permissionFineLocationGranted) {
					_firstProvider = NETWORK_PROVIDER;
				} else {
					// Both providers are enabled and fine permission is granted here. ANY_PROVIDER
					// yields network then GPS, and BEST_PROVIDER yields GPS then network. Any
					// other string leaves NO_PROVIDER, so the request fails.
					if (ANY_PROVIDER.equals(provider)) {
						//Prefer NETWORK_PROVIDER.
						_firstProvider = NETWORK_PROVIDER;
						_secondProvider = GPS_PROVIDER;
					} else if (BEST_PROVIDER.equals(provider)) {
						_firstProvider = GPS_PROVIDER;
						_secondProvider = NETWORK_PROVIDER;
					}
				}
			}
		}
				
		if (_firstProvider == NO_PROVIDER) {
			return false;
		} else {
			_requestingStopped = false;
		}

		// Runs after the providers are chosen so getLastKnownLocation reads them, and before
		// updates are registered, so the listener gets the cached fix synchronously on the calling
		// thread.
		if (sendLastKnown) {
			Location location = getLastKnownLocation();
			if (location != null) {
				listener.onLocationChanged(location);
			}
		}		
		
		if (!_requestingStopped) {
			if (_firstProvider != NO_PROVIDER) {
				_locationManager.requestLocationUpdates(_firstProvider, minTime, minDistance, listener);
			}
			if (_secondProvider != NO_PROVIDER) {
				_locationManager.requestLocationUpdates(_secondProvider, minTime, minDistance, listener);
			}
			
			// Kept so stopRequesting can remove it and the timeout runnable can notify it.
			_currentListener = listener;
	
			//A timeout handler calls removeUpdates() to force location updates to stop.
			if (timeoutSeconds > 0) {
				// Converts seconds to milliseconds, for example 5 becomes 5000.
				startTimeoutHandler(timeoutSeconds * 1000);
			}
		}
		
		return true;
	}
	
	/**
	 * Uses the providers chosen by the latest requestLocation. With both set, the fix with the
	 * larger getTime() wins and ties go to the first provider. Before any request both fields are
	 * null, so this returns null.
	 */
	public Location getLastKnownLocation() {
		Location result = null;
		Location loc1 = null;
		if (_firstProvider == NO_PROVIDER) {
			loc1 = null;
		} else {
			loc1 = _locationManager.getLastKnownLocation(_firstProvider);						
		}
		
		Location loc2 = null;
		if (_secondProvider != NO_PROVIDER)
			loc2 = _locationManager.getLastKnownLocation(_secondProvider);

		if (loc1 == null) {
			result = loc2;
		} else if (loc2 == null) {
			result = loc1;
		} else {
			if (loc1.getTime() < loc2.getTime()) {
				result = loc2;
			} else {
				result = loc1;
			}
		}
		
		return result;
	}
	
	/**
	 * Leaves _currentListener and the providers in place; the timeout runnable relies on this to
	 * notify the listener right after calling this method.
	 */
	public void stopRequesting() {
		_requestingStopped = true;

		if (_currentListener != null) {
			_locationManager.removeUpdates(_currentListener);			
		}

		stopTimeoutHandler();
	}
	
	protected void startTimeoutHandler(long timeoutMillis) {
		// Cancels any pending timeout first so at most one runnable is posted at a time.
		stopTimeoutHandler();

		_timeoutHandler = new Handler(Looper.getMainLooper());
		_timeoutRunnable = new Runnable() {
			public void run() {
				if (!_requestingStopped) {
					stopRequesting();
					if (_currentListener != null) {
						_currentListener.onStatusChanged(_firstProvider, STATUS_TIMEOUT, null);
					}
				}
			}
		};
		
		_timeoutHandler.postDelayed(_timeoutRunnable, timeoutMillis);
	}
	
	protected void stopTimeoutHandler() {
		if (_timeoutHandler != null) {
			if (_timeoutRunnable != null) {
				_timeoutHandler.removeCallbacks(_timeoutRunnable);
				_timeoutRunnable = null;
			}
			
			_timeoutHandler = null;
		}
	}
	
	public static boolean isLocationNew(Location loc, long maxNSeconds) {
		boolean result = false;
		if (loc != null) {
			/* Only locations at most maxNSeconds old count as new. */
			long ageMillis = System.currentTimeMillis() - loc.getTime();
			//IMPORTANT: DO NOT CHECK ACCURACY HERE!
			if (ageMillis <= maxNSeconds * 1000) {
				result = true;
			}
		}
		return result;
	}
}
