/*
 * Builds the landing screen and routes the user from it to each feature screen. onStart inflates
 * the layout, starts the banner view, works out the app id and fires an async festival-info query.
 * doAsyncCRUDCallback handles that result: it either opens an app-selection screen for child apps,
 * or loads buttons, banners and the theme and shows either a text header or a downloaded
 * background image. buildButtonIcons lays the globally cached buttons out in table rows, and
 * addButtonToLayout builds each button and its click target. The START_CHILD_APP and CHILD_APP_ID
 * preferences link onCreate, onActivityResult and onResume, and a back press only finishes once
 * its stats insert calls back.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.FeatureButton;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.api.Theme;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides Landing Screen functionality for the application
 */
public class LandingActivity extends MireTraActivity implements AsyncCRUDCallback {
	private Intent mChildIntent;
	/**
	 * Rebuilt in every onStart and stopped in onStop; GET_BANNER_INFO results update its banner
	 * count.
	 */
	private BannerImageView bannerView;
	private LinearLayout mFeaturesLayout;
	/**
	 * Menu item ids, added in onCreateOptionsMenu and matched in onMenuItemSelected.
	 */
	private static final int MORE = 0;
	private static final int SETTINGS = 1;
	/**
	 * Static, set from Globals in onCreate; every preference read and async query in this class
	 * uses it.
	 */
	private static Context appContext;
	/**
	 * Resolved in onStart and sent as "id" to the festival-info, button and banner queries.
	 */
	private int mAppId;

	
	/**
	 * Called upon class instantiation
	 * 
	 * @param Bundle savedInstanceState stored values used to restore a previously saved instance
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes sure Globals holds the application context before getAppContext is read on the
		// next line.
		Globals.checkAppContext(getApplicationContext());
		appContext = Globals.getAppContext();
		
		mChildIntent = null;
		// Clears any child-app selection left from an earlier run, so onResume does not finish
		// this screen on a stale flag.
		FQUtils.setSharedPreference(appContext, "START_CHILD_APP", false);
		
		// Records a launch stat tagged with the saved locale, or "default" when none is stored.
		FQUtils.writeToStats("launch", "mobile", FQUtils.getSharedPreference(appContext, "locale_setting", "default"));
	}
	
	/**
	 * Called upon restart of the activity
	 */
	public void onRestart() {
		super.onRestart();
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onRestart", "Enter");
	}
	
	/**
	 * Called upon activity starting
	 */
	public void onStart() {
		super.onStart();
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onStart", "Enter");
		
		// Update the current locale
		FQUtils.updateLocale(null);
		
		// Runs on every start, so the view hierarchy is rebuilt each time and all later
		// findViewById calls return the new views.
		setContentView(R.layout.landing_layout);
			
		// A fresh banner view is created and started on each start; onStop stops it, so onStop
		// depends on onStart having run first.
		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout)this.findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);
		bannerView.startBanners();
			
		mChildIntent = null;

		mFeaturesLayout = (LinearLayout) findViewById(R.id.features_layout);
		
		// A stored value of 0 means unset, so the id then comes from the APP_GLOBALS group.
		mAppId = FQUtils.getSharedPreference(appContext, Constants.APP_ID, 0);
		if (mAppId == 0) {
			mAppId = Globals.getGlobalInt("APP_GLOBALS", Constants.APP_ID);
		}
		
		ContentValues cvDB = new ContentValues();
		cvDB.put("id", mAppId);
		// The result arrives in doAsyncCRUDCallback as GET_FESTIVAL_INFO, which builds the rest of
		// the screen.
		new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_FESTIVAL_INFO, cvDB).run();	

	}

	/**
	 * Called upon resumption of activity from paused state
	 */
	public void onResume() {
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onResume", "Enter");
		String shakeFeature = Globals.getGlobalString("APP_FEATURES", "photo-taking-shake");
		super.onResume();
	
		// If a callback from the AppSelect returned with selection of child app, close parent
		if (FQUtils.getSharedPreference(appContext, "START_CHILD_APP", false)) {
			int festAppId = FQUtils.getSharedPreference(appContext, Constants.APP_ID, 0);
			int childAppId = FQUtils.getSharedPreference(appContext, "CHILD_APP_ID", 0);
			// Finishes only when the chosen child differs from this app; with APP_ID 7, child 9
			// finishes and child 7 stays. Both default to 0 when unset, which counts as the same.
			if (childAppId != festAppId) {
				finish();
			}
		}
		
	}

	/**
	 * Called upon activity stopping
	 */
	public void onStop() {
		super.onStop();
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onStop", "Enter");
		bannerView.stopBanners();
	}
	
	/**
	 * Called upon activity pausing
	 */
	public void onPause() {
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onPause", "Enter");
		String shakeFeature = Globals.getGlobalString("APP_FEATURES", "photo-taking-shake");
		super.onPause();

	}

	/**
	 * Called upon activity ending
	 */
	public void onDestroy() {
		super.onDestroy();
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onDestroy", "Enter");
		
		boolean activeFlag = FQUtils.getSharedPreference(appContext, "START_CHILD_APP", false);
	}
	
	/**
	 * Called upon back button pressed
	 */
	public void onBackPressed() {
		// Does not call super, so the activity stays open until the ADD_STATS insert calls back
		// and doAsyncCRUDCallback finishes it.
		String[] valArray = new String[3] ;
		valArray[0] = "end";
		valArray[1] = "mobile";
		valArray[2] = "app";
		// The three parts are joined with ":" into one stats key.
		String valueStr = FQUtils.join(valArray, ":");
		ContentValues cv = new ContentValues();
		cv.put("KEY", valueStr);
		new AsyncCRUD(appContext, this, CRUD_ACTION.CREATE, QUERY_ID.ADD_STATS, cv).run();
	}

	/**
	 * Create features options menu 
	 * 
	 * @param Menu menu menu object onwhich options are added
	 * 
	 * @return true if menu created
	 */
    public boolean onCreateOptionsMenu(Menu menu) {

        // Both items are in group 0, ordered 0 then 1.
        menu.add(0, MORE, 0, R.string.options_menu_more);
        menu.add(0, SETTINGS, 1, R.string.options_menu_settings);

        return true;
    }
	
	/**
	 * Called upon menu item selected
	 * 
	 * @param int featureId integer id of feature from which option selected
	 * @param MenuItem item item from menu selected
	 * 
	 * @return true if menu selected
	 */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	Intent i = new Intent();

    	switch (item.getItemId()) {
    	case MORE:
        	// The target class is the global PACKAGE_NAME plus a suffix, started inside this app's
        	// own package.
        	i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".More");
        	startActivity(i);
    		break;
    	case SETTINGS:
        	i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Settings");
        	startActivity(i);
    		break;
    	default:
    		break;
    	}
    	
        return true;
    }

    
	/**
	 * Builds buttons for each Feature
	 */
	public void buildButtonIcons() {
		int iconsTotal;
		int iconsPerRow;
		int iconCount = 0;
		TableLayout featuresLayout = (TableLayout)findViewById(R.id.features_layout);
		TableRow tr = null;
		int widthPx, heightPx;

		// Get list of buttons for this layout
		ArrayList<FeatureButton> buttonList = Globals.getAppButtonList();
		// When no buttons are cached, four defaults are added to the global list, so later calls
		// see them and skip this step.
		if (buttonList.isEmpty()) {
			// Add default buttons
			FeatureButton button = new FeatureButton();
			button.setButtonProperty("BUTTON_FEATURE", "calendar");
			Globals.addAppButtonToList(button);

			button = new FeatureButton();
			button.setButtonProperty("BUTTON_FEATURE", "souvenir-cam");
			Globals.addAppButtonToList(button);
			
			button = new FeatureButton();
			button.setButtonProperty("BUTTON_FEATURE", "map");
			Globals.addAppButtonToList(button);
			
			button = new FeatureButton();
			button.setButtonProperty("BUTTON_FEATURE", "admission");
			Globals.addAppButtonToList(button);	
		}

		// buttonSize only matters when more than three icons give at least five per row, which
		// takes ten or more icons. iconSize becomes the bottom gap under the first row. Densities
		// not listed keep 40 and 25.
		int iconGap, buttonSize, iconSize;
		buttonSize = 40;
		iconSize = 25;
		// Check display density to determine number and size of icons to display
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			buttonSize = 60;
			iconSize = 25;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			buttonSize = 50;
			iconSize = 20;
			break;
		case DisplayMetrics.DENSITY_LOW:
			buttonSize = 40;
			iconSize = 15;
			break;
		default:
			break;
		}
		
		// Calculate optimal layout for number of icons; buttons of unknown features are not shown
		iconsTotal = 0;
		// Only buttons whose feature resolves count, so the row arithmetic matches the loop below,
		// which skips the same buttons.
		for (FeatureButton button : buttonList) {
			if (Globals.getAppFeature(button.getButtonProperty("BUTTON_FEATURE")) != null) iconsTotal++;
		}
		// Three or fewer icons fit in one row of 70dp icons.
		if (iconsTotal <= 3) {
			iconsPerRow = iconsTotal;
			widthPx = FQUtils.convertDipToPx(70);
			heightPx = FQUtils.convertDipToPx(70);
		} else {
			// Integer division: 4 or 5 icons give 2 per row (70dp), 6 or 7 give 3 (60dp), 8 or 9
			// give 4 (50dp).
			iconsPerRow = iconsTotal / 2;
			if (iconsPerRow == 2) {
				widthPx = FQUtils.convertDipToPx(70);
				heightPx = FQUtils.convertDipToPx(70);
			} else if (iconsPerRow == 3) {
				widthPx = FQUtils.convertDipToPx(60);
				heightPx = FQUtils.convertDipToPx(60);
			} else if (iconsPerRow == 4) {
				widthPx = FQUtils.convertDipToPx(50);
				heightPx = FQUtils.convertDipToPx(50);
			} else {
				widthPx = FQUtils.convertDipToPx(buttonSize);
				heightPx = FQUtils.convertDipToPx(buttonSize);
			}
		}
		// One params object is shared by every row.
		TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;

		// Display icons
		for (FeatureButton button : buttonList) {
			Feature feature = Globals.getAppFeature(button.getButtonProperty("BUTTON_FEATURE"));

			if (feature != null) {
				// Pre-load Souvenir Cam frames
				if (feature.getId().equals("souvenir-cam")) {
					ContentValues cvDB = new ContentValues();
			  		cvDB.put("name", "frame%");
			  		cvDB.put("feature", "souvenir-cam");
			  		cvDB.put("cache", "true");
			  		new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_MEDIA_DATA, cvDB).run();
				}

				iconCount += 1;
				// The first counted feature opens the first row; buttons whose feature lookup
				// returns null are counted neither here nor in iconsTotal.
				if (iconCount == 1) {
					tr = new TableRow(this);
					tr.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);					
				}
		
				// Add buttons to TableRows
				if (iconCount <= iconsPerRow) {
					// Padding on bottom
					iconGap = FQUtils.convertDipToPx(iconSize);
					tr.addView(addButtonToLayout(button, widthPx, heightPx, iconGap));
				} else {
					// No padding on bttom
					iconGap = 0;
					tr.addView(addButtonToLayout(button, widthPx, heightPx, iconGap));
				}

				// Place Table Rows in Table Layout
				if (iconCount == iconsPerRow || iconCount == iconsTotal) {
					tr.setLayoutParams(lp);
					featuresLayout.addView(tr);

					// Opens the second row after the first; with three or fewer icons there is
					// only one row, so nothing opens here.
					if (iconsPerRow < iconsTotal) {
						tr = new TableRow(this);
						tr.setLayoutParams(lp);
						tr.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);				
					}
				}
				
			}
		}
	}

	
	/**
	 * Initialization hook, unused by this activity
	 */
	public void init() {
	}
	
	/**
	 * Handle clicks on options menu items
	 * 
	 * @param View v view of widget from which menu seletcion made
	 */
	public void onOptionsClick(View v) {
       	Intent i = new Intent();

		// The view id tells which option strip was tapped; any other id starts nothing.
		if (v.getId() == R.id.option_more_layout) {
        	i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".More");
        	startActivity(i);
		} else if (v.getId() == R.id.option_settings_layout) {
        	i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Settings");
        	startActivity(i);
		}
	}
	
	/**
	 * Handle activities called from this one
	 * 
	 * @param int requestCode integer code for the ptential activity results
	 * @param int resultCode integer code for activity results
	 * @param Intent data intent carrying the result data of the called activity
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FQUtils.logEvent(Log.DEBUG, "LandingActivity", "onActivityResult", "Enter");

	    // requestCode is not checked, so any OK result with data counts as a child-app choice.
	    if (resultCode == Activity.RESULT_OK) {
	    	if (data != null) {
				FQUtils.setSharedPreference(appContext, "START_CHILD_APP", true);
				// A missing extra stores 0 as the child id.
				FQUtils.setSharedPreference(appContext, "CHILD_APP_ID", data.getIntExtra("CHILD_APP_ID", 0));
 				// This activity finishes right away; onResume only checks the flag if the activity
 				// comes back.
 				finish();
	    	}
	    }
	}
	
	// Async event callbacks	
	/**
	 * Handle callback results from asynchronous database queries and inserts/updates/deletes
	 * 
	 * @param QUERY_ID queryId asynchronous query ID for calling query
	 * @param Cursor qryResult cursor to results pointing to first record
	 * @param ContentValues cv Content Value structure passed to query
	 */
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
		FQUtils.logEvent(Log.DEBUG, "LandingActivity", "doAsyncCRUDCallback", "Enter: " + queryId);
		
		switch (queryId) {
		case GET_FESTIVAL_INFO:
			// With no festival row nothing else is loaded, so the buttons, banners and theme stay
			// unset.
			if (qryResult.getCount() > 0) {
				qryResult.moveToFirst();
				// The column holds JSON; its "url" key is read below.
				String landingJson = qryResult.getString(qryResult.getColumnIndex("FEST_LAND_URL"));
				TextView festTitle;
				TextView festDescription;
				ImageView landingBG;
				LinearLayout headerLayout;
				
				landingBG = (ImageView) this.findViewById(R.id.landing_background);
				festTitle = (TextView) this.findViewById(R.id.fest_title);
				festDescription = (TextView) this.findViewById(R.id.fest_description);
				headerLayout = (LinearLayout) this.findViewById(R.id.header_layout);
				
				// Read festival name and description
				String festName = qryResult.getString(qryResult.getColumnIndex("FEST_NAME"));
				String festDesc = qryResult.getString(qryResult.getColumnIndex("FEST_DESC"));
				
				String childJsonArr = qryResult.getString(qryResult.getColumnIndex("CHILD_APPS"));
				JSONArray childJArray = null;
				// Malformed JSON is logged and leaves the array null, so it is handled as if there
				// were no child apps.
				if (!FQUtils.isStringEmpty(childJsonArr)) {
					try {
						childJArray = new JSONArray(childJsonArr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if (childJArray != null && childJArray.length() > 0) {
					Intent i = new Intent();
					i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppSelect");
					i.putExtra("CHILD_JSON_ARRAY", childJsonArr);
					// The choice comes back in onActivityResult, which ignores this request code.
					startActivityForResult(i, 0x2A);
					
				} else {
					ContentValues cvDB = new ContentValues();
					cvDB.put("id", mAppId);
					
					ArrayList<FeatureButton> buttonList = Globals.getAppButtonList();
					FQUtils.logEvent(Log.DEBUG, "LandingActivity", "onStart", "buttonList.size: " + buttonList.size());
					AsyncCRUD getButtons;
					// Cached buttons are drawn at once; otherwise the GET_FESTIVAL_BUTTONS
					// callback fills the cache and draws them.
					if (buttonList.size() > 0) {
						buildButtonIcons();
					} else {
						getButtons = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_FESTIVAL_BUTTONS, cvDB);
						getButtons.run();
					}
					
					// Banners are only fetched when the global list is empty.
					if (Globals.getBanners().size() == 0) {
						AsyncCRUD getBanners = new AsyncCRUD(appContext, this, CRUD_ACTION.QUERY, QUERY_ID.GET_BANNER_INFO, cvDB);
						getBanners.run();
					}
					
					// Screen appearance settings
					String appTheme = Globals.getGlobalString("APP_GLOBALS", "THEME");
					Theme theme;
					// With no THEME global the "black" theme is used.
					if(appTheme != null) {
						theme = Globals.getAppTheme(appTheme);
					} else {
						theme = Globals.getAppTheme("black");
					}
					
					ImageView moreIcon = (ImageView)findViewById(R.id.option_more_icon);
					TextView moreText = (TextView)findViewById(R.id.option_more_text);
					// The More and Settings strips take their icons and text color from the theme.
					moreIcon.setImageDrawable(getResources().getDrawable(theme.getMoreIcon()));
					moreText.setTextColor(theme.getIconFontColor());
					ImageView settingsIcon = (ImageView)findViewById(R.id.option_settings_icon);
					TextView settingsText = (TextView)findViewById(R.id.option_settings_text);
					settingsIcon.setImageDrawable(getResources().getDrawable(theme.getSettingsIcon()));
					settingsText.setTextColor(theme.getIconFontColor());
	
					if (!FQUtils.isStringEmpty(festName)) {
						// An empty festival name leaves any existing APP_TITLE unchanged.
						Globals.setGlobalString("APP_GLOBALS", "APP_TITLE", festName);
					}
						
					// Stays empty if the JSON fails to parse or has no "url" key, because
					// getString throws and the exception is caught.
					String landingUrl = "";
					if (!FQUtils.isStringEmpty(landingJson)) {
						try {
							JSONObject jsonObj = new JSONObject(landingJson);
							landingUrl = jsonObj.getString("url");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// With no landing image the header shows the name and description in theme
					// colors, hides whichever is empty and paints the root view in the theme
					// background.
					if (FQUtils.isStringEmpty(landingUrl)) {
						
						// Get root view for display
						View root = landingBG.getRootView();
						
						if (!FQUtils.isStringEmpty(festName)) {
							festTitle.setText(festName);
							festTitle.setTextColor(theme.getIconFontColor());
						} else {
							festTitle.setVisibility(View.GONE);						
						}
						
						if (!FQUtils.isStringEmpty(festDesc)) {
							festDescription.setText(festDesc);
							festDescription.setTextColor(theme.getIconFontColor());
						} else {
							festDescription.setVisibility(View.GONE);
						}
					
						root.setBackgroundColor(theme.getBackground());
						
					} else {
						// Remove header section from screen
						headerLayout.setVisibility(View.INVISIBLE);
						
						// Fetch landing page image on another thread
						final String imgUrl = landingUrl;
						// The image is fetched off the main thread; the views are then updated
						// through festTitle.post, which runs on the UI thread.
						new Thread( new Runnable() {
							public void run() {
								final Bitmap bitmap = ImageHelper.getThumbnailBitmap(imgUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
								festTitle.post(new Runnable() {
									public void run() {
										landingBG.setImageBitmap(bitmap);
										landingBG.setVisibility(View.VISIBLE);
										landingBG.invalidate();
									}
									
								});	
							} }).start();
						
					} 
					
				}		
			}
			break;
			
		case GET_FESTIVAL_BUTTONS:
			FQUtils.logEvent(Log.DEBUG, "LandingActivity", "doAsyncCRUDCallback", "GET_FESTIVAL_BUTTONS");
			// Retrieve all festival buttons and configuration
			
			if (qryResult.moveToFirst()) {
				// moveToFirst is false on an empty cursor, so the loop is skipped and
				// buildButtonIcons below falls back to the default buttons.
				do {
					String btnText = qryResult.getString(qryResult.getColumnIndex("TITLE"));
					String btnIcon = qryResult.getString(qryResult.getColumnIndex("ICON"));
					String btnConfig = qryResult.getString(qryResult.getColumnIndex("CONFIG"));
					String btnFunction = qryResult.getString(qryResult.getColumnIndex("FUNCTION"));
					
					// ICON may be JSON with a "url" key or a plain string; the raw value is kept
					// when parsing fails or the key is absent.
					if (!FQUtils.isStringEmpty(btnIcon)) {
						try {
							JSONObject jsonObj = new JSONObject(btnIcon);
							if (jsonObj.has("url")) {
								btnIcon = jsonObj.getString("url");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					FeatureButton button = new FeatureButton();
					button.setButtonProperty("BUTTON_TEXT", btnText);
					button.setButtonProperty("BUTTON_ICON", btnIcon);
					button.setButtonProperty("BUTTON_CONFIG", btnConfig);
					button.setButtonProperty("BUTTON_FEATURE", btnFunction);
					Globals.addAppButtonToList(button);
					}
				while (qryResult.moveToNext());
			}
			
			// Runs even when no rows came back, so defaults are drawn in that case.
			buildButtonIcons();

			break;
			
		case GET_BANNER_INFO:
			FQUtils.logEvent(Log.WARN, "LandingActivity", "GET_BANNER_INFO", "qryResult.getCount: " + qryResult.getCount());
			if (qryResult.getCount() > 0) {
				// Passes the global banner list, not the cursor, to the banner view.
				bannerView.setBannerCount(Globals.getBanners());
			}
			break;
			
		case GET_MEDIA_DATA:
			// Only a map_image query with at least one row sets APP_MAP_IMAGE to "true".
			if (cv.getAsString("name").equals("map_image")) {
				if (qryResult.moveToFirst()) {
	  				Globals.setGlobalString("APP_GLOBALS", "APP_MAP_IMAGE", "true");
				}
			}
			break;
		
		case ADD_STATS:
			// The stats insert started in onBackPressed ends here, and only then does the activity
			// close.
			finish();
			break;
			
		default:
			break;
			
		}
		
		FQUtils.logEvent(Log.DEBUG, "LandingActivity", "doAsyncCRUDCallback", "Exit: " + queryId);
	}
	
	/**
	 * Creates buttons with icons and text
	 * 
	 * @param FeatureButton button feature of button to create
	 * @param int widthPx width of button in pixels
	 * @param int heightPx height of button in pixels
	 * @param marginBottom integer pixel width of gap on bottom of button
	 * 
	 * @return LinearLayout layout containing button icon and text
	 */
	private LinearLayout addButtonToLayout(FeatureButton button, int widthPx, int heightPx, int marginBottom) {
			LinearLayout ll = new LinearLayout(this);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// Resolved per button with the same "black" fallback as the festival-info handler.
			String appTheme = Globals.getGlobalString("APP_GLOBALS", "THEME");
			Theme theme;
			if(appTheme != null) {
				theme = Globals.getAppTheme(appTheme);
			} else {
				theme = Globals.getAppTheme("black");
			}
			
			Feature feature = Globals.getAppFeature(button.getButtonProperty("BUTTON_FEATURE"));
			
	        ll.setGravity(Gravity.CENTER_HORIZONTAL);
	        ll.setOrientation(LinearLayout.VERTICAL);
	        ImageView ivIcon = new ImageView(this);
	        ivIcon.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        ivIcon.setScaleType(ScaleType.FIT_XY);
	        // The bitmap is cached on the button, so the icon is loaded once. A remote icon that
	        // cannot be loaded falls back to the feature's built-in resource. The load runs on the
	        // calling thread.
	        if (button.getIconBitmap() == null) {
	        	String iconUrl = button.getButtonProperty("BUTTON_ICON");
	        	if(!FQUtils.isStringEmpty(iconUrl)) {
	        		Bitmap iconBitmap = ImageHelper.getThumbnailBitmap(iconUrl, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"), true, false);
	        		if (iconBitmap != null) {
	        			button.setIconBitmap(iconBitmap);
	        		} else {
	        			button.setIconBitmap(BitmapFactory.decodeResource(getResources(), feature.getIconResId()));
	        		}
	        	} else {
	        		// If no icon specified, use feature's
	        		button.setIconBitmap(BitmapFactory.decodeResource(getResources(), feature.getIconResId()));
	        	}
	        }
	        ivIcon.setImageBitmap(button.getIconBitmap());
	        // With a height and a width of 0, the width follows the bitmap's aspect ratio and the
	        // content aligns left; a 200x100 bitmap at height 140 gets width 280.
	        if (heightPx > 0) {
				ivIcon.getLayoutParams().height = heightPx;
				if (widthPx == 0) {
					widthPx = (button.getIconBitmap().getWidth() * heightPx / button.getIconBitmap().getHeight());
					ivIcon.getLayoutParams().width = widthPx;
					ll.setGravity(Gravity.LEFT);
				}
	        }
	        if (widthPx > 0) {
	        	ivIcon.getLayoutParams().width = widthPx;
	        }

	        TextView tvIconName = new TextView(this);
	        // The feature's name resource is the label unless the button has non-empty
	        // BUTTON_TEXT.
	        String iconName = getString(feature.getNameResId());
	        if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT"))) {
	        	iconName = button.getButtonProperty("BUTTON_TEXT");
	        }
	        tvIconName.setText(iconName);
	        if (theme != null) {
	        	tvIconName.setTextColor(theme.getIconFontColor());
	        } else {
	        	tvIconName.setTextColor(Color.WHITE);
	        }
	        tvIconName.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        tvIconName.setPadding(5,5,5,5);

	        // The container is 1.5 times the icon width, rounded; a 140px icon gives a 210px cell.
	        lp.width = (int) Math.round(widthPx * 1.5);
	        lp.setMargins(0,0, 0, marginBottom);
	        ll.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	Intent i = new Intent();

			    	// Special handler for map feature
			    	if(feature.getId().equals("map")) {
			    		// With directions enabled the map feature's own entry class is used.
			    		// Otherwise a site map alone opens MapImage with the map URL and tag,
			    		// map-google alone opens MapView, and having both or neither also falls
			    		// back to the entry class.
			    		boolean hasDirections = false;
			    		boolean hasMapImage = true;
			    		boolean hasMapGoogle = true;
			    		if (Globals.getGlobalBool("APP_GLOBALS", "APP_DIRECTIONS")) {
			    			hasDirections = true;
			    		}

						if (FQUtils.isStringEmpty(Globals.getGlobalString("APP_GLOBALS", "FEST_SITE_MAP"))) {
							hasMapImage = false;
						}
						
						if (FQUtils.isStringEmpty(Globals.getGlobalString("APP_FEATURES", "map-google"))) {
							hasMapGoogle = false;
						}

						if (hasDirections == true) {
							i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + feature.getEntryClass());
						} else {
							if (hasMapImage == true && hasMapGoogle == false) {
								i.putExtra("MAP_URL", Globals.getGlobalString("APP_GLOBALS", "FEST_SITE_MAP"));
								i.putExtra("MAP_TAG", "map_image");
								i.putExtra("MAP_CACHE", false);
								i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".MapImage");
							} else if (hasMapImage == false && hasMapGoogle == true) {
								i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".MapView");
							} else {
								i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + feature.getEntryClass());
							}
						}
			    	} else if(feature.getId().equals("link")) {
			    		// Link buttons need a JSON config; with empty config the intent keeps no
			    		// target.
			    		String config = button.getButtonProperty("BUTTON_CONFIG");
			    		if (!FQUtils.isStringEmpty(config)) {
							// If external, launch browser
							int internalLink = 1;
							JSONObject jObj;
							try {
								jObj = new JSONObject(config);
								// The locale preference defaults to "en" and is lowercased before
								// the locale-specific "url" lookup.
								String locale = FQUtils.getSharedPreference(Globals.getAppContext(), "LOCALE", "en").toLowerCase();
								// Get URL based on current locale
								String url = FQUtils.getJSONStringByLocale(jObj, locale, "url");
								if (!FQUtils.isStringEmpty(url)) {
									if (jObj.has("internal")) {
										internalLink = jObj.getInt("internal");
									}
									// "internal" defaults to 1. A value of 0 opens the URL in an
									// external viewer through ACTION_VIEW; any other value opens
									// the entry class with TYPE LINK and the URL.
									if (internalLink == 0) {
										Uri uri = Uri.parse(url);
										i = new Intent(Intent.ACTION_VIEW, uri);
									} else {
										i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + feature.getEntryClass());
										i.putExtra("TYPE", "LINK");
										i.putExtra("URL", url);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
			    		}
			    	} else {
				    	i.setClassName(LandingActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + feature.getEntryClass());
			    	}
	
		        	// These extras go onto whichever intent was built, including the ACTION_VIEW
		        	// one; the cached icon bitmap is passed as a Parcelable extra.
		        	if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT"))) {
		        		i.putExtra("BUTTON_TEXT", button.getButtonProperty("BUTTON_TEXT"));
		        	}
		        	
		        	if (button.getIconBitmap() != null) {
		        		i.putExtra("BUTTON_ICON_BITMAP", button.getIconBitmap());
		        	} 
		        	
		        	if (!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_CONFIG"))) {
		        		i.putExtra("BUTTON_CONFIG", button.getButtonProperty("BUTTON_CONFIG"));
		        	}
		        	
			    	// A link button without a usable URL leaves the intent with no target
			    	if (i.getComponent() != null || i.getAction() != null) startActivity(i);
			    }
			});
	        ll.setLayoutParams(lp);
	        ll.addView(ivIcon);
	        ll.addView(tvIconName);
	        
	        return ll;
	}
	
	/**
	 * Configuration method called within Activity to set features
	 * 
	 * @param int idx index of configuration setting
	 */
	public boolean configure(int idx) {

		// No index is handled; every call returns false.
		return false;
	}
}
