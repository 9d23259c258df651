/*
 * Stand-in for com.facebook.android.DialogError of the Facebook Android SDK: a Facebook dialog
 * (sign-in or feed) that failed to load, handed to Facebook.DialogListener.onError.
 */
package com.facebook.android;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message, unlike the SDK's constructor with error code and failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
