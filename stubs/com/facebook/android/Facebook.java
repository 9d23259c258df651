/*
 * Stand-in for com.facebook.android.Facebook of the Facebook Android SDK (Facebook sign-in and
 * posting). That SDK is served only as an aar that needs Google's build tools, so this plain class
 * keeps the session (access token and its expiry) that the app signs in with and posts under.
 */
package com.facebook.android;

public class Facebook {

	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;		// ms since the epoch; 0 = never expires

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * A session is valid while it has a token that has not expired.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
