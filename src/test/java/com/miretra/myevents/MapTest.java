package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.miretra.api.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends FromStart {

	private static Map openMap() {
		Landing landing = startLanding();
		clickButton(landing, "Map");
		return next(Map.class);
	}

	@Test
	public void mapLandingShowsDirectionsAndOpensBothMaps() {
		Map map = openMap();
		assertEquals("Map", text(map, R.id.title));
		WebView directions = (WebView) map.findViewById(R.id.directions_info);
		waitFor("the directions", () -> shadowOf(directions).getLastLoadData() != null);
		assertTrue(shadowOf(directions).getLastLoadData().data.contains("Take Route 5 north"));

		map.findViewById(R.id.illustrated_map).performClick();
		Intent image = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.miretra.myevents.MapImage", image.getComponent().getClassName());
		assertEquals("http://localhost:8089/img/site_map_480x320.png", image.getStringExtra("MAP_URL"));

		map.findViewById(R.id.google_map).performClick();
		Intent google = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.miretra.myevents.MapView", google.getComponent().getClassName());
		assertEquals("Map", google.getStringExtra("BUTTON_TEXT"));
	}

	@Test
	public void siteMapOpensZoomable() {
		openMap().findViewById(R.id.illustrated_map).performClick();
		MapImage image = next(MapImage.class);
		ZoomableImageView viewer = (ZoomableImageView) image.findViewById(R.id.map_image_viewer);
		waitFor("the site map", () -> viewer.getBitmap() != null);
		assertEquals(480, viewer.getBitmap().getWidth());
	}
}
