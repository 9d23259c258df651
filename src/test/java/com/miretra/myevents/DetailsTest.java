/*
 * Follows one event from a calendar row to its Details screen and through each action there: the
 * ticket page in AppWebView, the map, the video, a gallery photo in PhotoViewer and a Facebook
 * feed post. Every click starts an intent that next or nextIntent takes off Robolectric's queue of
 * started activities, so the checks must follow the order of the clicks.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.miretra.api.ZoomableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends FromStart {

	private static Intent nextIntent() {
		// Takes rather than peeks, so each call consumes one started intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void aCalendarRowShowsItsEventWhoseActionsReachTheirScreens() {
		ListView past = openCalendarList(R.id.calendar_filter1);
		past.performItemClick(null, 3, 3);		// Opening Concert, under its date

		Details details = next(Details.class);
		// The title and the place arrive separately, so each has its own wait.
		waitFor("the event", () -> "Opening Concert".equals(text(details, R.id.detail_heading_title)));
		assertEquals("Opening Concert: teaser", text(details, R.id.detail_heading_teaser));
		assertEquals("Tickets $12", text(details, R.id.detail_ticket_info));
		waitFor("the place", () -> "Main Stage".equals(text(details, R.id.detail_heading_place)));

		details.findViewById(R.id.buy_ticket_btn).performClick();
		AppWebView tickets = next(AppWebView.class);
		assertEquals("http://localhost:8089/web/tickets.html",
				shadowOf((WebView) tickets.findViewById(R.id.web_view)).getLastLoadedUrl());

		details.findViewById(R.id.map_launch).performClick();
		Intent map = nextIntent();
		assertEquals("com.miretra.myevents.MapView", map.getComponent().getClassName());
		// PLACE_ID defaults to 0 when absent, so a value of 1 shows that the extra was set.
		assertEquals(1, map.getIntExtra("PLACE_ID", 0));

		View video = details.findViewById(R.id.event_video_icon);
		// The icon gets its click listener only once the video is known, so the click waits for
		// it.
		waitFor("the video", video::hasOnClickListeners);
		video.performClick();
		Intent play = nextIntent();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://localhost:8089/web/concert_video.html", play.getDataString());

		Gallery gallery = (Gallery) details.findViewById(R.id.event_gallery);
		waitFor("the photos", () -> gallery.getVisibility() == View.VISIBLE);
		gallery.performItemClick(null, 1, 1);		// the video comes first
		PhotoViewer viewer = next(PhotoViewer.class);
		ZoomableImageView photo = (ZoomableImageView) viewer.findViewById(R.id.photo_viewer);
		waitFor("the photo", () -> photo.getBitmap() != null);

		// Clearing the posts makes index 0 the post from this click.
		Facebook.clearPosts();
		details.findViewById(R.id.facebook_post).performClick();
		Facebook.Post post = Facebook.getPosts().get(0);
		assertEquals("feed", post.path);
		assertEquals("Join me at Opening Concert", post.params.getString("caption"));
		assertEquals("http://localhost:8089/web/event1.html", post.params.getString("link"));
	}
}
