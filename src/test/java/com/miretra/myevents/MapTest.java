/*
 * Drives the map screens under Robolectric and checks what each shows and which intents its taps
 * start. Each test starts from the landing screen through the inherited helpers. The private
 * helpers open the map landing or the Google map, then split that map's overlays. placePins takes
 * the first itemized overlay as the place pins, routeOverlays keeps the others except the
 * device-location overlay, and bluePixels renders the map and counts pure-blue pixels. Started
 * intents are popped oldest first from the application shadow's queue, so each tap is followed by
 * reading its own intent before the next tap.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.miretra.api.Globals;
import com.miretra.api.Place;
import com.miretra.api.ZoomableImageView;
import com.miretra.async.AsyncUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends FromStart {

	/**
	 * Taps the landing's Map button and returns the Map activity that the tap opened, through
	 * next, so several tests share this one path to the map landing.
	 */
	private static Map openMap() {
		Landing landing = startLanding();
		clickButton(landing, "Map");
		return next(Map.class);
	}

	@Test
	public void mapLandingShowsDirectionsAndOpensBothMaps() throws Exception {
		Landing landing = startLanding();
		// the system has cleared the app's cache, as it does when storage runs low: the site map's
		// thumbnail is fetched again, off the main thread, as a current platform requires
		for (File cached : landing.getCacheDir().listFiles()) {
			// Emptying the cache directory is what makes the thumbnail be fetched again when the
			// map opens below.
			cached.delete();
		}
		// Opening the map runs inside strictMode, so the thumbnail fetch described above happens
		// under its checks; the lambda hands back the Map that next returns.
		Map map = strictMode(() -> {
			clickButton(landing, "Map");
			return next(Map.class);
		});
		assertEquals("Map", text(map, R.id.title));
		ImageView thumbnail = (ImageView) map.findViewById(R.id.illustrated_map);
		// The thumbnail and the directions both arrive asynchronously, so each is polled with
		// waitFor before its content is asserted.
		waitFor("the site map's thumbnail", () -> thumbnail.getDrawable() != null);
		WebView directions = (WebView) map.findViewById(R.id.directions_info);
		waitFor("the directions", () -> shadowOf(directions).getLastLoadData() != null);
		// getLastLoadData().data is the HTML string that the directions view was given through
		// loadData.
		assertTrue(shadowOf(directions).getLastLoadData().data.contains("Take Route 5 north"));

		map.findViewById(R.id.illustrated_map).performClick();
		// getNextStartedActivity removes and returns the oldest queued intent, which here is the
		// one that the thumbnail tap started.
		Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.miretra.myevents.MapImage", image.getComponent().getClassName());
		assertEquals("http://localhost:8089/img/site_map_480x320.png", image.getStringExtra("MAP_URL"));
		// the site map is fetched afresh each time, under the flag that MapImage reads
		assertEquals(false, image.getBooleanExtra("IMAGE_CACHE", true));

		map.findViewById(R.id.google_map).performClick();
		Intent google = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The Google map button starts MapView and passes the landing button's label, Map, as
		// BUTTON_TEXT.
		assertEquals("com.miretra.myevents.MapView", google.getComponent().getClassName());
		assertEquals("Map", google.getStringExtra("BUTTON_TEXT"));
	}

	@Test
	public void siteMapOpensZoomable() {
		// Unlike the first test, this one follows the thumbnail tap into the MapImage screen
		// itself; the expected width of 480 matches the 480x320 in the map file's name asserted
		// earlier.
		openMap().findViewById(R.id.illustrated_map).performClick();
		MapImage image = next(MapImage.class);
		ZoomableImageView viewer = (ZoomableImageView) image.findViewById(R.id.map_image_viewer);
		waitFor("the site map", () -> viewer.getBitmap() != null);
		assertEquals(480, viewer.getBitmap().getWidth());
	}

	/** Opens the Google map from the map landing and waits for its places and routes. */
	private static ActivityController<MapView> openMapView() {
		openMap().findViewById(R.id.google_map).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Building MapView from the popped intent with setup runs it through create, start and
		// resume. The filled route list is then the signal that its data has loaded.
		ActivityController<MapView> controller = Robolectric.buildActivity(MapView.class, intent).setup();
		ListView routes = (ListView) controller.get().findViewById(R.id.route_list);
		waitFor("the routes", () -> routes.getAdapter() != null);
		return controller;
	}

	private static com.google.android.maps.MapView googleMap(MapView activity) {
		// Takes the Google MapView as the first child of map_layout; if the layout put another
		// view first, this cast would throw ClassCastException.
		return (com.google.android.maps.MapView) ((ViewGroup) activity.findViewById(R.id.map_layout)).getChildAt(0);
	}

	/**
	 * Returns the first ItemizedOverlay in drawing order, which the tests treat as the place pins.
	 * Later itemized overlays, such as the friends' pins, are skipped, and null means no pins yet,
	 * which the event-place test polls on.
	 */
	private static ItemizedOverlay<?> placePins(com.google.android.maps.MapView map) {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof ItemizedOverlay) {
				return (ItemizedOverlay<?>) overlay;
			}
		}
		return null;
	}

	/** The routes on the map: its overlays other than pins and the device's location. */
	private static List<Overlay> routeOverlays(com.google.android.maps.MapView map) {
		// A fresh list is built on each call, so two calls can be compared with equals, element by
		// element, to see whether a tap added or replaced route overlays.
		List<Overlay> routes = new ArrayList<Overlay>();
		for (Overlay overlay : map.getOverlays()) {
			if (!(overlay instanceof ItemizedOverlay) && !(overlay instanceof MyLocationOverlay)) {
				routes.add(overlay);
			}
		}
		return routes;
	}

	/** The pixels that the map draws in the routes' blue. */
	private static int bluePixels(com.google.android.maps.MapView map) {
		// The map is drawn at its laid-out size into an ARGB_8888 bitmap; a zero width or height
		// would make createBitmap throw. Only pixels exactly equal to Color.BLUE count, so blended
		// edge pixels are left out.
		Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(drawn));
		int blue = 0;
		for (int x = 0; x < drawn.getWidth(); x++) {
			for (int y = 0; y < drawn.getHeight(); y++) {
				blue += (drawn.getPixel(x, y) == Color.BLUE) ? 1 : 0;
			}
		}
		return blue;
	}

	@Test
	public void googleMapShowsPlacesListRoutesAndFriends() {
		// the friends' check-ins, as the check-in refresh service would sync them
		boolean[] synced = new boolean[1];
		Landing landing = startLanding();
		// Both check-in preferences are written with commit, which saves them synchronously before
		// the sync below starts.
		PreferenceManager.getDefaultSharedPreferences(landing).edit().putInt("CHECKIN_STATE", 1).putInt("CHECKIN_SHARE", 1).commit();
		ContentValues cv = new ContentValues();
		cv.put("API_LIST", "CHECKINS");
		// AsyncUpdate runs a DB_SYNC for the CHECKINS list and its callback sets synced[0]; a
		// one-element array is used because a lambda can only capture effectively final locals.
		new AsyncUpdate(landing, (action, code, result) -> synced[0] = true, AsyncUpdate.ASYNC_ACTION.DB_SYNC, cv).run();
		waitFor("the check-ins", () -> synced[0]);

		ActivityController<MapView> controller = openMapView();
		MapView activity = controller.get();
		com.google.android.maps.MapView map = googleMap(activity);
		ItemizedOverlay<?> pins = placePins(map);
		// Three places give three pins; a pin's title joins the place name and a number with a
		// pipe, as in Main Stage|1.
		assertEquals(3, pins.size());
		assertEquals("Main Stage|1", pins.getItem(0).getTitle());

		// The second view-control button shows the place list over the same three places; position
		// 1 is Market Square, the place behind the second pin that the balloon test taps.
		activity.findViewById(R.id.view_ctl2_button).performClick();
		ListView list = (ListView) activity.findViewById(R.id.map_list);
		assertEquals(android.view.View.VISIBLE, list.getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Market Square", ((Place) list.getItemAtPosition(1)).getTitle());

		// routes (the Lake Path, whose KML has no path yet, has no row): the first route is on the
		// map from the start, a row shows its own route, and the first row shows them all, drawn
		// in blue on the map
		activity.findViewById(R.id.view_ctl3_button).performClick();
		ListView routes = (ListView) activity.findViewById(R.id.route_list);
		assertEquals(3, routes.getAdapter().getCount());
		assertEquals("North Trail", ((Place) routes.getItemAtPosition(1)).getTitle());
		List<Overlay> shown = routeOverlays(map);
		// Tapping the North Trail row, whose route is already on the map, must leave an equal
		// overlay list, so it adds no duplicate route overlay.
		routes.performItemClick(null, 1, 1);
		assertEquals(shown, routeOverlays(map));
		assertTrue("North Trail pixels", bluePixels(map) > 50);
		// Row 0 shows every route, so its blue count must pass 200, four times the 50 asked of the
		// single route.
		routes.performItemClick(null, 0, 0);
		int blue = bluePixels(map);
		assertTrue("route pixels: " + blue, blue > 200);

		ListView friends = (ListView) activity.findViewById(R.id.friend_list);
		// The friend list fills asynchronously, so it is awaited before the fourth tab is opened.
		waitFor("the friends", () -> friends.getAdapter() != null);
		activity.findViewById(R.id.view_ctl4_button).performClick();
		assertEquals(2, friends.getAdapter().getCount());
		assertEquals("Alex", ((Place) friends.getItemAtPosition(0)).getTitle());
		// the friends' pins are on the map once
		int friendPins = 0;
		for (Overlay overlay : map.getOverlays()) {
			// Counts itemized overlays other than the place pins; exactly one proves the friends'
			// pins were added once, even after their tab was opened.
			friendPins += (overlay instanceof ItemizedOverlay && overlay != pins) ? 1 : 0;
		}
		assertEquals(1, friendPins);
		// Ends the activity's lifecycle with pause and stop before the test returns.
		controller.pause().stop();
	}

	@Test
	public void pinBalloonOpensPlaceDetailWhosePhoneDialsAndUrlOpensWebView() {
		MapView activity = openMapView().get();
		com.google.android.maps.MapView map = googleMap(activity);
		ItemizedOverlay<?> pins = placePins(map);
		// The second pin's geographic point is projected to screen pixels. The tap lands 10 pixels
		// above it, as a down event followed by an up 50 ms later, which the map turns into the
		// place's balloon.
		Point pin = map.getProjection().toPixels(pins.getItem(1).getPoint(), null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.x, pin.y - 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 10, 0));
		assertEquals("Market Square", text(activity, R.id.balloon_item_title));
		// a second tap, before the place shows, opens it twice: the one on top rotates its
		// banner, the first one, stopped under it, its own no more
		activity.findViewById(R.id.place_detail_icon).performClick();
		activity.findViewById(R.id.place_detail_icon).performClick();
		// The older of the two started intents is built into the first copy by hand, while next
		// takes the second. Stopping the first then checks that its stop does not halt the second
		// copy's banner.
		ActivityController<PlaceDetail> first = Robolectric.buildActivity(PlaceDetail.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		PlaceDetail detail = next(PlaceDetail.class);
		first.pause().stop();
		assertTrue(bannerRotates(detail));
		assertFalse(bannerRotates(first.get()));

		waitFor("the place", () -> "Market Square".equals(text(detail, R.id.place_heading_title)));
		detail.findViewById(R.id.place_heading_phone).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The phone link uses ACTION_DIAL, which opens the dialer with the number filled in rather
		// than placing the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+1-613-555-0102", dial.getDataString());

		detail.findViewById(R.id.place_heading_url).performClick();
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.miretra.myevents.AppWebView", web.getComponent().getClassName());
		// The URL link opens the in-app AppWebView with title, type LINK and a place context;
		// SUBCONTEXT 2 matches the 2 in the page's file name.
		assertEquals("Market Square", web.getStringExtra("TITLE"));
		assertEquals("LINK", web.getStringExtra("TYPE"));
		assertEquals("http://localhost:8089/web/place2.html", web.getStringExtra("URL"));
		assertEquals("place", web.getStringExtra("CONTEXT"));
		assertEquals("2", web.getStringExtra("SUBCONTEXT"));
	}

	@Test
	public void anEventsPlaceOpensTheMapThereWhoseDirectionsLeadToIt() {
		// openCalendarList returns the list behind the first calendar filter.
		ListView past = openCalendarList(R.id.calendar_filter1);
		past.performItemClick(null, 1, 1);		// Farmers Market, at Market Square
		Details details = next(Details.class);
		waitFor("the place", () -> "Market Square".equals(text(details, R.id.detail_heading_place)));
		details.findViewById(R.id.map_launch).performClick();
		MapView map = next(MapView.class);
		// The place's pin overlay appears only after the place has loaded, so its presence is the
		// wait condition before asking for directions.
		waitFor("the place's pin", () -> placePins(googleMap(map)) != null);
		map.findViewById(R.id.map_directions).performClick();
		Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The directions intent carries the place's latitude and longitude as the destination
		// address.
		assertEquals("http://maps.google.com/maps?daddr=45.423,-75.695", directions.getDataString());

		// an app without a map key: the map says it is not available, and closes
		Globals.setGlobalString("APP_GLOBALS", "MAP_API_KEY", "");
		details.findViewById(R.id.map_launch).performClick();
		Intent keyless = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Only create is run, because the keyless MapView is already finishing once onCreate
		// returns.
		assertTrue(Robolectric.buildActivity(MapView.class, keyless).create().get().isFinishing());
		assertEquals("The Google map is not available.", ShadowToast.getTextOfLatestToast());
	}
}
