package com.miretra.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.facebook.android.Facebook;
import com.miretra.database.FQDBAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is used to store and provide access to global variables used
 * in the application
 *
 */
public class Globals {

	//index constants
	public static final String DB_GLOBALS			= "DB_GLOBALS";
	public static final String API_GLOBALS			= "API_GLOBALS";
	public static final String APP_GLOBALS			= "APP_GLOBALS";
	public static final String APP_FEATURES			= "APP_FEATURES";
	public static final String FACEBOOK_MSG_KEY		= "FACEBOOK_MSG";
	public static final String FACEBOOK_URL_KEY		= "FACEBOOK_URL";
	public static final String TWITTER_MSG_KEY		= "TWITTER_MSG";
	
	//application context
	private static Context APP_CONTEXT;
	//application database adapter
	private static FQDBAdapter	APP_DB_ADAPTER;
	//application build number
	private static int APP_BUILD_VERSION;
	//application image cache directory
	private static File APP_IMAGE_CACHE_DIR;
	//application file directory
	private static File APP_FILES_DIR;
	//application facebook instance;
	private static Facebook APP_FACEBOOK;

	//check-in service intents
	private static Intent CheckinPostServiceIntent;		//intent of the check-in post service
	private static Intent CheckinRefreshServiceIntent;	//intent of the check-in refresh service

	//facebook permissions
	private static String[] facebookPermissions;
	//app icon
	private static Drawable APP_ICON;
	//photo settings
	private static Bitmap PhotoShareBitmap;			//bitmap of the photo to share
	private static Bitmap PhotoCameraBitmap;		//bitmap of the photo taken with the camera

	//database configuration
	private static HashMap<String, HashMap<String, String>> DBConfig;		//[TableName][ColName] = ColType
	
	//other global configurations
	private static HashMap<String, HashMap<String, String>> GlobalsConfig;	//[GlobalType][EnumName] = EnumVal

	private static ArrayList<FeatureButton>	AppButtonList;					//buttons of the app features
	private static HashMap<String, Feature>	AppFeatures;					//app features
	private static HashMap<String, Theme>	AppThemes;						//app themes
	private static CalendarEvent			AppCalendar;					//calendar instance

	private static ArrayList<Banner>		Banners;						//list of active banners

	private static ArrayList<EventMedia>	EventMediaList;					//array of media 
	private static Cursor 					UpgradeCursor;					//cursor for upgrading databases to new version

	private static int 						CurrentBanner;

	/**
	 * Called to initialize the global variables
	 * 
	 * @param	context			The context used to access system resources
	 */
	public static void initGlobals(Context context) {

		// Must run before any getter; every collection is replaced, so earlier config, buttons and
		// banners are lost.
		APP_CONTEXT = context;
		APP_DB_ADAPTER = new FQDBAdapter(APP_CONTEXT);
		APP_BUILD_VERSION = Build.VERSION.SDK_INT;
		APP_IMAGE_CACHE_DIR = APP_CONTEXT.getCacheDir();
		APP_FILES_DIR = APP_CONTEXT.getFilesDir();

		DBConfig = new HashMap<String, HashMap<String,String>>();
		GlobalsConfig = new HashMap<String, HashMap<String,String>>();

		Banners = new ArrayList<Banner>();
		CurrentBanner = 0;

		EventMediaList = new ArrayList<EventMedia>();
		AppCalendar = new CalendarEvent(APP_CONTEXT);
		AppFeatures = new HashMap<String, Feature>();
		AppButtonList = new ArrayList<FeatureButton>();
		AppThemes = new HashMap<String, Theme> ();

		//permission required to use facebook
		facebookPermissions = new String[] { "publish_stream", 
											"photo_upload" };

	}

	public static HashMap<String, HashMap<String, String>> getDBConfig() {

		return DBConfig;
	}

	public static HashMap<String, HashMap<String, String>> getGlobalsConfig() {

		return GlobalsConfig;
	}

	public static Context getAppContext() {

		return APP_CONTEXT;
	}

	public static void checkAppContext(Context currentContext) {

		// Compared by reference; a different context object always replaces the stored one.
		if (currentContext != APP_CONTEXT) {
			
			APP_CONTEXT = currentContext;
			Log.e("SampleAppMEA", "checkAppContext - reset application context");
		}

		return;
	}

	public static File getAppImageCacheDir() {

		return APP_IMAGE_CACHE_DIR;
	}

	public static File getAppFilesDir() {

		return APP_FILES_DIR;
	}

	public static int getAppBuildVersion() {

		return APP_BUILD_VERSION;
	}

	public static FQDBAdapter getDBAdapter() {

		return APP_DB_ADAPTER;
	}

	public static CalendarEvent getAppCalendar() {

		return AppCalendar;
	}

	public static ArrayList<Banner> getBanners() {

		return Banners;
	}

	public static void resetBanners() {

		// A new list is made, so references from earlier getBanners calls keep the old entries.
		Globals.Banners = new ArrayList<Banner>();
		return;
	}

	public static int getCurrentBanner() {

		return CurrentBanner;
	}

	public static void setCurrentBanner(int idx) {

		CurrentBanner = idx;
		return;
	}

	public static HashMap<String, Feature> getAppFeatures() {

		return AppFeatures;
	}

	/**
	 * Returns the configuration of the app feature given a key
	 * 
	 * @return	The Feature construct containing all properties of the app feature
	 */
	public static Feature getAppFeature(String index) {

		Feature feature = null;
		// Empty or null keys and unknown keys both return null.
		if (!FQUtils.isStringEmpty(index) && Globals.getAppFeatures().containsKey(index)) {
		
			feature = Globals.getAppFeatures().get(index);
		}
		return feature;
	}

	public static void setAppFeature(String key, Feature feature) {

		// The map key is written into the feature so its id always matches the key it is stored
		// under.
		feature.setId(key);
		Globals.getAppFeatures().put(key, feature);
		return;
	}

	public static ArrayList<FeatureButton> getAppButtonList() {

		return AppButtonList;
	}

	/**
	 * Returns the button configuration associated to the feature identifer
	 * 
	 * @return	The FeatureButton construct containing all properties of the button
	 */
	public static FeatureButton getAppButton(String featureId) {

		FeatureButton button = null;
		
		ArrayList<FeatureButton> buttonList = Globals.getAppButtonList();
		for (FeatureButton featButton : buttonList) {
			
			// Every listed button must name a feature that exists; a missing one gives a null
			// Feature here.
			Feature feature = Globals.getAppFeature(featButton.getButtonProperty("BUTTON_FEATURE"));
			if (feature.getId().equals(featureId)) {

				button = featButton;
				break;
			}
		}
	
		return button;
	}

	public static void addAppButtonToList(FeatureButton button) {

		Globals.getAppButtonList().add(button);
		return;
	}

	public static boolean readConfig(Context context, int config_id) {

		XmlResourceParser parser = context.getResources().getXml(config_id);
		HashMap<String, HashMap<String, String>> dbConfig = Globals.getDBConfig();
		HashMap<String, HashMap<String, String>> globals = Globals.getGlobalsConfig();

		try {

			//loop control
			int eventType = -1;
			
			//xml values
			String text = "";
			String tag = "";
			String name = "";
			String type = "";
			
			//tables to create
			String currentTable = "";
			FeatureButton newButton = null;
			
			// Find the root of the XML file
			eventType = parser.getEventType();

			// Iterate through the XML file until the end of the document
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

				//read start tag
				case XmlPullParser.START_TAG:
					
					// Tag names are upper-cased, so matching in the config XML is
					// case-insensitive.
					tag = parser.getName().toUpperCase();
					if (tag.equals("TABLE")) {
						
						//clear column information in preparation of a new table
						type = name = currentTable = "";
					}
					else if (tag.contains("GLOBALS")) {
						
						currentTable = tag;
						globals.put(currentTable, new HashMap<String, String>());
					}
					else if (tag.equals("BUTTON")) {

						//create a new button to add to the list
						newButton = new FeatureButton();
					}
					else if (tag.startsWith("BUTTON_")) {

						currentTable = tag;
					}

					//text is only kept from after the last start tag
					text = "";
					break;

				//read end tag
				case XmlPullParser.END_TAG:

					tag = parser.getName().toUpperCase();
					// A table is keyed by its TABLE_NAME text, and gets both a column map and an
					// empty globals group of the same name.
					if (tag.equals("TABLE_NAME")) {
						
						currentTable = text.toUpperCase();
						dbConfig.put(currentTable, new HashMap<String, String>());
						globals.put(currentTable, new HashMap<String, String>());
					}
					else if (tag.equals("COL_NAME")) {
						
						name = text.toUpperCase();
					}
					else if (tag.equals("COL_TYPE")) {
						
						type = text.toUpperCase();
					}
					else if (tag.equals("COLUMN")) {
						
						//add column to table
						if (!name.equals("") && !type.equals("") && dbConfig.containsKey(currentTable)) {
							dbConfig.get(currentTable).put(name, type);	
						}
						
						//clear column information in preparation of a new column
						type = name = "";
					}
					else if (tag.startsWith("BUTTON_")) {

						// Assumes a BUTTON element is open; a BUTTON_ tag outside one leaves
						// newButton null.
						newButton.setButtonProperty(currentTable, text);
					}
					else if (tag.equals("TABLE")) {
						
						//clear column information in preparation of a new table
						type = name = currentTable = "";
					}
					else if (tag.contains("GLOBALS")) {
						
						currentTable = "";
					}
					else if (tag.equals("BUTTON")) {

						//close out the previous button
						Globals.addAppButtonToList(newButton);
						currentTable = "";
					}
					else if (text != null && !"".equals(text) && globals.containsKey(currentTable)) {
						
						globals.get(currentTable).put(tag, text);
					}
					break;

				//save tag text
				case XmlPullParser.TEXT:
					
					text = parser.getText();
					break;
					
				default:
					break;
				}

				//read the next event
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e) {
			
			// Both parse and IO failures become unchecked exceptions; the parser is still closed
			// by finally, and true is only ever returned on success.
			throw new RuntimeException("Cannot parse XML");
		}
		catch (IOException e) {
			
			throw new RuntimeException("Cannot parse XML");
		}
		finally {
			
			parser.close();
		}
		
		return true;
	}

	public static void setCheckinPostServiceIntent(Intent checkinServiceIntent) {

		Globals.CheckinPostServiceIntent = checkinServiceIntent;
		return;
	}

	public static Intent getCheckinPostServiceIntent() {

		return CheckinPostServiceIntent;
	}

	public static void setCheckinRefreshServiceIntent(Intent checkinServiceIntent) {

		Globals.CheckinRefreshServiceIntent = checkinServiceIntent;
		return;
	}

	public static Intent getCheckinRefreshServiceIntent() {

		return CheckinRefreshServiceIntent;
	}
	
	public static int getGlobalInt(String global, String key) {
		
		int returnVal = -1;
		String stringVal = getGlobalString(global, key);
		// An absent or empty value gives -1; a non-numeric value throws NumberFormatException.
		if (!FQUtils.isStringEmpty(stringVal)) {
			
			returnVal = Integer.parseInt(stringVal);
		}
		
		return returnVal;
	}
	
	public static String getGlobalString(String global, String key) {
		
		String returnVal = null;
		HashMap<String, HashMap<String, String>> globals = getGlobalsConfig();
	
		// Returns null when the group or key is missing, but an empty string when the key exists
		// with a null value.
		if (globals != null &&
			globals.containsKey(global) && 
			globals.get(global).containsKey(key)) {

			returnVal = globals.get(global).get(key);
			if (returnVal != null) {
				
				returnVal = returnVal.toString();
			}
			else {
				
				returnVal = "";
			}
		}
		return returnVal;
	}
	
	public static boolean getGlobalBool(String global, String key) {
		
		boolean returnVal = false;
		String stringVal = getGlobalString(global, key);
		if (!FQUtils.isStringEmpty(stringVal)) {
			
			// Only "true" in any case counts as true; any other text is false.
			returnVal = "TRUE".equalsIgnoreCase(stringVal);
		}
		
		return returnVal;
	}
	
	public static void setGlobalString(String global, String key, String value) {
		
		HashMap<String, HashMap<String, String>> globals = getGlobalsConfig();
		// A null group name creates no group, and then nothing is stored.
		if (globals != null && !globals.containsKey(global) && global != null) {

			globals.put(global, new HashMap<String, String>());
		}
		
		if (globals != null && globals.containsKey(global)) {
			
			if (globals.get(global).containsKey(key)) {

				globals.get(global).remove(key);
			}
			globals.get(global).put(key, value);
		}

		return;
	}
	
	public static String[] getFacebookPermissions() {
		
		return facebookPermissions;
	}
	
	public static void setFacebook(Facebook facebook) {
		
		APP_FACEBOOK = facebook;
		return;
	}
	
	public static Facebook getFacebook() {
		
		return APP_FACEBOOK;
	}
	
	public static void setUpgradeCursor(Cursor upgradeCursor) {

		UpgradeCursor = upgradeCursor;
		return;
	}

	public static Cursor getUpgradeCursor() {

		return UpgradeCursor;
	}

	public static void setAppIcon(Drawable appIcon) {

		APP_ICON = appIcon;
		return;
	}

	public static Drawable getAppIcon() {

		return APP_ICON;
	}
	/**
	 * Set global event media list to use between activities
	 * 
	 * @param	eventMediaList		The list of event media to send
	 *
	 */
	public static void setEventMediaList(ArrayList<EventMedia> eventMediaList) {

		EventMediaList = eventMediaList;
		return;
	}

	/**
	 * Retrieves the global event media list to use between activities
	 * 
	 * @return	The list of event media that was set
	 * 
	 */
	public static ArrayList<EventMedia> getEventMediaList() {

		return EventMediaList;
	}

	public static void setPhotoShareBitmap(Bitmap photoShareBitmap) {

		PhotoShareBitmap = photoShareBitmap;
		return;
	}

	public static Bitmap getPhotoShareBitmap() {

		return PhotoShareBitmap;
	}

	public static void setPhotoCameraBitmap(Bitmap photoCameraBitmap) {

		PhotoCameraBitmap = photoCameraBitmap;
		return;
	}

	public static Bitmap getPhotoCameraBitmap() {

		return PhotoCameraBitmap;
	}
	
	public static HashMap<String, Theme> getAppThemes() {

		return AppThemes;
	}
	
	public static Theme getAppTheme(String index) {

		Theme theme = null;
		if (!FQUtils.isStringEmpty(index) && Globals.getAppThemes().containsKey(index)) {
		
			theme = Globals.getAppThemes().get(index);
		}
		return theme;
	}
	
	public static void setAppTheme(String key, Theme theme) {

		// As with features, the key is written into the theme so its id matches its map key.
		theme.setId(key);
		Globals.getAppThemes().put(key, theme);
		return;
	}
}
