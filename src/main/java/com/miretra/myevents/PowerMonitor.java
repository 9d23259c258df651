/*
 * Broadcast receiver that lets the base receiver handle each broadcast first, then logs a
 * warning-level entry.
 */
package com.miretra.myevents;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.receivers.PowerMonitorReceiver;

public class PowerMonitor extends PowerMonitorReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		FQUtils.logEvent(Log.WARN, "PowerMonitor", "onReceive", "Enter");
	}

}
