/*
 * Stand-in for com.facebook.android.AsyncFacebookRunner of the Facebook Android SDK (Facebook
 * requests run off the UI thread). The app only makes one and implements its RequestListener; its
 * posts go through Facebook.request, so the runner keeps its session and nothing more.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Unlike the SDK's runner, it offers no request methods.
 */
public class AsyncFacebookRunner {

	private Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/** The outcomes of a request: its response, or the error that stopped it. */
	public interface RequestListener {
		public void onComplete(String response, Object state);
		public void onIOException(IOException e, Object state);
		public void onFileNotFoundException(FileNotFoundException e, Object state);
		public void onMalformedURLException(MalformedURLException e, Object state);
		public void onFacebookError(FacebookError e, Object state);
	}
}
