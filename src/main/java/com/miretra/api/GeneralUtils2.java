package com.miretra.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.miretra.api.components.SettingsActivity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/*
 * This class provides general utility helper methods for the Android application.
 */
public class GeneralUtils2 {

	private static boolean mNotifiedOnce = false;
	/**
	 * Called to log an event
	 * 
	 * @param	priority		The priority level of the log message
	 * @param	activity		The name of the activity originating the log message
	 * @param	method			The method name originating the log message
	 * @param	msg				The message to output to the log
	 */
	public static void logEvent(int priority, String activity, String method, String msg) {
		
		// Nothing is logged outside debug mode; a null activity prints as "(::method)".
		if (Constants.IN_DEBUG_MODE) {
			
			if (activity == null) {
				activity = "";
			}
			
			msg = "(" + activity + "::" + method + ") " + msg;
			Log.println(priority, Constants.LOG_APP, msg);
		}
	}
	
	/**
	 * Builds the stack trace string of no throwable; nothing is written to the log
	 */
	public void logTraceBack() {

		Log.getStackTraceString(null);
	}

	 /**
	  * Checks to see if the authorization prompt has been shown before.
	  * 
	  * @return True if the user has been prompted already, false otherwise
	  */
	 public static boolean hasBeenAuthPrompted() {
		   
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Globals.getAppContext());
		Facebook fb = Globals.getFacebook();
		// The session is restored before isSessionValid is read, so a previously saved login
		// counts as having been prompted.
		SessionStore.restore(fb, Globals.getAppContext());
		boolean bPrompted = fb.isSessionValid();

		// A stored answer wins over the session check; the session validity only seeds the key the
		// first time it is missing.
		if (prefs.contains("AUTH_NOTIFY_PROMPTED")) {

			bPrompted = prefs.getBoolean("AUTH_NOTIFY_PROMPTED", false);
		}
		else { 

			//if key doesn't exist, initialize to session valid status
			SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putBoolean("AUTH_NOTIFY_PROMPTED", fb.isSessionValid());
			prefEdit.commit();
		}

		// The in-memory flag overrides the stored value, so choosing cancel suppresses the prompt
		// until the process restarts even though nothing was persisted.
		if (mNotifiedOnce) {
		
			bPrompted = true;
		}
		return bPrompted;
	 }
	 
	 /**
	  * Sets the value if the authorization prompt has been shown.
	  * 
	  * @param bPrompt	Set to true if the prompt has been shown, false otherwise 
	  */
	 public static void setAuthPrompted(boolean bPrompt) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Globals.getAppContext());
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putBoolean("AUTH_NOTIFY_PROMPTED", bPrompt);
		prefEdit.commit();

		return;
	 }
	
	/**
	 * Received from calling activity to display dialog
	 * 
	 * @param	context	Activity context that created dialog
	 * @param	settings	Activity class of the settings screen
	 * @param	title	resource index of the title
	 * @param	message	resource index of the message
	 * @param	ok	resource index of the ok button
	 * @param	cancel	resource index of the cancel button
	 * @param	never	resource index of the never ask again button
	 */
	public static void displayAuthPrompt(Context context, 
										Class<SettingsActivity> settings, 
										int title, 
										int message, 
										int ok, 
										int cancel, 
										int never) {

		// The OK listener starts the settings activity from the context that showed the dialog.
		AlertDialog.Builder adb = new AlertDialog.Builder(context);

		adb.setTitle(title);
		adb.setMessage(message);

		//display settings activity on OK
		adb.setPositiveButton(ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// OK and never both persist the prompted flag; only cancel keeps it in memory for
				// this process.
				GeneralUtils2.setAuthPrompted(true);
				
				//open the settings activity
				Intent intent = new Intent(context, settings);
				context.startActivity(intent);
				
				return;
			}
		});

		//simply close on CANCEL
		adb.setNeutralButton(cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				//remember that the user has been prompted in this session
				GeneralUtils2.mNotifiedOnce = true;

				return;
			}
		});
		
		//set property to never ask again
		adb.setNegativeButton(never, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				GeneralUtils2.setAuthPrompted(true);

				return;
			}
		});
		
		// Not cancelable, so the dialog can only close through one of the three buttons and each
		// path sets its flag.
		adb.setCancelable(false);
		adb.show();
		
		return;
	}
	
	//animate a visible layout out and hide it
	public static void animLayoutOut(ViewGroup v, Animation anim) {
		
		if (v.getVisibility() == View.VISIBLE) {

			// The animation starts before the view is hidden; a view that is not VISIBLE is left
			// untouched, including INVISIBLE.
			v.startAnimation(anim);
			v.setVisibility(View.GONE);
		}

		return;
	}
	
	//show a hidden layout and animate it in
	public static void animLayoutIn(ViewGroup v, Animation anim) {
		
		if (v.getVisibility() == View.GONE) {
			
			// The view must be visible before its animation starts; only GONE views are shown,
			// INVISIBLE ones stay hidden.
			v.setVisibility(View.VISIBLE);
			v.startAnimation(anim);
		}

		return;
	}
	
	/**
	 * Sets the Shared Preference using the given key and value.
	 * 
	 * @param	context		Context of the activity requesting the data
	 * @param	key			The key of the preference
	 * @param	value		The string value to store
	 */
	public static void setSharedPreference(Context context, String key, String value) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putString(key, value);
		prefEdit.commit();
	}

	/**
	 * Sets the Shared Preference using the given key and value.
	 * 
	 * @param	context		Context of the activity requesting the data
	 * @param	key			The key of the preference
	 * @param	value		The integer value to store
	 */
	public static void setSharedPreference(Context context, String key, int value) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putInt(key, value);
		prefEdit.commit();
	}

	/**
	 * Sets the Shared Preference using the given key and value.
	 * 
	 * @param	context		Context of the activity requesting the data
	 * @param	key			The key of the preference
	 * @param	value		The boolean value to store
	 */
	public static void setSharedPreference(Context context, String key, boolean value) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEdit = prefs.edit();
		prefEdit.putBoolean(key, value);
		prefEdit.commit();
	}

	/**
	 * Gets the Shared Preference using the given key.
	 * 
	 * @param	context		Context of the activity requesting the data
	 * @param	key			The key of the preference
	 * @param	defaultPref	The default value passed to the preference lookup
	 * 
	 * @return	The String value of the Shared Preference, or null if the key is not set
	 */
	public static String getSharedPreference(Context context, String key, String defaultPref) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String sharedPref = null;
		// A missing key returns null rather than defaultPref, so the default only matters if
		// getString itself falls back.
		if (prefs.contains(key)) {

			sharedPref = prefs.getString(key, defaultPref);
		}
		return sharedPref;
	}

	/**
	 * Gets the Shared Preference using the given key.
	 * 
	 * @param	context		Context of the activity requesting the data
	 * @param	key			The key of the preference
	 * @param	defaultPref	The default value passed to the preference lookup
	 * 
	 * @return	The Integer value of the Shared Preference, or -1 if the key is not set
	 */
	public static int getSharedPreference(Context context, String key, int defaultPref) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key yields -1 whatever defaultPref is, so callers cannot tell a stored -1 from
		// an absent key.
		int sharedPref = -1;
		if (prefs.contains(key)) {

			sharedPref = prefs.getInt(key, defaultPref);
		}
		return sharedPref;
	}

	/**
	 * Gets the Shared Preference using the given key.
	 * 
	 * @param	context		Context of the activity requesting the data
	 * @param	key			The key of the preference
	 * @param	defaultPref	The default value passed to the preference lookup
	 * 
	 * @return	The Boolean value of the Shared Preference, or false if the key is not set
	 */
	public static boolean getSharedPreference(Context context, String key, boolean defaultPref) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key yields false regardless of defaultPref.
		boolean sharedPref = false;
		if (prefs.contains(key)) {

			sharedPref = prefs.getBoolean(key, defaultPref);
		}
		return sharedPref;
	}

	/**
	 * Get the current text in a tag.
	 * 
	 * @param	parser		XML parser to use to extract the text
	 * 
	 * @return	String value of the text within the tag
	 */
	public static String processTag(XmlResourceParser parser)
			throws XmlPullParserException, IOException {

		String extractedText;
		// Expects the parser on a start tag: first next moves to its text, second moves past it to
		// the end tag. An empty element gives the end tag's text instead.
		parser.next();
		extractedText = parser.getText();
		parser.next();
		return extractedText;
	}
}
