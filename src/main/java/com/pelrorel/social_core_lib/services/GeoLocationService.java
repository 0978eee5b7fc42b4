/*
 * Tracks the device location, reports it to the server through pingLocation, and reports it to
 * local receivers by broadcasting on "<package>.GeoLocationService.Receive". The "message" extra
 * is 3 for a location, 4 for a default-location ping and 1 when providers are off. onCreate
 * registers one listener on every non-passive provider. Each callback is filtered by distance and
 * elapsed time, then handleLocationUpdate reports it. scheduleLocationRetry then unregisters the
 * listener and registers it again after a delay on a fresh looper thread. Without location
 * permission, a fixed-rate ping of the default location runs instead until permission is granted.
 * onDestroy sends a final ping with the last flag set to true and tears down the executors and the
 * looper.
 */
package com.pelrorel.social_core_lib.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.utils.AppPreferences;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GPS;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GeoLocationService extends Service
{

	/**
	 * Caps the retry delay and the ping period at min(30000, updateIntervalMs). For example,
	 * gpsFrequency 300 gives updateIntervalMs 300000 and a period of 30000; gpsFrequency 10 gives
	 * a period of 10000.
	 */
	private final int minIntervalMs = 30 * 1000; // Min allowed interval
														// 30 sec.
	private int updateIntervalMs = 300 * 1000; // 5 min.
	private int minDistanceMeters = 1000; // 1 km.
	/**
	 * Static, so it is shared across instances. It is set true on any fix or enabled provider, and
	 * set false only when both GPS and network are off.
	 */
	public static boolean locationEnabled = true;

	/**
	 * Static and assigned only in onCreate's server branch. Broadcasts are built from it.
	 */
	private static String receiverAction;

	LocationManager locationManager;
	LocationUpdateListener locationListener;

	/**
	 * Package-visible, along with locationManager and locationListener, because
	 * LocationTimeoutTask reads and resets them.
	 */
	Location lastLocation;
	private long lastUpdateTime;

	private MySelf mySelf;
	private String userId;
	private String appKey;

	private ScheduledExecutorService pingExecutor;
	private ScheduledExecutorService listenerTimeoutExecutor;
	ScheduledExecutorService retryExecutor;

	/**
	 * Fallback used when there is no fix and no saved location. It can be overwritten from the
	 * "default_anonim_location" string and by the last fix in startDefaultLocationPing.
	 */
	private GPS defaultLocation = new GPS(0, 0);
	private GPS lastKnownGps = null;

	boolean permissionPending = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// All setup depends on a configured server. Without one, locationManager stays null and no
		// listener or ping is started.
		if (ConfigManager.getInstance().getConfig().getServer() != null)
		{
			Log.d(getClass().getName(), "GeoLocation Service Created");
			receiverAction = getPackageName() + ".GeoLocationService.Receive";

			lastKnownGps = AppPreferences.getInstance().getSavedLastKnownLocation(this);

			// The translation is compared with its own key, and a match is treated as no
			// configured default. Otherwise the text is split on ';' into latitude then longitude,
			// and non-numeric parts throw NumberFormatException.
			String defaultLocStr = AppUtils.translate(this, "default_anonim_location");
			if (!defaultLocStr.equals("default_anonim_location"))
			{
				defaultLocation.setLatitude(Double.parseDouble(defaultLocStr.split(";")[0]));
				defaultLocation.setLongitude(Double.parseDouble(defaultLocStr.split(";")[1]));
			}
			mySelf = GlobalData.getGlobal().getMySelf();
			if (mySelf != null)
			{
				userId = GlobalData.getGlobal().getMySelf().getUserId();
			}
			appKey = ConfigManager.getInstance().getConfig().getAppId();

			// gpsFrequency is in seconds and becomes milliseconds here. gpsChangeDistance is used
			// as meters in onLocationChanged.
			updateIntervalMs = ConfigManager.getInstance().getConfig().getGpsFrequency() * 1000;
			minDistanceMeters = ConfigManager.getInstance().getConfig().getGpsChangeDistance();

			if (locationManager == null)
				locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			registerLocationListeners();
		}
	}

	/**
	 * requestLocationUpdates without a looper argument delivers callbacks on the calling thread's
	 * looper, which is why the retry and ping threads call Looper.prepare first. minTime and
	 * minDistance are 0, so filtering happens in onLocationChanged instead. One listener instance
	 * is shared by all providers.
	 */
	private void registerLocationListeners()
	{
		if (AppPreferences.getInstance().isDebug(this))
		{
			Log.d(getClass().getName(), "Registering location listener.");
		}
		if (locationManager != null)
		{
			List<String> locationProviders = locationManager.getAllProviders();
			for (String provider : locationProviders)
			{
				// without location permission fall back to pinging the default location
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					permissionPending = true;
					startDefaultLocationPing();
					return;
				}
				if (locationListener == null)
					locationListener = new LocationUpdateListener();
				if (!provider.equals(LocationManager.PASSIVE_PROVIDER))
					locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
		if (AppPreferences.getInstance().isDebug(this))
		{
			Log.d(getClass().getName(), "Registered location listener.");
		}
	}

	/**
	 * Refreshes the user id and app key, then re-pings the last fix unless the user is hidden.
	 * START_NOT_STICKY means the system will not restart the service on its own after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (AppPreferences.getInstance().isDebug(this))
		{
			Log.i("LocalService", "Received start id " + startId + ": " + intent);
		}
		mySelf = GlobalData.getGlobal().getMySelf();
		if (mySelf != null)
		{
			userId = GlobalData.getGlobal().getMySelf().getUserId();
			appKey = ConfigManager.getInstance().getConfig().getAppId();
			if(lastLocation != null && mySelf != null && !GlobalData.getInstance().getMySelf().isHidden())
			{
				ApiClient.buildUserIdentity().pingLocation(getBaseContext(), userId, appKey, new GPS(lastLocation.getLatitude(), lastLocation.getLongitude()), false);
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * Uses an empty Criteria and includes disabled providers. The fix updates the global location
	 * and the user's gps and is broadcast, but it is not pinged to the server.
	 */
	final void requestLastKnownLocation()
	{
		Criteria criteria = new Criteria();
		String bestProvider = locationManager.getBestProvider(criteria, false);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}
		Location location = locationManager.getLastKnownLocation(bestProvider);
		if(location != null)
		{
			if (AppPreferences.getInstance().isDebug(this))
			{
				Log.d(getClass().getName(), "setting last known location");
			}
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			GPS gps = new GPS();
			gps.setLatitude(lat);
			gps.setLongitude(lng);
			GlobalData.getGlobal().setLocation(gps);
			if (GlobalData.getGlobal().getMySelf() != null)
			{
				GlobalData.getGlobal().getMySelf().setGps(gps);
			}
			lastLocation = location;
			sendLocationBroadcast(3, lng, lat);
		}
	}

	/**
	 * Removes updates and nulls the manager and listener so the retry builds new ones. The
	 * retryExecutor check keeps at most one retry pending. Quitting the previous handler's looper
	 * ends the thread still blocked in Looper.loop from the last retry or ping.
	 */
	final void scheduleLocationRetry()
	{
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}
		if(locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
		locationManager = null;
		locationListener = null;
		if(AppPreferences.getInstance().isDebug(this))
		{
			Log.d(getClass().getName(), "removed location updates");
		}
		if(retryExecutor == null)
		{
			retryExecutor = Executors.newSingleThreadScheduledExecutor();

			if(handler != null)
			{
				handler.getLooper().quit();
			}

			// The delay is min(minIntervalMs, updateIntervalMs).
			retryExecutor.schedule(new Callable<Object>()	//retry after defined interval, but no more than 30 sec.
			{

				@Override
				public Object call() throws Exception
				{
					if(AppPreferences.getInstance().isDebug(GeoLocationService.this))
					{
						Log.d(getClass().getName(), "running scheduled location service task");
					}
					// This makes the executor thread a looper thread, so the listener registered
					// next receives callbacks here. retryExecutor is cleared before Looper.loop
					// blocks, so the next callback can schedule another retry. The loop ends only
					// when a later retry or onDestroy quits it.
					Looper.prepare();
					handler = new Handler();
					if(locationManager == null)
						locationManager = (LocationManager) GeoLocationService.this.getSystemService(Context.LOCATION_SERVICE);
					registerLocationListeners();
					retryExecutor = null;
					Looper.loop();
					return null;
				}
			}, minIntervalMs < updateIntervalMs ? minIntervalMs : updateIntervalMs, TimeUnit.MILLISECONDS);
			// By the default ScheduledThreadPoolExecutor policy, shutdown still lets the delayed
			// task run, and the thread exits afterward.
			retryExecutor.shutdown();


		}
	}

	/**
	 * Chooses the source in this order: a real fix (also saved to preferences), then the saved fix
	 * from onCreate, then defaultLocation. lastLocation takes the argument even when it is null,
	 * so the next callback passes the first-fix test again.
	 */
	void handleLocationUpdate(Location location)
	{
		GPS gps;
		if(location != null)
		{
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			gps = new GPS();
			gps.setLatitude(lat);
			gps.setLongitude(lng);
			AppPreferences.getInstance().setSavedLastKnownLocation(this, gps);
		}
		else if(lastKnownGps != null)
		{
			gps = lastKnownGps;
		}
		else{
			gps = defaultLocation;
		}

		GlobalData.getGlobal().setLocation(gps);
		if(mySelf != null && GlobalData.getInstance().getMySelf() != null && !GlobalData.getInstance().getMySelf().isHidden())
		{
			ApiClient.buildUserIdentity().pingLocation(getBaseContext(), userId, appKey, gps, false);
		}
		sendLocationBroadcast(3, gps.getLongitude(), gps.getLatitude());

		lastUpdateTime = Calendar.getInstance().getTimeInMillis();
		lastLocation = location;
	}

	/**
	 * Binding gives no interface (it returns null), but it re-sends the last fix as a code-3
	 * broadcast.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(getClass().getName(), "Onbind");
		if (lastLocation != null)
		{
			sendLocationBroadcast(3, lastLocation.getLongitude(), lastLocation.getLatitude());
			Log.d(getClass().getName(), "Onbind localtion send");
		}
		return null;
	}

	private void sendMessage(int message)
	{
		Intent intent = new Intent(receiverAction);
		intent.putExtra("message", message);
		sendBroadcast(intent);
	}

	/**
	 * Receivers must use the extra keys "longtitude" and "latitude" exactly as spelled here.
	 */
	private void sendLocationBroadcast(int message, double longtitude, double latitude)
	{
		Intent intent = new Intent(receiverAction);
		intent.putExtra("message", message);
		intent.putExtra("longtitude", longtitude);
		intent.putExtra("latitude", latitude);
		sendBroadcast(intent);
	}

	// make individual ping only when GPS is not enabled
	private void startDefaultLocationPing()
	{
		// A known fix replaces the default, so pings keep the last real position. Only one ping
		// executor runs at a time. It starts at once and repeats every min(minIntervalMs,
		// updateIntervalMs).
		if(lastLocation != null)
		{
			defaultLocation = new GPS(lastLocation.getLatitude(), lastLocation.getLongitude());
		}
		GlobalData.getGlobal().setLocation(defaultLocation);
		if (pingExecutor == null || pingExecutor.isShutdown())
		{
			pingExecutor = Executors.newSingleThreadScheduledExecutor();



			pingExecutor.scheduleAtFixedRate(new Runnable()
			{

				@Override
				public void run()
				{
					// check if user has allowed using GPS
					if (permissionPending && (ActivityCompat.checkSelfPermission(GeoLocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(GeoLocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
					{
						if (AppPreferences.getInstance().isDebug(GeoLocationService.this))
						{
							Log.d(getClass().getName(), "Location services activated");
						}

						// Once permission is granted, this ping thread becomes the looper thread
						// for the new listener. Looper.loop blocks, and scheduleAtFixedRate never
						// overlaps runs. stopDefaultLocationPing after the loop runs only once the
						// looper quits; the first fix already stops pinging through
						// onLocationChanged.
						permissionPending = false;
						Looper.prepare();
						handler = new Handler();
						if (locationManager == null)
							locationManager = (LocationManager) GeoLocationService.this.getSystemService(Context.LOCATION_SERVICE);
						registerLocationListeners();
						Looper.loop();
						stopDefaultLocationPing();
					} else
					{
						// Hidden users are not pinged. Code 4 marks a default-location broadcast.
						if(mySelf != null && !GlobalData.getInstance().getMySelf().isHidden())
						{
							ApiClient.buildUserIdentity().pingLocation(getBaseContext(), userId, appKey, new GPS(defaultLocation.getLatitude(), defaultLocation.getLongitude()), false);
							if (AppPreferences.getInstance().isDebug(GeoLocationService.this))
							{
								Log.d(getClass().getName(), "Pinged default location");
							}
							if (defaultLocation != null)
							{
								sendLocationBroadcast(4, defaultLocation.getLongitude(), defaultLocation.getLatitude());
							}
						}
					}
				}
			}, 0, minIntervalMs < updateIntervalMs ? minIntervalMs : updateIntervalMs, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Shuts down and clears the executor so startDefaultLocationPing can create a new one.
	 */
	private void stopDefaultLocationPing()
	{
		if (pingExecutor != null)
		{
			pingExecutor.shutdown();
			pingExecutor = null;
			if (AppPreferences.getInstance().isDebug(this))
			{
				Log.d(getClass().getName(), "Destroyed default location pinging");
			}
		}
	}

	class LocationUpdateListener implements LocationListener
	{

		private LocationUpdateListener()
		{
		}

		@Override
		public void onLocationChanged(Location location)
		{
			// A fix is reported if it is the first one, if the device moved more than
			// minDistanceMeters, or if updateIntervalMs has elapsed. For example, with 1000 m and
			// 300000 ms, a move of 400 m after 60 s is skipped. lastUpdateTime starts at 0, so the
			// time test passes at first. scheduleLocationRetry runs after every callback, so each
			// registration yields one callback and is then re-armed after the delay.
			locationEnabled = true;
			if(listenerTimeoutExecutor != null)
			{
				listenerTimeoutExecutor.shutdownNow();
			}
			stopDefaultLocationPing();
			long currentTime = Calendar.getInstance().getTimeInMillis();
			long deltaTime = currentTime - lastUpdateTime;
			if (AppPreferences.getInstance().isDebug(GeoLocationService.this))
			{
				Log.i("LocalService", "Received location update");
			}
			if ((lastLocation == null || location.distanceTo(lastLocation) > minDistanceMeters || deltaTime >= updateIntervalMs)
					&& GlobalData.getInstance() != null)
			{
				handleLocationUpdate(location);
			}
			else
			{
				if (AppPreferences.getInstance().isDebug(GeoLocationService.this))
				{
					Log.d(getClass().getName(), "Location update doesn't match criteria.");
				}
			}
			scheduleLocationRetry();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}

		@Override
		public void onProviderEnabled(String provider)
		{
			locationEnabled = true;
			Log.d(getClass().getName(), "Provider Enabled");
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// Falls back to default pinging only when both GPS and network are off. If network
			// goes off while GPS stays on and no fix exists yet, the last known location is used.
			if (provider.equals(LocationManager.GPS_PROVIDER))
			{
				if ((locationManager != null) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				{
					locationEnabled = false;
					sendMessage(1);
					startDefaultLocationPing();
				}
			} else if (provider.equals(LocationManager.NETWORK_PROVIDER))
			{
				if (locationManager != null)
				{
					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					{
						locationEnabled = false;
						sendMessage(1);
						startDefaultLocationPing();
					} else if (lastLocation == null)
					{
						requestLastKnownLocation();
					}
				}
			}
		}
	}

	/**
	 * Static. It holds the handler of whichever thread most recently prepared a looper, and later
	 * retries and onDestroy use it to quit that looper.
	 */
	static Handler handler;

	/**
	 * Pings the current global location with the last flag set to true, which is logged as going
	 * offline, before removing updates and stopping the executors and the looper thread.
	 */
	@Override
	public void onDestroy()
	{
		if(GlobalData.getGlobal().getMySelf() != null)
		{
			ApiClient.buildUserIdentity().pingLocation(this,GlobalData.getGlobal().getMySelf().getUserId(),ConfigManager.getInstance().getConfig().getAppId(),GlobalData.getGlobal().getLocation(),true);
		}
		Log.d(getClass().getName(), "GeoLocation Service Destroyed, pinged offline");
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
		stopDefaultLocationPing();
		if (listenerTimeoutExecutor != null)
			listenerTimeoutExecutor.shutdownNow();
		if (retryExecutor != null)
			retryExecutor.shutdownNow();
		if (handler != null)
		{
			handler.getLooper().quit();
			handler = null;
		}
		super.onDestroy();
	}
}
