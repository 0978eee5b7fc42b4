/*
 * Treats location listening as timed out and forces a report on the service. With permission
 * granted, it fetches the last known location if there is no fix yet, unregisters the listener,
 * and reports lastLocation through handleLocationUpdate. That call falls back to the saved or
 * default location when lastLocation is null. It then schedules the usual delayed re-registration.
 */
package com.pelrorel.social_core_lib.services;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pelrorel.social_core_lib.utils.AppPreferences;

class LocationTimeoutTask implements Runnable
{
	/**
	 * Must be assigned before run, because every step goes through it.
	 */
	GeoLocationService service;
	@Override
	public void run()
	{
		if(AppPreferences.getInstance().isDebug(service))
		{
			Log.d(getClass().getName(), "Location listener timeout");
		}
		if (ActivityCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(service, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}
		if(service.lastLocation == null)
		{
			service.requestLastKnownLocation();
		}
		if(service.locationManager != null && service.locationListener != null)
			service.locationManager.removeUpdates(service.locationListener);
		service.locationManager= null;
		service.locationListener = null;
		// Called after the manager is cleared. It works from lastLocation, which may have just
		// been set by requestLastKnownLocation.
		service.handleLocationUpdate(service.lastLocation);
		service.scheduleLocationRetry();
	}
}
