package com.miretra.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;

/**
 * Started service that posts the device's last location to the server's /checkins for the check-in
 * of its "checkinBundle" (identityId, identitySource, MOVING_INTERVAL and STATIONARY_INTERVAL in
 * seconds, LIFETIME in seconds): at once, then again after the moving interval when the location
 * changed since the last post and after the stationary interval when it didn't, until the lifetime
 * ends. Started again without the
 * bundle (as the map does), it goes on with the last one and its lifetime.
 */
public class FQCheckinPost extends Service implements AsyncUpdateCallback, LocationListener {

	/**
	 * Static, so a start without the bundle reuses the last check-in. If the process dies they are
	 * lost, and the next start stops the service.
	 */
	private static Bundle sCheckinParams;
	private static long sEndTime;

	private Handler mHandler;
	private LocationManager mLocMgr;
	private Location mLastPosted;

	private final Runnable mPostTask = new Runnable() {
		public void run() {
			// Checked before each post, so posting ends within one interval after the lifetime.
			if (System.currentTimeMillis() >= sEndTime) {
				FQUtils.logEvent(Log.INFO, "FQCheckinPost", "postTask", "lifetime over");
				stopSelf();
				return;
			}
			// GPS first, then network. With neither, nothing is posted and the stationary interval
			// is used.
			Location loc = mLocMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null) {
				loc = mLocMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// Any change since the last post counts as moving, even 1 m; the first fix always
			// counts.
			boolean moving = (loc != null && (mLastPosted == null || loc.distanceTo(mLastPosted) > 0));
			if (loc != null) {
				ContentValues cv = new ContentValues();
				cv.put(AsyncUpdate.POST_CONTEXT, AsyncUpdate.POST_CHECKIN);
				cv.put("identityId", sCheckinParams.getString("identityId"));
				cv.put("identitySource", sCheckinParams.getString("identitySource"));
				cv.put("latitude", loc.getLatitude());
				cv.put("longitude", loc.getLongitude());
				new AsyncUpdate(FQCheckinPost.this, FQCheckinPost.this, AsyncUpdate.ASYNC_ACTION.POST_TASK, cv).run();
				// Set as soon as a post is started, whatever its result.
				mLastPosted = loc;
			}
			int interval = sCheckinParams.getInt(moving ? "MOVING_INTERVAL" : "STATIONARY_INTERVAL");
			// At least 1 s between runs, so a missing key (getInt gives 0) or a zero interval
			// can't cause a busy loop; e.g. 30 gives 30000 ms.
			mHandler.postDelayed(this, Math.max(interval, 1) * 1000L);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The post loop runs on the main looper.
		mHandler = new Handler(Looper.getMainLooper());
		mLocMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FQUtils.logEvent(Log.INFO, "FQCheckinPost", "onStartCommand", "Enter");
		if (intent != null && intent.getBundleExtra("checkinBundle") != null) {
			sCheckinParams = intent.getBundleExtra("checkinBundle");
			// A new bundle restarts the lifetime from now; e.g. LIFETIME 3600 ends posting an hour
			// later.
			sEndTime = System.currentTimeMillis() + sCheckinParams.getInt("LIFETIME") * 1000L;
		}
		// With no bundle ever received, e.g. a sticky restart after the process died, there is
		// nothing to post.
		if (sCheckinParams == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		try {
			// Re-registering the same listener replaces its earlier request. Without GPS or
			// permission this throws and posts use the network location.
			mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					sCheckinParams.getInt("MOVING_INTERVAL") * 1000L, 0, this);
		} catch (RuntimeException e) {
			FQUtils.logEvent(Log.WARN, "FQCheckinPost", "onStartCommand", "no gps: " + e);
		}
		// Drop any queued run first, so repeated starts never run two post loops.
		mHandler.removeCallbacks(mPostTask);
		mHandler.post(mPostTask);
		// Sticky: the system may restart the service with a null intent, which is handled above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the loop and the GPS updates. The static check-in stays for the next start.
		mHandler.removeCallbacks(mPostTask);
		mLocMgr.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action, AsyncUpdate.ASYNC_RETURN_CODE success, ContentValues cv) {
		FQUtils.logEvent(Log.DEBUG, "FQCheckinPost", "doAsyncUpdateCallback", action + " : " + success);
	}

	// The updates only keep the GPS fixing; each post reads the last known location.
	public void onLocationChanged(Location location) {}
	public void onProviderDisabled(String provider) {}
	public void onProviderEnabled(String provider) {}
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
