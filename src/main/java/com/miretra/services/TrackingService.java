/*
 * Collects location fixes while tracking is on and hands copies of them to clients bound through
 * ITrackingService. Binder calls to start or stop post a message to a Handler, which registers or
 * removes the location listener and flips the tracking flag. The listener appends each fix to a
 * shared list, and getLocations copies that list under the same lock.
 */
package com.miretra.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.miretra.api.FQUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that records location updates from the GPS and network
 * providers and exposes them through ITrackingService.
 */
public class TrackingService extends Service 
{
	private static final int START_TRACKING = 0;
	private static final int STOP_TRACKING = 1;

	/**
	 * Holds fixes in arrival order; it is locked on itself because the listener and binder threads
	 * both use it.
	 */
	private ArrayList<Location> locations = new ArrayList<Location>();
	private Location lastLoc = null;

	LocationManager manager = null;
	LocationListener listener = new LocationListener() 
	{
		@Override
		public void onLocationChanged(Location loc) 
		{	
			// Both branches store the fix and make it lastLoc; only a fix after the first computes
			// a distance to the previous one, and that value is only logged.
			if (lastLoc != null) {
				FQUtils.logEvent(Log.DEBUG, "TrackingService", "onLocationChanged", "location lat/lon: " + loc.getLatitude() + "/" + loc.getLongitude());
				float distance[] = {0, 0, 0, 0};
				// distanceBetween writes the distance in metres into distance[0], so the array
				// needs at least one element.
				Location.distanceBetween(lastLoc.getLatitude(), lastLoc.getLongitude(), loc.getLatitude(), loc.getLongitude(), distance);
				FQUtils.logEvent(Log.DEBUG, "TrackingService", "onLocationChanged", "distance: " + distance[0]);
				lastLoc = loc;
				synchronized (locations) { locations.add(loc); }
			} else {
				lastLoc = loc;
				synchronized (locations) { locations.add(loc); }
				FQUtils.logEvent(Log.DEBUG, "TrackingService", "onLocationChanged", "location lat/lon: " + loc.getLatitude() + "/" + loc.getLongitude());
			}
		}
	
		@Override
		public void onProviderDisabled(String provider) { }
	
		@Override
		public void onProviderEnabled(String provider) { }
	
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	};

	/**
	 * The Handler uses the looper of the thread that creates the service, so listener registration
	 * runs there rather than on a binder thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			switch (msg.what) {
				case START_TRACKING:
					// Both providers feed the same listener, each at most once per 5000 ms and 5 m
					// of movement, so the list can hold interleaved GPS and network fixes.
					manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, listener);	
					manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, listener);
					isTracking = true;
					break;
				case STOP_TRACKING:
					manager.removeUpdates(listener);
					isTracking = false;
					break;
			}

			// Returning false also lets the Handler's own handleMessage run, which does nothing
			// here.
			return false;
		}
	});

	private boolean isTracking = false;

	ITrackingService.Stub stub = new ITrackingService.Stub() 
	{	
		@SuppressWarnings("unchecked")
		@Override
		public List<Location> getLocations() throws RemoteException {
			// Returns a shallow copy so the parcel does not iterate the live list while the
			// listener appends; the Location objects are shared. Binder threads call this, so the
			// copy and the listener's appends hold the list's lock.
			synchronized (locations) { return (List<Location>) locations.clone(); }
		}

		@Override
		public boolean startTracking() throws RemoteException {
			// Returns true as soon as the message is queued, so isTracking can still report false
			// until the handler has run.
			handler.sendEmptyMessage(START_TRACKING);
			return true;
		}

		@Override
		public boolean stopTracking() throws RemoteException {
			handler.sendEmptyMessage(STOP_TRACKING);
			return true;
		}

		@Override
		public boolean isTracking() throws RemoteException {
			return isTracking;
		}
	};

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		Log.i("TrackingService", "Service started");
	}
	
	@Override
	public void onDestroy() {
		// The listener is unregistered here too, for a service destroyed while still tracking.
		manager.removeUpdates(listener);
		super.onDestroy();
		Log.i("TrackingService", "Service destroyed");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every bind receives the same stub instance.
		return stub;
	}
}
