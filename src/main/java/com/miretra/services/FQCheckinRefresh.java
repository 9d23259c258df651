package com.miretra.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;

/**
 * Started service that syncs the friends' check-ins (CHECKINS) into the checkins table that the
 * map's friends tab reads, for the check-in of its "checkinBundle": at once, then every
 * MOVING_INTERVAL seconds until LIFETIME seconds have passed. Started again without the bundle (as
 * the map does), it goes on with the last one.
 */
public class FQCheckinRefresh extends Service implements AsyncUpdateCallback {

	/**
	 * Static, so a start without the bundle reuses the last check-in. They are lost with the
	 * process, and the next start then stops.
	 */
	private static Bundle sCheckinParams;
	private static long sEndTime;

	private Handler mHandler;

	private final Runnable mRefreshTask = new Runnable() {
		public void run() {
			// Checked before each sync, so syncing ends within one interval after the lifetime.
			if (System.currentTimeMillis() >= sEndTime) {
				FQUtils.logEvent(Log.INFO, "FQCheckinRefresh", "refreshTask", "lifetime over");
				stopSelf();
				return;
			}
			ContentValues cv = new ContentValues();
			cv.put(AsyncUpdate.API_LIST, "CHECKINS");
			cv.put("identitySource", sCheckinParams.getString("identitySource"));
			cv.put("identityId", sCheckinParams.getString("identityId"));
			new AsyncUpdate(FQCheckinRefresh.this, FQCheckinRefresh.this, AsyncUpdate.ASYNC_ACTION.DB_SYNC, cv).run();
			// Every MOVING_INTERVAL seconds, at least 1 s; a missing key gives 0, hence the floor.
			// There is no stationary interval here.
			mHandler.postDelayed(this, Math.max(sCheckinParams.getInt("MOVING_INTERVAL"), 1) * 1000L);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		FQUtils.logEvent(Log.INFO, "FQCheckinRefresh", "onStartCommand", "Enter");
		if (intent != null && intent.getBundleExtra("checkinBundle") != null) {
			sCheckinParams = intent.getBundleExtra("checkinBundle");
			// A new bundle restarts the lifetime from now.
			sEndTime = System.currentTimeMillis() + sCheckinParams.getInt("LIFETIME") * 1000L;
		}
		// A sticky restart after process death brings neither intent nor saved bundle, so there is
		// nothing to sync.
		if (sCheckinParams == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Drop a queued run, so repeated starts keep a single refresh loop.
		mHandler.removeCallbacks(mRefreshTask);
		mHandler.post(mRefreshTask);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Only the loop is stopped; the static check-in stays for the next start.
		mHandler.removeCallbacks(mRefreshTask);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action, AsyncUpdate.ASYNC_RETURN_CODE success, ContentValues cv) {
		FQUtils.logEvent(Log.DEBUG, "FQCheckinRefresh", "doAsyncUpdateCallback", action + " : " + success);
	}
}
