/*
 * Stand-in for com.facebook.android.Facebook of the Facebook Android SDK (Facebook sign-in and
 * posting). That SDK is served only as an aar that needs Google's build tools, so this plain class
 * keeps the session (access token and its expiry) that the app signs in with and posts under.
 * Signing in succeeds at once as the stand-in's one user (USER_ID) with a fresh token; feed
 * dialogs and Graph requests are kept in a list of posts (getPosts) instead of going out.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	/** The Facebook user that authorize signs in as. */
	public static final String USER_ID = "100000000000001";

	/** What reaches Facebook: a dialog action ("feed") or Graph path ("me/photos"), how, and its params. */
	public static class Post {
		public final String path;
		public final String method;		// "dialog" for a dialog, else the HTTP method
		public final Bundle params;
		public final String id;

		Post(String path, String method, Bundle params, String id) {
			this.path = path;
			this.method = method;
			this.params = params;
			this.id = id;
		}
	}

	private static final List<Post> POSTS = new ArrayList<Post>();

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;		// ms since the epoch; 0 = never expires
	private String mUserId = null;

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Signs in at once: a new session token for USER_ID, handed to the listener as a login would.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = UUID.randomUUID().toString().replace("-", "");
		mAccessExpires = 0;
		mUserId = USER_ID;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/**
	 * authorize starts no login activity, so no activity result belongs to it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Takes the dialog's post (e.g. "feed" with name, caption, link, picture) and completes it.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		// The SDK shows a WebView dialog. Here no UI appears, and the listener completes before
		// dialog returns.
		Bundle values = new Bundle();
		values.putString("post_id", record(action, "dialog", parameters));
		listener.onComplete(values);
	}

	/**
	 * Takes a Graph request (e.g. POST "me/photos" with photo, caption, access_token as bytes) made
	 * with this session's token, and answers with the new object's id as JSON.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		Object token = parameters.get("access_token");
		if (token instanceof byte[]) {
			token = new String((byte[]) token);
		}
		if (token == null) {
			token = mAccessToken;
		}
		// Unlike the SDK, which sends whatever token it has, this refuses a token other than the
		// session's with an error in Facebook's form.
		if (!isSessionValid() || !token.equals(mAccessToken)) {
			return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used\"}}";
		}
		return "{\"id\":\"" + record(graphPath, httpMethod, parameters) + "\"}";
	}

	private String record(String path, String method, Bundle parameters) {
		synchronized (POSTS) {
			String id = mUserId + "_" + (POSTS.size() + 1);
			POSTS.add(new Post(path, method, new Bundle(parameters), id));
			return id;
		}
	}

	/** The posts taken so far, oldest first. */
	public static List<Post> getPosts() {
		synchronized (POSTS) {
			return new ArrayList<Post>(POSTS);
		}
	}

	public static void clearPosts() {
		synchronized (POSTS) {
			POSTS.clear();
		}
	}

	/**
	 * A session is valid while it has a token that has not expired.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	String getUserId() {
		return mUserId;
	}

	void setUserId(String userId) {
		mUserId = userId;
	}
}
