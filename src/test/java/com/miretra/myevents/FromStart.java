package com.miretra.myevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Runs the app as a device would: the stand-in server on this machine, then the launcher activity,
 * each next screen built from the intent that the previous one started.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class FromStart {

	/**
	 * One server is shared by every test of the class.
	 */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// The tests' URLs and proxy settings rely on port 8089.
		server = StubServer.start(8089, new File("stubs/stubserver/data"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Lets the syncs that a test started finish before the next test starts the app again. */
	@After
	public void drainAppTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this one runs only after the app's queued
		// tasks. After 30 s the await result is ignored and teardown goes on.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(30, TimeUnit.SECONDS);
	}

	/** Idles the main looper until the condition holds, while the app's tasks run on their threads. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Waits at most 30 s before the test fails.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Idling runs what background tasks posted to the main thread, such as onPostExecute.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The pause lets the app's worker threads make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A final idle runs what was posted as the condition became true, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher activity and waits for the splash screen that the sync leads to. */
	public static Splash startSplash() {
		Splash splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		waitFor("the splash screen", () -> splash.findViewById(R.id.fest_continue) != null);
		return splash;
	}

	/** Builds the activity that the app started last, after checking that it is the expected class. */
	public static <T extends Activity> T next(Class<T> expected) {
		// Each started intent can be taken once; a second call returns the next one or null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** From the launcher through the splash screen's Continue to the landing screen. */
	public static Landing startLanding() {
		Splash splash = startSplash();
		splash.findViewById(R.id.fest_continue).performClick();
		Landing landing = next(Landing.class);
		// The feature buttons are added after the landing starts.
		waitFor("the feature buttons", () -> ((android.view.ViewGroup) landing.findViewById(R.id.features_layout)).getChildCount() > 0);
		return landing;
	}

	/** Clicks the landing screen's button with the given label. */
	public static void clickButton(Landing landing, String label) {
		android.widget.TableLayout features = (android.widget.TableLayout) landing.findViewById(R.id.features_layout);
		for (int r = 0; r < features.getChildCount(); r++) {
			android.view.ViewGroup row = (android.view.ViewGroup) features.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				android.view.ViewGroup button = (android.view.ViewGroup) row.getChildAt(c);
				// Each button's second child must be its label TextView, or this cast throws.
				if (label.equals(((android.widget.TextView) button.getChildAt(1)).getText().toString())) {
					button.performClick();
					return;
				}
			}
		}
		fail("no button " + label);
	}

	/** From the landing screen's Events button to the calendar, waiting for the list of the given tab. */
	public static android.widget.ListView openCalendarList(int listId) {
		clickButton(startLanding(), "Events");
		android.widget.ListView list = (android.widget.ListView) next(Calendar.class).findViewById(listId);
		waitFor("the events", () -> list.getAdapter() != null);
		return list;
	}

	/** Signs in on the TwitterAuth screen that the app started, as the user would on Twitter's page; the stored token. */
	public static String signInToTwitter() throws Exception {
		TwitterAuth auth = next(TwitterAuth.class);
		android.view.ViewGroup content = (android.view.ViewGroup) auth.findViewById(android.R.id.content);
		waitFor("the sign-in page", () -> content.getChildCount() > 0);
		android.webkit.WebView web = (android.webkit.WebView) content.getChildAt(0);
		// the user signs in on the page, which the WebView loads on its own thread; Twitter redirects it to the app's callback
		java.util.concurrent.FutureTask<String> redirect = new java.util.concurrent.FutureTask<>(() -> {
			java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			// Redirects are not followed, so Location holds the callback URL itself.
			page.setInstanceFollowRedirects(false);
			return page.getHeaderField("Location");
		});
		new Thread(redirect).start();
		// get blocks until the Location header is read.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.get());
		waitFor("the token", auth::isFinishing);
		return com.miretra.api.FQUtils.getSharedPreference(auth, "twitter_token", null);
	}

	/**
	 * Runs the steps with the strict mode of a current platform: a connection that the app opens on
	 * the main thread throws, as there.
	 */
	public static <T> T strictMode(java.util.concurrent.Callable<T> steps) throws Exception {
		// The default is saved so finally restores it even when the steps throw.
		java.net.ProxySelector system = java.net.ProxySelector.getDefault();
		java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
			@Override
			public java.util.List<java.net.Proxy> select(java.net.URI uri) {
				// HttpURLConnection asks the default ProxySelector for each URL, so the thread
				// check happens when a connection is made.
				if (Looper.getMainLooper().isCurrentThread()) {
					throw new android.os.NetworkOnMainThreadException();
				}
				return system.select(uri);
			}

			@Override
			public void connectFailed(java.net.URI uri, java.net.SocketAddress address, java.io.IOException e) {
				system.connectFailed(uri, address, e);
			}
		});
		try {
			return steps.call();
		} finally {
			java.net.ProxySelector.setDefault(system);
		}
	}

	/** Whether the screen's banner strip rotates: its flipper runs, not cancelled. */
	public static boolean bannerRotates(Activity screen) {
		View banner = ((android.view.ViewGroup) screen.findViewById(R.id.lower_banner_layout)).getChildAt(0);
		// This reads the private field flipper by name; renaming it breaks the helper.
		AsyncTask<?, ?, ?> flipper = org.robolectric.util.ReflectionHelpers.getField(banner, "flipper");
		// A banner without a flipper does not rotate.
		return flipper != null && !flipper.isCancelled();
	}

	public static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return ((android.widget.TextView) view).getText().toString();
	}
}
