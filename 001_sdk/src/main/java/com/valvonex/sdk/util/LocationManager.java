package com.valvonex.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is responsible for starting and stopping location updates.
 */
public class LocationManager
{
	private static final String LOG_TAG = LocationManager.class.getSimpleName();

	private static FusedLocationProviderClient locationProvider = null;
	private static LocationRequest locationRequest = null;
	private static Location lastLocation = null;
	/**
	 * True from just before requestLocationUpdates until stopLocationUpdate. getLastLocation reads
	 * it to decide whether to start updates lazily.
	 */
	private static AtomicBoolean locationUpdateStarted = new AtomicBoolean(false);
	/**
	 * Value set by setLocation. Once non-null it takes priority in getLastLocation over fused
	 * updates, and no permission check is made. Nothing in this class clears it.
	 */
	private static Location platformLocation = null;
	/**
	 * Typed as Object and cast to LocationCallback at each use. It is assigned only by init and
	 * stays null if init never ran or threw first.
	 */
	private static Object locationCallback = null;

	/**
	 * Initialize the location manager.
	 * 
	 * @param context  The Application Context or Activity Context
	 */
	public static void init(final Context context)
	{
		try
		{
			// The static provider and callback keep the application, not an activity
			final Context appContext = context.getApplicationContext();
			// A second init replaces the callback that an earlier one registered
			if(locationCallback != null)
				stopLocationUpdate(appContext);
			locationProvider = LocationServices.getFusedLocationProviderClient(appContext);
			locationRequest = new LocationRequest();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			// Fastest interval 60000 ms is 1 minute. The normal interval 15 * 60000 = 900000 ms is
			// 15 minutes.
			locationRequest.setFastestInterval(60000);
			locationRequest.setInterval(15 * 60000);
			
			locationCallback = new LocationCallback()
			{
			    @Override
			    public void onLocationResult(LocationResult locationResult)
				{
			    	// Permission is checked again on every update because it can be revoked after
			    	// start. When it is gone, updates stop and the previous lastLocation is kept.
			    	if(hasPermission(appContext))
			    	{
				    	Vlog.v(LOG_TAG, "Received location update");
				    	lastLocation = locationResult.getLastLocation();
			    	}
			    	else
			    		stopLocationUpdate(appContext);
			    }
			};
			// The callback must already exist here, because startLocationUpdate passes it to the
			// provider.
			if(hasPermission(appContext))
				startLocationUpdate(appContext);
			else
				Vlog.v(LOG_TAG, "SDK does not have permission to start location update during init");
		}
		catch (NoClassDefFoundError ex)
		{
			// Thrown at runtime when the play-services location classes are absent. The fields
			// built so far keep their values and the rest stay null.
			Vlog.v(LOG_TAG, "Cannot init LocationManager because location libraries are missing");
		}
		catch (Exception ex)
		{
			Vlog.v(LOG_TAG, "Cannot init LocationManager: " + ex.toString());
		}
	}

	/**
	 * Check if the location permission has been granted in Android.
	 * 
	 * @param context  The Application Context or Activity Context
	 * @return true if location permission has been granted, otherwise false
	 */
	public static boolean hasPermission(final Context context)
	{
		boolean hasPermission = false;
		try
		{
			android.location.LocationManager androidLocationManager = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			// If both network and GPS providers are disabled, the result is false even when a
			// location permission is granted.
			if(!androidLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) && !androidLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
			{
				Vlog.v(LOG_TAG, "No location permission because location service is disabled");
			}
			else
			{
				int fineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
				int coarseLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
				// Either FINE or COARSE is enough.
				hasPermission = (fineLocation == PackageManager.PERMISSION_GRANTED || coarseLocation == PackageManager.PERMISSION_GRANTED);
				if(!hasPermission)
					Vlog.v(LOG_TAG, "No location permission because neither FINE nor COARSE is granted");
			}
		}
		catch (Throwable tr)
		{
			// Any throwable, for example from a null context, leaves the result false.
			Vlog.i(LOG_TAG, "Exception determining if location service is enabled: " + tr.toString());
		}
		return hasPermission;
	}

	/**
	 * Get the last known location using the given Application Context or Activity Context.
	 * 
	 * @param context  The Application Context or Activity Context
	 * @return last known location or null if not known or location permission has not been granted
	 */
	public static Location getLastLocation(final Context context)
	{
		// A manual location always wins, even without permission.
		if(platformLocation != null)
			return platformLocation;
		if(hasPermission(context))
		{
			// Covers permission granted after init. The returned value may still be null until the
			// first update arrives.
			if(!locationUpdateStarted.get())
			{
				Vlog.v(LOG_TAG, "Location update not yet started.  Starting...");
				startLocationUpdate(context);
			}
			return lastLocation;
		}
		return null;
	}
	
	/**
	 * Set the location manually.
	 * 
	 * @param latitude  The latitude
	 * @param longitude  The longitude
	 * @param horizontalAccuracyMeters  The horizontal accuracy in meters
	 * @param verticalAccuracyMeters  The vertical accuracy in meters.  Only applied on API level 26 and above
	 * @param altitude  The altitude
	 * @param time  The time in ms since the epoch
	 */
	public static void setLocation(final float latitude, final float longitude, final float horizontalAccuracyMeters, final float verticalAccuracyMeters, final float altitude, long time)
	{
		// The provider name is left empty. The location does not come from any system provider.
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(horizontalAccuracyMeters);
		// setVerticalAccuracyMeters exists only from API level 26, so the argument is ignored
		// below that.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			location.setVerticalAccuracyMeters(verticalAccuracyMeters);
		location.setAltitude(altitude);
		location.setTime(time);
		platformLocation  = location;
	}
	
	@SuppressLint("MissingPermission")
	private static void startLocationUpdate(final Context context)
	{
		try
		{
			if(!hasPermission(context))
				return;
			Vlog.v(LOG_TAG, "Starting location update");
			locationUpdateStarted.set(true);
			// Updates are delivered on the main looper, so onLocationResult runs on the main
			// thread.
			locationProvider.requestLocationUpdates(locationRequest, (LocationCallback)locationCallback, Looper.getMainLooper());
		}
		catch (NoClassDefFoundError ex)
		{
			Vlog.i(LOG_TAG, "Unable to start location update because location libraries are missing");
		}		
		catch (Exception ex)
		{
			Vlog.i(LOG_TAG, "Unable to start location update: " + ex.toString());
		}
	}

	private static void stopLocationUpdate(final Context context)
	{
		try
		{
			Vlog.v(LOG_TAG, "Stopping location update");
			locationUpdateStarted.set(false);
			// Must pass the same callback instance that was registered for the removal to match.
			locationProvider.removeLocationUpdates((LocationCallback)locationCallback);
		}
		catch (NoClassDefFoundError ex)
		{
			Vlog.i(LOG_TAG, "Unable to stop location update because location libraries are missing");
		}
		catch (Exception ex)
		{
			Vlog.i(LOG_TAG, "Unable to stop location update: " + ex.toString());
		}
	}	
}
