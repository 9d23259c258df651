package com.miretra.myevents;

import android.content.Intent;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.services.FQCheckinRefresh;

/**
 * Service that leaves all work to its base class and only adds a warning-level log entry on
 * creation and on each start command.
 */
public class CheckinRefreshService extends FQCheckinRefresh {

	@Override
	public void onCreate() {
		super.onCreate();
		FQUtils.logEvent(Log.WARN, "CheckinRefreshService", "onCreate", "Enter");
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		FQUtils.logEvent(Log.WARN, "CheckinRefreshService", "onStartCommand", "Enter");
		// Returns the base class's restart mode unchanged, so that class decides how the service
		// is restarted.
		return(super.onStartCommand(intent, flags, startId));
	}

}
