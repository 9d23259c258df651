package com.miretra.api;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;

import com.miretra.widgets.sectionedlist.SectionListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/*
 * General helpers of the app; logEvent and setSharedPreference come from GeneralUtils2.
 */
public class FQUtils extends GeneralUtils2 {

	/**
	 * Gets the Shared Preference, or defaultPref if the key is not set.
	 */
	public static String getSharedPreference(Context context, String key, String defaultPref) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, defaultPref);
	}

	public static int getSharedPreference(Context context, String key, int defaultPref) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(key, defaultPref);
	}

	public static boolean getSharedPreference(Context context, String key, boolean defaultPref) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, defaultPref);
	}

	/**
	 * True for null or "".
	 */
	public static boolean isStringEmpty(String str) {

		return (str == null || str.length() == 0);
	}

	/**
	 * Returns the Bundle's text for key; null for a null Bundle or a missing key.
	 */
	public static String getBundleValue(Bundle bundle, String key) {

		return (bundle == null ? null : bundle.getString(key));
	}

	public static String join(String[] parts, String separator) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {

			if (i > 0) sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static String join(int[] parts, String separator) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {

			if (i > 0) sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static String join(List<String> parts, String separator) {

		return join(parts.toArray(new String[parts.size()]), separator);
	}

	/**
	 * Adds a usage stat row, its key the parts joined by ":" (e.g. "view:mobile:banner:3"), to the
	 * stats table that EventService posts. Runs on the calling thread.
	 */
	public static void writeToStats(String... parts) {

		ContentValues cv = new ContentValues();
		cv.put("STAT_KEY", join(parts, ":"));
		cv.put("SYNC_STATE", 0);
		Globals.getDBAdapter().insertRow("stats", cv);
	}

	/**
	 * Starts the app's EventService, which posts the stats rows to the server.
	 */
	public static void postStats(Context context) {

		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".EventService");
		context.startService(intent);
	}

	/**
	 * Shows a message with an OK button; a fatal one finishes the activity on OK.
	 */
	public static void alertUser(final Activity activity, String title, String msg, final boolean fatal) {

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(title);
		adb.setMessage(msg);
		adb.setCancelable(!fatal);
		adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (fatal) {
					activity.finish();
				}
			}
		});
		adb.show();
	}

	/**
	 * Makes the locale code (e.g. "FR"; null = the LOCALE preference) the app's locale.
	 */
	@SuppressWarnings("deprecation")
	public static void updateLocale(String localeStr) {

		Context context = Globals.getAppContext();
		if (localeStr == null) {
			localeStr = getSharedPreference(context, "LOCALE", Locale.getDefault().getLanguage().toUpperCase());
		}
		FQUtils.logEvent(Log.DEBUG, "FQUtils", "updateLocale", "locale: " + localeStr);

		Locale locale = new Locale(localeStr);
		Locale.setDefault(locale);
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	public static int convertDipToPx(float dip) {

		float density = Globals.getAppContext().getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/**
	 * Returns key of jObj's object for the locale (e.g. {"fr":{"url":..}}), else of its "en"
	 * object, else jObj's own key; null if none has it.
	 */
	public static String getJSONStringByLocale(JSONObject jObj, String locale, String key) {

		JSONObject locObj = jObj.optJSONObject(locale);
		if (locObj == null || !locObj.has(key)) {
			locObj = jObj.optJSONObject("en");
		}
		if (locObj == null || !locObj.has(key)) {
			locObj = jObj;
		}
		return locObj.optString(key, null);
	}

	@SuppressWarnings("deprecation")
	public static boolean haveNetworkConnection() {

		ConnectivityManager cm = (ConnectivityManager) Globals.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}

	public static String removeSpaces(String str) {

		return str.replaceAll("\\s", "");
	}

	public static String cleanUrl(String url) {

		return url.trim().replace(" ", "%20");
	}

	public static InputStream fetchInputStream(String url) throws IOException {

		return new URL(url).openStream();
	}

	/**
	 * The file in the app's files directory that keeps url's download.
	 */
	private static File getUrlFile(String url) {

		return new File(Globals.getAppFilesDir(), url.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/**
	 * Downloads url into the app's files directory (e.g. a route's KML file).
	 */
	public static void writeUrlToFile(String url) {

		File file = getUrlFile(url);
		try {
			InputStream is = fetchInputStream(cleanUrl(url));
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) != -1; ) {
				fos.write(buf, 0, n);
			}
			fos.close();
			is.close();
		} catch (IOException e) {
			FQUtils.logEvent(Log.ERROR, "FQUtils", "writeUrlToFile", url + ": " + e.toString());
		}
	}

	/*
	 * Locale query helpers. The texts of a table's locale table (X_LOCALES: ID, LOCALE, ...) are
	 * joined twice: lcd holds the LOCALE_DEFAULT row, lcs the row of the selected locale (the
	 * LOCALE preference), which may be absent. A text empty in the selected locale falls back to
	 * the default locale's.
	 */
	private static String getLocaleDefault() {

		return String.valueOf(Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT"));
	}

	private static String getLocaleSelected() {

		return getSharedPreference(Globals.getAppContext(), "LOCALE", getLocaleDefault());
	}

	/**
	 * "ifnull(nullif(lcs.col,''),lcd.col) as 'alias'"
	 */
	public static String makeLocaleQuerySelect(String col, String alias) {

		return "ifnull(nullif(lcs." + col + ",''),lcd." + col + ") as '" + alias + "'";
	}

	/**
	 * "locTbl lcd left join locTbl lcs on lcs.id=lcd.id and lcs.locale='SEL'"
	 */
	public static String makeLocaleQueryFrom(String locTbl) {

		return locTbl + " lcd left join " + locTbl + " lcs on lcs.id=lcd.id and lcs.locale=" + DatabaseUtils.sqlEscapeString(getLocaleSelected());
	}

	/**
	 * As makeLocaleQueryFrom(locTbl); baseTbl is already in the query's from list.
	 */
	public static String makeLocaleQueryFrom(String baseTbl, String locTbl) {

		return makeLocaleQueryFrom(locTbl);
	}

	/**
	 * "lcd.id=idExpr and lcd.locale='DEF'"
	 */
	public static String makeLocaleQueryWhere(String idExpr) {

		return "lcd.id=" + idExpr + " and lcd.locale=" + DatabaseUtils.sqlEscapeString(getLocaleDefault());
	}

	/**
	 * The festival's locales as a SQL list ("'EN','FR'"), or the selected and default ones until
	 * they are known.
	 */
	public static String makeLocaleQueryList() {

		String list = getSharedPreference(Globals.getAppContext(), "LOCALE_QUERY_LIST", null);
		if (isStringEmpty(list)) {
			list = DatabaseUtils.sqlEscapeString(getLocaleSelected()) + "," + DatabaseUtils.sqlEscapeString(getLocaleDefault());
		}
		return list;
	}

	/**
	 * True when a service of the given class name is running.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(String className) {

		ActivityManager manager = (ActivityManager) Globals.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The list position of the first section header (dates in sectionFormat) dated today or
	 * later; 0 when there is none.
	 */
	public static int getLastPos(ListView list, SectionListAdapter adapter, SimpleDateFormat sectionFormat) {

		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		for (int pos = 0; pos < adapter.getCount(); pos++) {
			if (adapter.isSection(pos)) {
				try {
					if (!sectionFormat.parse(adapter.getSectionName(pos)).before(today.getTime())) {
						return pos;
					}
				} catch (ParseException e) {
					FQUtils.logEvent(Log.WARN, "FQUtils", "getLastPos", e.toString());
				}
			}
		}
		return 0;
	}

	/*
	 * Issue 3: calendar, details, pages, Twitter.
	 */

	/**
	 * The share message template with {1} to {5} replaced by the parts (title, date, two more,
	 * the festival's name); a null template stays null.
	 */
	public static String updSocialMessage(String template, String... parts) {

		if (template == null) return null;
		for (int i = 0; i < parts.length; i++) {
			template = template.replace("{" + (i + 1) + "}", parts[i] == null ? "" : parts[i]);
		}
		return template;
	}
}
