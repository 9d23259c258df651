/*
 * Stand-in for com.facebook.android.FacebookError of the Facebook Android SDK: an error answer from
 * Facebook, handed to the listeners' onFacebookError.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message here; the SDK's also has a constructor taking type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
