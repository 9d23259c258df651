package com.miretra.myevents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, run by the README's start command (not part of the test run): the stand-in
 * server, then the launcher on the Robolectric host, on to the landing screen. Prints what each
 * screen shows and saves a PNG of it in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends FromStart {

	@Test
	public void start() throws Exception {
		// Splash is the first screen. Its logo arrives after the screen opens, so it is awaited
		// before the capture would catch an empty logo.
		Splash splash = startSplash();
		waitFor("the festival logo", () -> ((android.widget.ImageView) splash.findViewById(R.id.fest_logo)).getDrawable() != null);
		show("splash", splash);
		splash.findViewById(R.id.fest_continue).performClick();
		Landing landing = next(Landing.class);
		// The feature buttons and the banners both fill in after Landing starts. Without these
		// waits the capture would show an empty screen.
		waitFor("the feature buttons", () -> ((ViewGroup) landing.findViewById(R.id.features_layout)).getChildCount() > 0);
		waitFor("the banners", () -> com.miretra.api.Globals.getBanners().size() > 0);
		show("landing", landing);
	}

	/** Prints the texts on the screen and saves it as target/screens/name.png. */
	public static void show(String name, Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")" + texts);
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// mkdirs returns false when the folder already exists, so its result is not checked.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collect(View view, StringBuilder texts) {
		// An invisible or gone view is skipped along with all of its children, so hidden texts are
		// not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out. The rest go one per indented line, in depth-first order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
