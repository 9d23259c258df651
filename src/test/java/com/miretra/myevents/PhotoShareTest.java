/*
 * Runs the photo-sharing screen on a framed photo taken through CameraTest, with that test's JPEG
 * camera shadow installed by @Config, and checks what each share target receives. The click helper
 * opens the share menu before each target and then pops the intent the tap started. The email,
 * contest and other targets end in send intents. Twitter ends in a tweet recorded by the test
 * server, and Facebook in a post recorded by the Facebook class.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
public class PhotoShareTest extends FromStart {

	/**
	 * Opens the share menu, taps the chosen target and returns the intent it started, or null when
	 * it started none.
	 */
	private static Intent click(PhotoShare share, int id) {
		share.findViewById(R.id.photoshare_share).performClick();
		share.findViewById(id).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void eachTargetGetsTheFramedPhoto() throws Exception {
		Intent intent = CameraTest.takeFramedPhoto();
		// PATH is the saved photo's file path, which the email's stream URI must point at.
		String path = intent.getStringExtra("PATH");
		ActivityController<PhotoShare> controller = Robolectric.buildActivity(PhotoShare.class, intent).setup();
		PhotoShare share = controller.get();
		waitFor("the photo", () -> share.findViewById(R.id.photoshare_share).getVisibility() == View.VISIBLE);
		assertEquals("Enter the photo contest", text(share, R.id.photoshare_contest));

		Intent email = click(share, R.id.photoshare_email);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(Uri.parse("file://" + path), email.getParcelableExtra(Intent.EXTRA_STREAM));
		Intent contest = click(share, R.id.photoshare_contest);
		assertEquals("contest@riverside.example", contest.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("My festival photo", contest.getStringExtra(Intent.EXTRA_SUBJECT));
		Intent other = click(share, R.id.photoshare_other);
		assertEquals("image/jpeg", ((Intent) other.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// on a device without an email app, the contest says so, as the email choice does
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(share, R.id.photoshare_contest);
		assertEquals("No email app is set up on this device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Turned back off so that the later targets start their intents as before.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		// Twitter without a token signs in first
		click(share, R.id.photoshare_twitter);
		// Submitting the Twitter dialog without a stored token leads to signing in.
		share.findViewById(R.id.photoshare_dialog_submit).performClick();
		String token = signInToTwitter();
		// back from signing in, the photo goes out as a tweet with its image
		controller.pause().resume();
		waitFor("the image tweet", () -> server.getTweets().size() == 1);
		// The tweet carries the token that signInToTwitter returned, plus non-empty media.
		assertEquals(token, server.getTweets().get(0).accessToken);
		assertTrue(server.getTweets().get(0).media.length > 0);

		// Earlier posts are cleared so that the size check counts only this upload.
		Facebook.clearPosts();
		click(share, R.id.photoshare_facebook);
		share.findViewById(R.id.photoshare_dialog_submit).performClick();
		waitFor("the Facebook upload", () -> Facebook.getPosts().size() == 1);
		// The upload goes to the me/photos path with the photo's bytes under photo.
		assertEquals("me/photos", Facebook.getPosts().get(0).path);
		assertTrue(Facebook.getPosts().get(0).params.getByteArray("photo").length > 0);
		// the screen still draws its photo after the upload
		View screen = share.getWindow().getDecorView();
		// Drawing the whole window must not throw; Math.max keeps the bitmap at least 1 by 1,
		// since createBitmap rejects a zero size.
		screen.draw(new Canvas(Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888)));
	}
}
