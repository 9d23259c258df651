/*
 * Drives the souvenir camera from start to finish under Robolectric. The landing's camera button
 * starts Motion, an accelerometer reading marks the phone as upright, and the shutter hands a JPEG
 * from the JpegCamera shadow to the app, which frames it and starts PhotoShare. takeFramedPhoto
 * sets up storage and sensors and stores the camera intent in a static field that shoot reads, so
 * shoot works only after takeFramedPhoto has run in the same test. JpegCamera also records the
 * last preview size the app set, so the size choice can be checked.
 */
package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.SurfaceView;

import com.miretra.api.Globals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest extends FromStart {

	/**
	 * Written by takeFramedPhoto and read by shoot, which needs it to build Motion again; it keeps
	 * its value from the last assignment.
	 */
	private static Intent cameraIntent;

	/**
	 * The device's camera: a picture is a red 640x480 JPEG (Robolectric's own hands over no bytes);
	 * the preview sizes are listed largest first, as many devices list them.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/** The preview size that the app set last. */
		static Camera.Size preview;

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			// Lists 640x480 ahead of 320x240, so the expected width of 320 holds only if the app
			// compares the sizes rather than taking the first entry.
			parameters.set("preview-size-values", "640x480,320x240");
			return parameters;
		}

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			super.setParameters(parameters);
			// Read back from the parameters the app passed, so the test sees exactly what the app
			// chose.
			preview = parameters.getPreviewSize();
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The photo is 640 wide and 480 high; after the app turns it upright the test expects
			// 480x640 with red at the centre.
			Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// JPEG at quality 90 is lossy, which is why the colour checks allow a tolerance.
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Only the JPEG callback is called, and synchronously inside takePicture; the shutter
			// and raw callbacks are not called here.
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	/** From the landing's camera button, a photo taken upright: the intent that opens PhotoShare. */
	static Intent takeFramedPhoto() {
		Context app = RuntimeEnvironment.getApplication();
		// Storage is reported as mounted so that saving succeeds; the second test later switches
		// it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered before any activity starts, so getDefaultSensor can find
		// them; shoot reads the accelerometer back by type.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));

		Landing landing = startLanding();
		// Waits until the souvenir-cam feature holds frame_portrait from the sync, so the frame is
		// known before the camera opens.
		waitFor("the frames", () -> Globals.getAppFeature("souvenir-cam").getFeatureProperty("frame_portrait") != null);
		clickButton(landing, "Souvenir Cam");
		// getNextStartedActivity removes the intent from the queue, so the later peek sees only
		// what the camera starts.
		cameraIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Motion.class.getName(), cameraIntent.getComponent().getClassName());
		ActivityController<Motion> camera = shoot();
		// Peek leaves the intent queued, so the return statement can still take it.
		waitFor("the framed photo", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		camera.pause();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The camera that the landing's button opened, held upright, and its shutter tapped. */
	static ActivityController<Motion> shoot() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// setup takes the activity through create, start and resume before its surface has a size.
		ActivityController<Motion> camera = Robolectric.buildActivity(Motion.class, cameraIntent).setup();
		// A surface 480 wide and 800 high is a portrait screen, and it is the surface the preview
		// size has to fit.
		shadowOf((SurfaceView) camera.get().findViewById(R.id.camera_view)).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 800);
		// Gravity of 9.8 on the y axis and none on x or z is a phone held upright, which is why
		// the test expects the ORIENTATION extra to be portrait.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.8f, 0f}).build());
		// The shutter is tapped after the sensor event, so the orientation is already known when
		// the picture is taken.
		camera.get().findViewById(R.id.camera_shutter).performClick();
		return camera;
	}

	@Test
	public void shutterSavesThePhotoInTheServersFrameAndOpensPhotoShare() {
		Intent share = takeFramedPhoto();
		// the preview had the largest size that fits the 480x800 surface
		assertEquals(320, JpegCamera.preview.width);
		assertEquals(PhotoShare.class.getName(), share.getComponent().getClassName());
		assertEquals("portrait", share.getStringExtra("ORIENTATION"));
		// PATH names the file the app wrote; decoding it lets the test check the pixels.
		Bitmap framed = BitmapFactory.decodeFile(share.getStringExtra("PATH"));
		// the landscape shot turned upright, the photo inside the frame's border
		assertEquals(480, framed.getWidth());
		assertEquals(640, framed.getHeight());
		// (240, 320) is the centre of the 480x640 image, away from the border sampled at (5, 5).
		int inside = framed.getPixel(240, 320);
		// A tolerance of 8 per channel absorbs the JPEG error on pure red.
		assertEquals(255, Color.red(inside), 8);
		assertEquals(0, Color.green(inside), 8);
		// the border in the colour the stand-in server gives frame_portrait (#6288d9)
		int border = framed.getPixel(5, 5);
		// The border channels allow 12 either way, which is wider than the check on the inside.
		assertEquals(0x62, Color.red(border), 12);
		assertEquals(0x88, Color.green(border), 12);
	}

	@Test
	public void aSecondPhotoWithTheCardRemovedAsksForTheCard() {
		// The first photo goes through the full path, so the camera intent is stored and a dialog
		// already exists.
		takeFramedPhoto();
		// The latest dialog is remembered so that the wait can tell when a new one appears.
		android.app.AlertDialog splashDialog = ShadowAlertDialog.getLatestAlertDialog();
		// Storage is marked as removed only now, after the first photo has been saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shoot();
		waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != splashDialog);
		assertEquals("Insert an SD card to save photos.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// When saving fails no activity starts, so PhotoShare does not open.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
