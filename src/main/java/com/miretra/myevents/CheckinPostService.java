package com.miretra.myevents;

import android.content.Intent;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.services.FQCheckinPost;

/**
 * Service that leaves all work to its base class and only adds a warning-level log entry on
 * creation and on each start command.
 */
public class CheckinPostService extends FQCheckinPost {

	@Override
	public void onCreate() {
		super.onCreate();
		FQUtils.logEvent(Log.WARN, "CheckinPostService", "onCreate", "Enter");
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		FQUtils.logEvent(Log.WARN, "CheckinPostService", "onStartCommand", "Enter");
		// Returns the base class's restart mode unchanged, so that class sets the restart policy.
		return(super.onStartCommand(intent, flags, startId));
	}

}
