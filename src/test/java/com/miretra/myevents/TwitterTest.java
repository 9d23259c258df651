package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends FromStart {

	@Test
	public void aTweetFromTheDetailsReachesTwitterAfterSigningIn() throws Exception {
		ListView past = openCalendarList(R.id.calendar_filter1);
		// Position 3 and id 3. The clicked view is not needed, so null is passed.
		past.performItemClick(null, 3, 3);		// Opening Concert
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Built through a controller so that it can be paused and resumed after the sign-in.
		ActivityController<Details> controller = Robolectric.buildActivity(Details.class, opened).setup();
		Details details = controller.get();
		View tweet = details.findViewById(R.id.twitter_post);
		// The tweet button is shown only later, so it is polled for.
		waitFor("the tweet button", () -> tweet.getVisibility() == View.VISIBLE);

		// not signed in: the sign-in page of Twitter opens in TwitterAuth's WebView, which reaches
		// Twitter off the main thread, as a current platform requires
		tweet.performClick();
		String token = strictMode(FromStart::signInToTwitter);
		assertNotNull(token);

		// back on the details, the tweet dialog offers the event's message
		controller.pause().resume();
		assertEquals(View.VISIBLE, details.findViewById(R.id.event_dialog_layout).getVisibility());
		String message = text(details, R.id.event_dialog_message);
		details.findViewById(R.id.event_dialog_submit).performClick();
		// The tweet that reached the server carries the message that was shown and the signed-in
		// token.
		assertEquals(message, server.getTweets().get(0).status);
		assertEquals(token, server.getTweets().get(0).accessToken);
	}
}
