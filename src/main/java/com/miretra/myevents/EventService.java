package com.miretra.myevents;

import android.content.Intent;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.services.FQService;

/**
 * Service that leaves all work to its base class and only logs a warning-level entry on creation
 * and on each start command.
 */
public class EventService extends FQService {

	private Intent mIntent;
	
	@Override
	public void onCreate() {
		super.onCreate();
		FQUtils.logEvent(Log.WARN, "EventService", "onCreate", "Enter");
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		FQUtils.logEvent(Log.WARN, "EventService", "onStartCommand", "Enter");
		// Returns the base class's restart mode unchanged, so the restart policy is set there.
		return(super.onStartCommand(intent, flags, startId));
	}
}
