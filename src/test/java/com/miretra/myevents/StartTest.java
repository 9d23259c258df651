/*
 * Checks the first two screens against what the server supplies. The splash must show the
 * festival's title, a description and a logo bitmap, and the landing screen must lay out the
 * server's feature buttons in table rows while its banners rotate. Parts that load later, the logo
 * and the banners, are polled with waitFor instead of being asserted once.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miretra.api.Globals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends FromStart {

	@Test
	public void splashShowsTheFestivalFromTheServer() {
		Splash splash = startSplash();
		assertEquals("Riverside Harvest Festival", text(splash, R.id.fest_title));
		assertTrue(text(splash, R.id.fest_description).length() > 0);
		ImageView logo = (ImageView) splash.findViewById(R.id.fest_logo);
		// The logo arrives after the screen is up, so the test polls until the ImageView holds a
		// BitmapDrawable with a decoded bitmap.
		waitFor("the festival logo", () -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);
	}

	@Test
	public void continueOpensLandingWithTheServersButtonsAndRotatingBanners() {
		Landing landing = startLanding();
		List<String> labels = new ArrayList<String>();
		TableLayout features = (TableLayout) landing.findViewById(R.id.features_layout);
		// The features layout is a table of rows; in each cell child 0 is the icon and child 1 the
		// label, so the casts here fail if that layout changes.
		for (int r = 0; r < features.getChildCount(); r++) {
			TableRow row = (TableRow) features.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				ViewGroup button = (ViewGroup) row.getChildAt(c);
				// the server's 96x96 icon, not the feature's own 64x64 one
				assertEquals(96, ((BitmapDrawable) ((ImageView) button.getChildAt(0)).getDrawable()).getBitmap().getWidth());
				labels.add(((TextView) button.getChildAt(1)).getText().toString());
			}
		}
		assertEquals(11, labels.size());
		assertEquals("Events", labels.get(0));

		waitFor("the banners", () -> Globals.getBanners().size() == 2);
		// The index is read only after both banners exist, so the next wait passes only once the
		// rotation moves to a different index on its own.
		int first = Globals.getCurrentBanner();
		waitFor("the next banner", () -> Globals.getCurrentBanner() != first);
	}
}
