/*
 * Preference screen whose list choices are built at runtime rather than taken only from XML.
 * onCreate fills two disabled rows with build and device info. It builds a language list from the
 * FESTIVAL_LOCALIZATIONS table and a calendar list from the app calendar. A child-app list comes
 * from the JSON "parent" column of the current app's FESTIVAL row and is removed when that yields
 * no children. The change listener is registered only between onResume and onPause.
 * onSharedPreferenceChanged copies each list choice into the app's own shared preferences, and a
 * language choice also switches the process default locale and the resource configuration.
 */
package com.miretra.api.components;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.miretra.api.CalendarEvent;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    
	/**
	 * The application context, used in onCreate to read the stored LOCALE when choosing child
	 * titles.
	 */
	private Context context;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.default_preferences);
        setContentView(R.layout.settings_layout);
        
        context = getApplicationContext();
        
        // The category that holds child_app; the child list is removed from it whenever no
        // children can be read.
        PreferenceCategory genPrefCat = (PreferenceCategory)findPreference("general_prefs_category");
        
        // If the package lookup fails, only the build and device rows keep their XML text; the
        // rest of onCreate still runs.
        try {
        	String callingPackage = this.getBaseContext().getPackageName();
	    	PackageInfo pInfo = this.getPackageManager().getPackageInfo(callingPackage, PackageManager.GET_META_DATA);
	    	
	    	Preference buildInfo = findPreference("build_info");
	    	// Disabled so the rows show information but do nothing when tapped.
	    	buildInfo.setEnabled(false);
	    	buildInfo.setTitle("Version name: " + pInfo.versionName);
	    	buildInfo.setSummary("Version code: " + pInfo.versionCode);
	    	
	    	Preference deviceInfo = findPreference("device_info");
	    	deviceInfo.setEnabled(false);
	    	deviceInfo.setTitle(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.BOARD);
	    	deviceInfo.setSummary("Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ") " + android.os.Build.VERSION.CODENAME + " " + android.os.Build.VERSION.INCREMENTAL);
    	} catch (PackageManager.NameNotFoundException e) {
    		FQUtils.logEvent(Log.INFO, "SettingsActivity", "onCreate", e.getLocalizedMessage());
    	}
        
        ImageView miretra = (ImageView)findViewById(R.id.lower_banner_image);
        miretra.setOnClickListener(new View.OnClickListener() {
        	   public void onClick(View v) {
	        	   // ACTION_VIEW opens the global MIRETRA_MYEVENTS_URL in whatever app handles
	        	   // that link.
	        	   Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	        	   browserIntent.setData(Uri.parse(Globals.getGlobalString("API_GLOBALS", "MIRETRA_MYEVENTS_URL")));
	        	   startActivity(browserIntent);
        	   }
        });
        miretra.setVisibility(View.GONE);
    	
        ListPreference localePref = (ListPreference)findPreference("locale_app");
        ArrayList<CharSequence> localeEntries = new ArrayList<CharSequence>();
		ArrayList<CharSequence> localeEntryValues = new ArrayList<CharSequence>();
		
		// The first choice, value "locale_device", means follow the device language;
		// onSharedPreferenceChanged treats it apart from real language codes.
		localeEntries.add(getString(R.string.default_language_settings));
		localeEntryValues.add("locale_device");

		String qry = "select localizationId from FESTIVAL_LOCALIZATIONS";
		Cursor cursor = Globals.getDBAdapter().getByRawQuery(qry, null);
		
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				// Each label is the language's name in that language, so "de" shows as "Deutsch",
				// while the stored value is the upper-cased code "DE".
				Locale locale = new Locale(cursor.getString(0));
				localeEntries.add(locale.getDisplayLanguage(locale));
				localeEntryValues.add(cursor.getString(0).toUpperCase());
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		CharSequence[] locPrefEntries = localeEntries.toArray(new CharSequence[localeEntries.size()]);
        CharSequence[] locPrefEntryValues = localeEntryValues.toArray(new CharSequence[localeEntryValues.size()]);
		
		localePref.setEntries(locPrefEntries);
		localePref.setEntryValues(locPrefEntryValues);
		
		ListPreference calPref = (ListPreference)findPreference("google_auth");
        // Entry values are calendar ids as strings; the change handler turns them back into ints
        // with Integer.parseInt.
        ArrayList<CalendarEvent.CalendarListItem> myCalList = Globals.getAppCalendar().getCalendars();
        ArrayList<CharSequence> calEntries = new ArrayList<CharSequence>();
		ArrayList<CharSequence> calEntryValues = new ArrayList<CharSequence>();
        
		for (CalendarEvent.CalendarListItem cal : myCalList) {
			calEntries.add(cal.getCalendarName());
			calEntryValues.add(cal.getCalendarId() + "");
		}
		
		CharSequence[] calPrefEntries = calEntries.toArray(new CharSequence[calEntries.size()]);
        CharSequence[] calPrefEntryValues = calEntryValues.toArray(new CharSequence[calEntryValues.size()]);
		
        calPref.setEntries(calPrefEntries);
        calPref.setEntryValues(calPrefEntryValues);
        
        ListPreference childAppPref = (ListPreference)findPreference("child_app");
        ArrayList<CharSequence> childAppEntries = new ArrayList<CharSequence>();
		ArrayList<CharSequence> childAppEntryValues = new ArrayList<CharSequence>();
		
        // The current app id, kept so it can be the default child choice when none is stored yet.
        String appId = Globals.getGlobalString("APP_GLOBALS", Constants.APP_ID);
        qry = "select parent from FESTIVAL where id=" + Globals.getGlobalString("APP_GLOBALS", Constants.APP_ID);
		cursor = Globals.getDBAdapter().getByRawQuery(qry, null);
		
		// Only the first matching row is read; a null cursor, no row, an empty parent value, no
		// children or a JSON error each remove the child list.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			String parent = cursor.getString(0);
			if (!FQUtils.isStringEmpty(parent)) {
				try {
					// The parent is read as JSON with a "children" array, in which each child has
					// an "id" and per-locale objects carrying a "title".
					JSONObject parentJObj = new JSONObject(parent);
					JSONArray childJArray = parentJObj.getJSONArray("children");
					if (childJArray != null && childJArray.length() > 0) {
						// Lower-cased to match the JSON locale keys; with no stored LOCALE it is
						// "en".
						String localeStr = FQUtils.getSharedPreference(context, "LOCALE", "en").toLowerCase();
						
						// entries are "title~id" so that sorting orders them by title
						ArrayList<String> childList = new ArrayList<String>();
						for (int i = 0; i < childJArray.length(); i++) {
							final JSONObject childJObj = childJArray.getJSONObject(i);
							// A child without an id counts as 0 and is skipped, as is any
							// non-positive id.
							final int childId = childJObj.has("id") ? childJObj.getInt("id") : 0;
							if (childId > 0) {
								FQUtils.logEvent(Log.DEBUG, "SettingsActivity", "onStart", "id: " + childId);
								// A child that lacks the chosen locale falls back to "en"; one with
								// neither is left out.
								String childLocale = localeStr;
								if (!childJObj.has(childLocale)) {
									childLocale = "en";
								}
								JSONObject jObj = childJObj.optJSONObject(childLocale);
								if (jObj == null) continue;
								String title = jObj.getString("title");
								childJObj.getString("id");
								childList.add(title + "~" + childId);
							}
						}
						
						// Plain string order sorts by title first, so "Beta~3" comes before
						// "Gamma~1".
						Collections.sort(childList);
						
						for (String childInfo : childList) {
							// Part 0 is the title shown and part 1 is the id stored as the value.
							String[] childArray = childInfo.split("~");
							childAppEntries.add(childArray[0]);
							childAppEntryValues.add(childArray[1]);
						}
					} else {
						genPrefCat.removePreference(childAppPref);
					}
				} catch (JSONException e) {
					genPrefCat.removePreference(childAppPref);
					e.printStackTrace();
				}
			} else {
				genPrefCat.removePreference(childAppPref);
			}
		} else {
			genPrefCat.removePreference(childAppPref);
		}
		cursor.close();
		
		// The entries are set only if at least one child produced a title.
		if (childAppEntries.size() > 0) {
			CharSequence[] childAppPrefEntries = childAppEntries.toArray(new CharSequence[childAppEntries.size()]);
	        CharSequence[] childAppPrefEntryValues = childAppEntryValues.toArray(new CharSequence[childAppEntryValues.size()]);
			
			childAppPref.setEntries(childAppPrefEntries);
			childAppPref.setEntryValues(childAppPrefEntryValues);
			
			// With nothing chosen yet, the current app is preselected by its id.
			if (FQUtils.isStringEmpty(childAppPref.getValue())) {
				childAppPref.setValue(appId);
			}
		}
		
    	FQUtils.writeToStats("view", "mobile", "settings");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so changes are handled only while this screen is
        // in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onDestroy() {
       	MireTraAPI.closeActivity(this);
        super.onDestroy();
        // The end stat is written after the superclass teardown.
        FQUtils.writeToStats("end", "mobile", "settings");
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	FQUtils.logEvent(Log.WARN, "SettingsActivity", "onSharedPreferenceChanged", "key: " + key);
    	
    	// This local shadows the field and takes the context from Globals.
    	Context context = Globals.getAppContext();
    	
    	// Only list preferences are handled; a change to any other key is only logged.
    	Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            if ("locale_app".equals(key)) {
            	FQUtils.logEvent(Log.WARN, "SettingsActivity", "onSharedPreferenceChanged", "listPref.getEntry: " + listPref.getEntry());
            	FQUtils.logEvent(Log.WARN, "SettingsActivity", "onSharedPreferenceChanged", "listPref.getValue: " + listPref.getValue());
            	
	           	Configuration config = context.getResources().getConfiguration();
	           	String localeStr = listPref.getValue();
	           	
	           	// For the device choice, the code is read from a shared preference keyed
	           	// "locale_device", defaulting to the device language upper-cased (for example
	           	// "EN"), and locale_setting is recorded as "default".
	           	if ("locale_device".equals(localeStr)) {
	           		localeStr = FQUtils.getSharedPreference(context, localeStr, Locale.getDefault().getLanguage().toUpperCase());
	           		FQUtils.setSharedPreference(context, "locale_setting", "default");
	           	} else {
	           		FQUtils.setSharedPreference(context, "locale_setting", localeStr);
	           	}
	           	
	           	// LOCALE receives an upper-cased code such as "DE"; onCreate lower-cases it again
	           	// before matching child titles.
	           	FQUtils.setSharedPreference(context, "LOCALE", localeStr);

	           	Globals.getAppButtonList().clear();
	            
            	FQUtils.writeToStats("view", "mobile", "language");
            	
            	// Setting the default locale and updating the resource configuration makes
            	// resources loaded afterwards use the new language.
            	Locale locale = new Locale(localeStr);
            	Locale.setDefault(locale);
    		    config.locale = locale;
			    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());        			    
            }
            else if ("google_auth".equals(key)) {        	
            	// The value is the calendar id string built in onCreate.
            	int calPref = Integer.parseInt(listPref.getValue());
                Globals.getAppCalendar().setSelectedCalendar(calPref);
                FQUtils.setSharedPreference(context, "CALENDAR_PREF", calPref);
            }
            else if ("child_app".equals(key)) {        	
            	int appPref = Integer.parseInt(listPref.getValue());
                // The start flag is stored together with the chosen child app id, so each choice
                // sets both.
                FQUtils.setSharedPreference(context, "START_CHILD_APP", true);
                FQUtils.setSharedPreference(context, "CHILD_APP_ID", appPref);
            }
		}
    }
}
