/*
 * Sets up app-wide state at startup. It settles the stored locale, fixes the query date format to
 * UTC, and registers feature and theme tables in Globals under string keys. Each feature pairs an
 * icon, a title resource and an entry class name, and each theme sets a background, an icon font
 * colour and two icons. The class also keeps a static count of open activities through
 * openActivity and closeActivity.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;

import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.api.Theme;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;

import java.util.Locale;
import java.util.TimeZone;

public class MireTraAPI implements AsyncUpdateCallback {
	/**
	 * Shared by all callers; closeActivity never takes it below zero, so an extra close leaves it
	 * at 0.
	 */
	private static int activityCount = 0;
	
	public static void initAPI(Context context) {
		// The device language is recorded only when no value is stored yet, as an upper-case code,
		// so a default language of "en" is stored as "EN"; later runs keep the first value.
		String preference = FQUtils.getSharedPreference(context, "locale_device", null);
		if (preference == null) {
			FQUtils.setSharedPreference(context, "locale_device", Locale.getDefault().getLanguage().toUpperCase());
    	}
		
		preference = FQUtils.getSharedPreference(context, "LOCALE", null);
		// With no app locale yet, the app locale copies the stored device language and locale_app
		// is set to the literal key name locale_device; an existing LOCALE is passed on unchanged.
		if (preference == null) {
			String deviceLocale = FQUtils.getSharedPreference(context, "locale_device", 
		    		Locale.getDefault().getLanguage().toUpperCase());
	    	
	    	FQUtils.setSharedPreference(context, "locale_app", "locale_device");
	    	FQUtils.setSharedPreference(context, "LOCALE", deviceLocale);
	    	preference = deviceLocale;
		}
		// Runs on every call, with either the stored LOCALE or the value just written.
		FQUtils.updateLocale(preference);
	    
	    // Changes the shared format object in place, so every later use of it formats and parses
	    // in UTC.
	    Constants.QUERY_DATETIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// A fresh Feature is built for each key, so the registered entries never share one object.
		Feature feature = new Feature();
		feature.setIconResId(R.drawable.calendar_icon);
		feature.setNameResId(R.string.calendar_title);
		feature.setEntryClass(".Calendar");
		Globals.setAppFeature("calendar", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.calendar_icon);
		feature.setNameResId(R.string.listing_title);
		feature.setEntryClass(".Listing");
		Globals.setAppFeature("page-list", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.admissions);
		feature.setNameResId(R.string.admission_title);
		feature.setEntryClass(".Admissions");
		Globals.setAppFeature("admission", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.map_icon);
		feature.setNameResId(R.string.map_title);
		feature.setEntryClass(".Map");
		Globals.setAppFeature("map", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.info_icon);
		feature.setNameResId(R.string.info_title);
		feature.setEntryClass(".Info");
		Globals.setAppFeature("info", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.news_icon);
		feature.setNameResId(R.string.news_title);
		feature.setEntryClass(".News");
		Globals.setAppFeature("news", feature);
		
		// The souvenir-cam and photo-taking-shake keys both open .Motion and differ only in icon
		// and title.
		feature = new Feature();
		feature.setIconResId(R.drawable.photo_icon);
		feature.setNameResId(R.string.photo_title);
		feature.setEntryClass(".Motion");
		Globals.setAppFeature("souvenir-cam", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.camera_icon);
		feature.setNameResId(R.string.motion_title);
		feature.setEntryClass(".Motion");
		Globals.setAppFeature("photo-taking-shake", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.news_icon);
		feature.setNameResId(R.string.news_title);
		feature.setEntryClass(".GPSLocation");
		Globals.setAppFeature("gps-tracking", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.news_icon);
		feature.setNameResId(R.string.news_title);
		feature.setEntryClass(".AppWebView");
		Globals.setAppFeature("link", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.map_icon);
		feature.setNameResId(R.string.checkin_title);
		feature.setEntryClass(".Checkin");
		Globals.setAppFeature("checkin", feature);
		
		feature = new Feature();
		feature.setIconResId(R.drawable.map_icon);
		feature.setNameResId(R.string.sponsor_title);
		feature.setEntryClass(".Sponsors");
		Globals.setAppFeature("sponsor", feature);
		
		Theme theme = new Theme();
		theme.setBackground(Color.BLACK);
		theme.setIconFontColor(Color.WHITE);
		theme.setMoreIcon(R.drawable.more_icon_grey);
		theme.setSettingsIcon(R.drawable.settings_icon_grey);
		Globals.setAppTheme("black", theme);
		
		theme = new Theme();
		theme.setBackground(Color.WHITE);
		theme.setIconFontColor(Color.BLACK);
		theme.setMoreIcon(R.drawable.more_icon_red);
		theme.setSettingsIcon(R.drawable.settings_icon_red);
		Globals.setAppTheme("white", theme);
		
		// The grey theme carries the same values as the white one, but in its own object under its
		// own key.
		theme = new Theme();
		theme.setBackground(Color.WHITE);
		theme.setIconFontColor(Color.BLACK);
		theme.setMoreIcon(R.drawable.more_icon_red);
		theme.setSettingsIcon(R.drawable.settings_icon_red);
		Globals.setAppTheme("grey", theme);
	}
	
	public static void openActivity(Context context) {
		activityCount++;
	}
	
	public static void closeActivity(Context context) {
		if (activityCount > 0) {
			activityCount--;
		}
	}
	
	/**
	 * Ignores every async result passed to it.
	 */
	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action, AsyncUpdate.ASYNC_RETURN_CODE success, ContentValues cv) {
		
	}
}
