/*
 * Stand-in for the SessionStore helper that accompanies the Facebook Android SDK: keeps the
 * Facebook session (access token, expiry and the signed-in user's id) in the app's shared
 * preferences.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String USER_ID = "user_id";
	private static final String LOCAL_VERSION = "local_version";

	/**
	 * Puts the stored session into session; returns whether it is valid.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		session.setUserId(savedSession.getString(USER_ID, null));
		return session.isSessionValid();
	}

	/**
	 * Stores session's token, expiry and user; returns whether that was written.
	 */
	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		editor.putString(USER_ID, session.getUserId());
		return editor.commit();
	}

	public static void setLocalVersion(Context context, int version) {
		context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putInt(LOCAL_VERSION, version).commit();
	}

	/**
	 * The id of the user the stored session signed in as, or null without one.
	 */
	public static String getFacebookID(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(USER_ID, null);
	}
}
