/*
 * Drives the route-tracking screen opened by the landing screen's My Route button. Each test
 * grants the location permissions and maps the intent the screen binds with to a TrackingService
 * binder, then waits for the Start/Stop button to be enabled before pressing it. The first test
 * feeds three GPS fixes and checks the shown distance and the KML export. The second checks that
 * the location listener outlives the screen and goes only when the service is destroyed.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends FromStart {

	@Test
	public void trackingRecordsTheFixesShowsTheDistanceAndExportsKml() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The export writes path.kml to the external storage directory, read back below, so
		// storage must report as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the system binds GPSLocation's service intent to the tracking service
		Intent bind = new Intent("com.miretra.services.TrackingService").setPackage(app.getPackageName());
		// Robolectric binds no service on its own; this mapping hands bindService the binder of a
		// service that setupService has created.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, com.miretra.services.TrackingService.class),
				Robolectric.setupService(com.miretra.services.TrackingService.class).onBind(bind));

		Landing landing = startLanding();
		clickButton(landing, "My Route");
		GPSLocation gps = next(GPSLocation.class);
		Button startstop = (Button) gps.findViewById(R.id.startstop);
		waitFor("the tracking service", startstop::isEnabled);
		startstop.performClick();
		// Idling the main looper runs the work the click posted, so the label already reads Stop
		// before any fix arrives.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stop", startstop.getText().toString());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		double[] latitudes = {45.4215, 45.4225, 45.4235};
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(latitudes[i]);
			fix.setLongitude(-75.6972);
			fix.setTime(System.currentTimeMillis() + i * 10000L);
			// Fixes are 10 s apart on both clocks, elapsed time being in nanoseconds (ms times
			// 1000000), so each has a distinct, increasing timestamp.
			fix.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + i * 10000L) * 1000000L);
			shadowOf(locations).simulateLocation(fix);
			// Idling after each fix delivers it to the listener before the next one is sent.
			shadowOf(Looper.getMainLooper()).idle();
		}
		startstop.performClick();
		// two legs of 0.001 degrees of latitude, about 111 m each
		float metres = Float.parseFloat(text(gps, R.id.finaldist).replaceAll("[^0-9.]", ""));
		assertEquals(222.3f, metres, 1f);

		gps.findViewById(R.id.export).performClick();
		String kml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "path.kml").toPath()));
		// Coordinates are longitude,latitude,altitude, one fix per line in the order sent; the
		// whole kml is the failure message.
		assertTrue(kml, kml.contains("<coordinates>-75.6972,45.4215,0.0\n-75.6972,45.4225,0.0\n-75.6972,45.4235,0.0\n</coordinates>"));
		// The export also starts an activity whose data URI ends with the written file's name.
		assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().endsWith("path.kml"));
	}

	@Test
	public void leavingWhileTrackingKeepsTheGpsUntilTheServiceIsDestroyed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent bind = new Intent("com.miretra.services.TrackingService").setPackage(app.getPackageName());
		// Built and created by hand, unlike setupService in the other test, so this very instance
		// can be destroyed at the end.
		ServiceController<com.miretra.services.TrackingService> service = Robolectric.buildService(com.miretra.services.TrackingService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, com.miretra.services.TrackingService.class),
				service.get().onBind(bind));

		Landing landing = startLanding();
		clickButton(landing, "My Route");
		// The click only records the intent; building the activity from it gives a controller
		// whose lifecycle the test can drive down to destroy.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(GPSLocation.class.getName(), opened.getComponent().getClassName());
		ActivityController<GPSLocation> gps = Robolectric.buildActivity(GPSLocation.class, opened).setup();
		Button startstop = (Button) gps.get().findViewById(R.id.startstop);
		waitFor("the tracking service", startstop::isEnabled);
		startstop.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Starting tracking must have registered at least one location listener.
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

		// the user leaves while tracking: the screen only unbinds, the service keeps the GPS on
		gps.pause().stop().destroy();
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		// the system destroys the service: its listener goes with it
		service.destroy();
		// Empty only once the service's teardown removes the updates it requested.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}
}
