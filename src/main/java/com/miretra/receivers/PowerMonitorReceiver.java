package com.miretra.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.api.Globals;

/**
 * Spares the battery from the check-in services' GPS: on low battery it stops the check-in
 * services that Globals keeps the intents of; when the battery is okay again and the user is still
 * checked in, it starts them again with those intents.
 */
public class PowerMonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FQUtils.logEvent(Log.INFO, "PowerMonitorReceiver", "onReceive", intent.getAction());
		// A service with no stored intent is skipped.
		Intent[] services = {Globals.getCheckinPostServiceIntent(), Globals.getCheckinRefreshServiceIntent()};
		for (Intent service : services) {
			if (service == null) {
				continue;
			}
			// Stopping a service that is not running does nothing. On battery okay, a service is
			// restarted only while CHECKIN_STATE is 1, and other actions change nothing.
			if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
				context.stopService(service);
			} else if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())
					&& FQUtils.getSharedPreference(context, "CHECKIN_STATE", 0) == 1) {
				context.startService(service);
			}
		}
	}
}
