package com.miretra.myevents;

import android.content.Intent;

import com.miretra.api.FQUtils;
import com.miretra.services.FQCheckinRefresh;

public class CheckinRefreshService extends FQCheckinRefresh {

	@Override
	public void onCreate() {
		super.onCreate();
		// Logged after the parent has been created.
		FQUtils.logEvent(5, "CheckinRefreshService", "onCreate", "Enter");
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		FQUtils.logEvent(5, "CheckinRefreshService", "onStartCommand", "Enter");
		// The parent's return value decides whether the system restarts the service.
		return(super.onStartCommand(intent, flags, startId));
	}

}
