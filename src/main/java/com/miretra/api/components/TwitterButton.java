package com.miretra.api.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

/**
 * The details screens' tweet button: it keeps the message to tweet, and the festival's link that
 * follows it.
 */
public class TwitterButton extends ImageView {

	/**
	 * Never null, since setMessage turns null or empty into "".
	 */
	private String message = "";

	public TwitterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.twitter_icon);
	}

	public void setMessage(String message) {
		this.message = FQUtils.isStringEmpty(message) ? "" : message;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * " " and the festival's share link in the selected locale, or "" when it has none.
	 */
	public String getUrl() {
		// The key is the locale prefix plus FACEBOOK_URL, e.g. "EN" reads "ENFACEBOOK_URL". EN is
		// used when no locale is stored.
		String locale = FQUtils.getSharedPreference(getContext(), "LOCALE", "EN");
		String url = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_URL");
		return FQUtils.isStringEmpty(url) ? "" : " " + url;
	}
}
