/*
 * Covers check-in. The Checkin screen, reached from the landing, starts CheckinPostService when
 * the user checks in, and also CheckinRefreshService when sharing is on; checking out, a low
 * battery or closed check-in hours stop them. checkInAnonymously prepares the phone id, the
 * permissions and a GPS fix, checks in with sharing off and returns the post service's intent. It
 * leaves landing, action and share set for the rest of the test. The tests then run the services
 * with Robolectric and read the server's recorded posts and the local database.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.facebook.android.Facebook;
import com.miretra.api.Globals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest extends FromStart {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by checkInAnonymously and reused later to reopen the check-in screen or to click on the
	 * same screen again.
	 */
	private Landing landing;
	private Button action;
	private CheckBox share;

	/** A device with the phone id (null: no phone) and a GPS fix, checked in anonymously: the post service only. */
	private Intent checkInAnonymously(String phoneId) {
		// Both permissions are granted up front, so the app reads the device id and the location
		// without a prompt.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		// A null device id models a device without telephony; the third test pairs it with an
		// ANDROID_ID.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(phoneId);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// These coordinates become the GPS last known location; the first test expects latitude
		// 45.4215 in the post.
		here.setLatitude(45.4215);
		here.setLongitude(-75.6972);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		landing = startLanding();
		clickButton(landing, "Check-in");
		Checkin checkin = next(Checkin.class);
		action = (Button) checkin.findViewById(R.id.checkin_action_button);
		share = (CheckBox) checkin.findViewById(R.id.checkin_share_checkbox);
		// Waits until the button reads Check in, the state the click below expects.
		waitFor("the check-in info", () -> "Check in".equals(action.getText().toString()));
		// With sharing off the check-in stays anonymous, so only the post service starts; the null
		// check after it confirms there is no second service.
		share.setChecked(false);
		action.performClick();
		assertEquals("Check out", action.getText().toString());
		Intent post = shadowOf(app).getNextStartedService();
		assertEquals(CheckinPostService.class.getName(), post.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		return post;
	}

	@Test
	public void checkinPostsTheLocationAndSyncsFriendsCheckoutStopsTheServices() {
		// Runs the post service with the returned check-in bundle as start id 1; the post reaches
		// the server asynchronously, hence the wait.
		Robolectric.buildService(CheckinPostService.class, checkInAnonymously("356938035643809")).create().startCommand(0, 1);
		waitFor("the check-in at the server", () -> server.getCheckinPosts().size() == 1);
		Map<String, String> posted = server.getCheckinPosts().get(0);
		assertEquals("anonymous", posted.get("identitySource"));
		// The anonymous identity is a fixed 32-character value for this phone id; the
		// power-monitor test expects the same value.
		assertEquals("af2d48f2495881aed1737bb21017f9b6", posted.get("identityId"));
		assertEquals(45.4215, Double.parseDouble(posted.get("latitude")), 1e-9);
		// restarted without extras, as the map does: the same check-in goes on
		Robolectric.buildService(CheckinPostService.class, new Intent()).create().startCommand(0, 2);
		waitFor("the restarted post", () -> server.getCheckinPosts().size() == 2);
		assertEquals(posted.get("identityId"), server.getCheckinPosts().get(1).get("identityId"));

		// check out, then in with Facebook: both services, the feed post, the friends in the table
		action.performClick();
		// The first click checks out, which stops the post service.
		assertEquals(CheckinPostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		share.setChecked(true);
		// With sharing on, the click posts to the Facebook feed and starts both services.
		action.performClick();
		assertEquals("feed", Facebook.getPosts().get(Facebook.getPosts().size() - 1).path);
		// The first started service, the post service, is skipped; the second is the refresh.
		shadowOf(app).getNextStartedService();
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(CheckinRefreshService.class.getName(), refresh.getComponent().getClassName());
		// With sharing on, the identity is Facebook.USER_ID rather than the anonymous id.
		assertEquals(Facebook.USER_ID, refresh.getBundleExtra("checkinBundle").getString("identityId"));
		Robolectric.buildService(CheckinRefreshService.class, refresh).create().startCommand(0, 1);
		// Polls until the checkins table holds two anonymous rows from the refresh, closing the
		// cursor on each poll.
		waitFor("the friends' check-ins", () -> {
			Cursor c = Globals.getDBAdapter().getByRawQuery("select identityId from checkins where identitySource='anonymous'", null);
			int n = c.getCount();
			c.close();
			return n == 2;
		});

		action.performClick();
		// Checking out stops both services, the post service first.
		assertEquals(CheckinPostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(CheckinRefreshService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void powerMonitorStopsTheCheckinOnLowBatteryAndRestartsItWhenOkay() {
		Intent post = checkInAnonymously("356938035643809");
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		// Idling the main looper delivers the broadcast to the app's receiver before the queue is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The stopped service is the same component that the check-in started.
		assertEquals(post.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		shadowOf(Looper.getMainLooper()).idle();
		// On battery okay the post service restarts with its bundle, so the anonymous identity
		// carries over.
		Intent restarted = shadowOf(app).getNextStartedService();
		assertEquals(post.getComponent(), restarted.getComponent());
		assertEquals("af2d48f2495881aed1737bb21017f9b6", restarted.getBundleExtra("checkinBundle").getString("identityId"));
	}

	/** The check-in screen that the landing opens, once it shows the festival's check-in info. */
	private Checkin openCheckin() {
		clickButton(landing, "Check-in");
		Checkin checkin = next(Checkin.class);
		// Waits until the state message WebView has loaded content with a base URL.
		waitFor("the check-in info", () -> shadowOf((WebView) checkin.findViewById(R.id.checkin_state_message)).getLastLoadDataWithBaseURL() != null);
		return checkin;
	}

	@Test
	public void aDeviceWithoutAPhoneChecksInAndTheCheckinClosingChecksItOut() {
		// ANDROID_ID is set for a device with no phone id; the check-in still gets a 32-character
		// identityId.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		Intent post = checkInAnonymously(null);
		assertEquals(32, post.getBundleExtra("checkinBundle").getString("identityId").length());

		// the check-in time is over: the screen stops the services
		String ranges = "select checkinTimeRanges from festival";
		// The current ranges are saved so that they can be written back once check-in has been
		// closed.
		Cursor c = Globals.getDBAdapter().getByRawQuery(ranges, null);
		c.moveToFirst();
		String open = c.getString(0);
		c.close();
		// Replaces the ranges with one window in the past, so check-in is closed.
		Globals.getDBAdapter().execRawSQL("update festival set checkinTimeRanges='[{\"start\":\"2024-01-01T00:00:00+0000\",\"end\":\"2024-01-02T00:00:00+0000\"}]'");
		// Opening the screen while check-in is closed hides the action button and stops the
		// running post service.
		assertEquals(View.GONE, openCheckin().findViewById(R.id.checkin_action_button).getVisibility());
		assertEquals(post.getComponent(), shadowOf(app).getNextStoppedService().getComponent());

		// check-in open again: the user, whose services stopped, is checked out
		Globals.getDBAdapter().execRawSQL("update festival set checkinTimeRanges=" + DatabaseUtils.sqlEscapeString(open));
		// Back inside the time range the button offers Check in, so the stopped services left the
		// user checked out.
		assertEquals("Check in", ((Button) openCheckin().findViewById(R.id.checkin_action_button)).getText().toString());
	}
}
