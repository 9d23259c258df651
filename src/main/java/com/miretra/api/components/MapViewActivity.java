/*
 * Shows an event's places, routes and friend check-ins on a Google map, with segmented tabs that
 * switch between the map and three lists. Loading runs as a chain of callbacks. init starts a
 * database sync, and doAsyncUpdateCallback then queries places. The places branch of
 * doAsyncCRUDCallback builds markers and issues the routes query. The routes branch parses KML
 * paths into MapRouteOverlay objects and, when check-in sharing is on, starts a thread that polls
 * for check-ins every 30 seconds. The overlay lists, the mapController taken in the places branch,
 * and the route position are shared with onItemClick, which selects and frames what a list tap
 * names.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.api.Feature;
import com.miretra.api.FriendArrayAdapter;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.Place;
import com.miretra.api.PlaceArrayAdapter;
import com.miretra.api.R;
import com.miretra.api.RouteArrayAdapter;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;
import com.miretra.geo.Road;
import com.miretra.geo.RoadProvider;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Data arrives through the AsyncCRUD and AsyncUpdate callbacks, tab switches through the
 * RadioGroup listener, and taps on any of the three lists through the item-click listener.
 */
public class MapViewActivity extends MapActivity
								implements AsyncCRUDCallback,
											AsyncUpdateCallback,
											RadioGroup.OnCheckedChangeListener,
											AdapterView.OnItemClickListener {
	/**
	 * These hold the radio-button ids of the four tabs. They are static but are assigned in
	 * onCreate, so they read 0 until the first instance has passed that point.
	 */
	public static int VIEW_CONTEXT_MAP;
	public static int VIEW_CONTEXT_PLACES;
	public static int VIEW_CONTEXT_FRIENDS;
	public static int VIEW_CONTEXT_ROUTES;
	
	private SegmentedRadioGroup mViewTabs;
	/**
	 * Id of the checked tab. onStart re-checks it and onResume picks the visible pane from it.
	 */
	private int mViewContext;
	
	/**
	 * True only when check-in sharing is off. Only then is the my-location overlay added, enabled
	 * in onResume and disabled in onPause.
	 */
	private boolean mShowMyLocation;
	private Bundle mParams;
	private BannerImageView bannerView;
	
	private ViewGroup mMapLayout, mMapDirectionLayout, viewCtlLayout;
	private ListView mMapList, mFriendList, mRouteList;
	private Button mDirectionBtn;
	
	private MapView mapView;
	private MyLocationOverlay mMyLocationOverlay;
	private List<Overlay> mapOverlayList;
	private ArrayList<Place> places;
	private ArrayList<Place> friends;
	/**
	 * Route entries backing the route list. Index 0 is always the synthetic show-all entry, so
	 * route list position p above 0 matches routesOverlayList index p-1.
	 */
	private ArrayList<Place> routes;
	
	private MapController mapController;
	private Bitmap mapBitmap;	
	private LocationManager locationManager;

	/**
	 * mPlaceId comes from the PLACE_ID extra. A value above 0 limits the map to that one place and
	 * hides the tabs.
	 */
	private int mPlaceId, mNoAlertOnBackKey;
	/**
	 * Set to "google" only when a MapView is built. Otherwise it reaches the stats calls as null.
	 */
	private String mapSubContext;
	private List<Overlay> placesOverlayList;
	private List<Overlay> routesOverlayList;
	private List<Overlay> checkinOverlayList;

	private Bitmap fbPin;
	/**
	 * Cache of composited pin bitmaps keyed by identity id. The per-identity download threads
	 * started in the check-ins branch fill it.
	 */
	private HashMap<String, Bitmap> fbProfilePictures;

	private Context appContext;
	
	/**
	 * checkinState and checkinShare both default to 0 from preferences. Both must be 1 for the
	 * friends tab and the poll thread.
	 */
	private int checkinState;
	private int checkinShare;
	private String checkinFBID;
	private Thread checkinThread;
	/**
	 * Loop flag of the poll thread. It starts true, is set false just before the thread starts,
	 * and onStop sets it true, which ends the loop once the current sleep finishes.
	 */
	private boolean stopCheckinThread;
	private MapOverlay checkinOverlay;
	/**
	 * Maps a check-in id to the item currently in checkinOverlay. When an item is removed its key
	 * stays and its value becomes null.
	 */
	private HashMap<String, OverlayItem> checkinOverlayMap;
	/**
	 * Place id to map point, written for each place marker added in the places branch.
	 */
	private HashMap<Integer, GeoPoint> overlayMap = new HashMap<Integer, GeoPoint>();
	
	private final int MAP_ZOOM_LEVEL_DEFAULT = 10;
	private MapOverlay placeOverlay;
	private MapRouteOverlay mapRouteOverlay;
	private Road mRoad;
	/**
	 * Index into routesOverlayList of the route last chosen. 0 stands for both the first route and
	 * show all.
	 */
	private int mCurrentRoutePosition;

	/**
	 * Reads the extras, builds the MapView when a key exists, labels the tabs, and chooses between
	 * check-in polling and showing the user's location from the stored preferences.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Globals.checkAppContext(getApplicationContext());
		appContext = Globals.getAppContext();
		Resources res = getResources();

		Bundle b = getIntent().getExtras();
		// Missing extras become an empty bundle so the containsKey checks below need no null test.
		if (b == null)
			b = new Bundle();
		mPlaceId = 0;
		if (b.containsKey("PLACE_ID"))
			mPlaceId = b.getInt("PLACE_ID");
		mNoAlertOnBackKey = 0;
		if (b.containsKey("NO_ALERT_ON_BACK_KEY"))
			mNoAlertOnBackKey = b.getInt("NO_ALERT_ON_BACK_KEY");

		String mapApiKey = Globals.getGlobalString("APP_GLOBALS", "MAP_API_KEY");

        setContentView(R.layout.map_layout);
		// The banner view is always created, but it is added to the layout only when a map is
		// built.
		bannerView = new BannerImageView(this);
		
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);

		// Keeps the poll loop from running until the routes branch clears this flag and starts the
		// thread.
		stopCheckinThread = true;
		mMapDirectionLayout = (ViewGroup) findViewById(R.id.map_direction_layout);
		mDirectionBtn = (Button) findViewById(R.id.map_directions);
		mMapList = (ListView) findViewById(R.id.map_list);
		mFriendList = (ListView) findViewById(R.id.friend_list);
		mRouteList = (ListView) findViewById(R.id.route_list);

		mMapLayout = (ViewGroup) findViewById(R.id.map_layout);
		viewCtlLayout = (ViewGroup) findViewById(R.id.view_tabselect_layout);
		// Without a map API key, no MapView or overlays are created; the screen then closes below.
		if (!FQUtils.isStringEmpty(mapApiKey)) {
			mapView = new MapView(this, mapApiKey);
			mapView.setClickable(true);
			mapView.setBuiltInZoomControls(false);

			// Clears whatever the layout held so the MapView alone fills it.
			mMapLayout.removeAllViews();
			mMapLayout.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// getOverlays returns the map's live list, so later adds and removes on mapOverlayList
			// change what the map draws.
			mapOverlayList = mapView.getOverlays();

			placesOverlayList = new ArrayList<Overlay>();
			routesOverlayList = new ArrayList<Overlay>();
			checkinOverlayList = new ArrayList<Overlay>();
			checkinOverlayMap = new HashMap<String, OverlayItem>();

	        mMyLocationOverlay = new MyLocationOverlay(this, mapView);
	        Drawable drawable = res.getDrawable(R.drawable.blue_pin);
	    	// Both balloon overlays use the blue pin as default marker but keep separate items:
	    	// places go in placeOverlay, check-ins in checkinOverlay.
	    	placeOverlay = new MapOverlay(drawable, this, mapView);
	    	checkinOverlay = new MapOverlay(drawable, this, mapView);

			mapSubContext = "google";

			bannerLayout.addView(bannerView);
		}
		// The view event is recorded even when the map is unavailable and the screen is about to
		// close.
		FQUtils.writeToStats("view", "mobile", "mapview", mapSubContext);
		// There is no map to show: the screen says so, as the map landing does, and closes.
		if (mapView == null) {
			Toast.makeText(this, R.string.map_not_available_google, 1000).show();
			finish();
			return;
		}
		
		VIEW_CONTEXT_MAP = R.id.view_ctl1_button;
		VIEW_CONTEXT_PLACES = R.id.view_ctl2_button;
		VIEW_CONTEXT_ROUTES = R.id.view_ctl3_button;
		VIEW_CONTEXT_FRIENDS = R.id.view_ctl4_button;
		mViewContext = VIEW_CONTEXT_MAP;
		RadioButton viewCtl = (RadioButton) findViewById(VIEW_CONTEXT_MAP);
		viewCtl.setText(getString(R.string.map_tab));
		viewCtl = (RadioButton) findViewById(VIEW_CONTEXT_PLACES);
		viewCtl.setText(getString(R.string.list_tab));
		viewCtl = (RadioButton) findViewById(VIEW_CONTEXT_ROUTES);
		viewCtl.setText(getString(R.string.route_tab));

		// The fourth tab is the friends tab. It is labelled and shown only in the check-in branch
		// below.
		viewCtl = (RadioButton) findViewById(VIEW_CONTEXT_FRIENDS);
		mViewTabs = (SegmentedRadioGroup) findViewById(R.id.view_tabselect);

		fbProfilePictures = new HashMap<String, Bitmap>();
		checkinShare = FQUtils.getSharedPreference(appContext, "CHECKIN_SHARE", 0);
		checkinState = FQUtils.getSharedPreference(appContext, "CHECKIN_STATE", 0);
		checkinFBID = FQUtils.getSharedPreference(appContext, "CHECKIN_FBID", null);
		// With sharing on, the my-location overlay is left off the map. The poll thread is only
		// built here and is started later, in the routes branch of doAsyncCRUDCallback.
		if (checkinState == 1 && checkinShare == 1) {
	    	viewCtl.setVisibility(View.VISIBLE);
	    	viewCtl.setText(getString(R.string.friend_tab));
			mShowMyLocation = false;
			// Each pass queries check-ins, whose cursor arrives in the GET_EVENT_CHECKINS branch.
			// It then restarts the post and refresh services if either is not running.
			checkinThread = new Thread(new Runnable() {
				public void run() {
					while (stopCheckinThread == false) {
						FQUtils.logEvent(Log.DEBUG, "MapViewActivity", "checkin thread", "Enter");
						ContentValues cvDB = new ContentValues();
						// The identity filter is sent only when a stored id exists. Otherwise the
						// query gets empty values.
						if (!FQUtils.isStringEmpty(checkinFBID)) {
							cvDB.put("identitySource", "facebook");
							cvDB.put("identityId", checkinFBID);
						}
			    		new AsyncCRUD(appContext, MapViewActivity.this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_EVENT_CHECKINS, cvDB).run();
						String className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinPostService";
						if (!FQUtils.isServiceRunning(className)) {
							FQUtils.logEvent(Log.WARN, "MapViewActivity", "checkinThread", "CheckinPostService not running");
							Intent i = new Intent();
							i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinPostService");
							startService(i);
						}
						className = Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinRefreshService";
						if (!FQUtils.isServiceRunning(className)) {
							FQUtils.logEvent(Log.WARN, "MapViewActivity", "checkinThread", "CheckinRefreshService not running");
							Intent i = new Intent();
							i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".CheckinRefreshService");
							startService(i);
						}
						try {
							// 30000 ms gives one poll every 30 seconds. A stop request is noticed
							// only after the sleep ends.
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {
	    	// Tagging the hidden tab "remove" makes changeButtonsImages skip it when it assigns
	    	// the right-end background.
	    	viewCtl.setVisibility(View.GONE);
	    	viewCtl.setTag("remove");
	    	checkinThread = null;
			mShowMyLocation = true;
			mapOverlayList.add(mMyLocationOverlay);
		}

		// Backgrounds are set now and set again once the routes query shows whether the routes tab
		// stays.
		changeButtonsImages(mViewTabs);
	}
	
	@SuppressWarnings("deprecation")
	private void changeButtonsImages(SegmentedRadioGroup view) {
		int count = view.getChildCount();
		boolean haveRightButton = false;
		if (count > 1) {
			view.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);

			for (int i=count-1; i>0; i--) {
				RadioButton button = (RadioButton) view.getChildAt(i);
				String buttonTag = (String) button.getTag();

				if ("remove".equals(buttonTag) == false && haveRightButton == false) {
					button.setBackgroundResource(R.drawable.segment_radio_right);
					haveRightButton = true;
				} else if ("remove".equals(buttonTag) == false) {
					button.setBackgroundResource(R.drawable.segment_radio_middle);
				}
			}
		} else if (count == 1) {
			view.getChildAt(0).setBackgroundResource(R.drawable.segment_button);
		}
	}

	/**
	 * Sets the title and icon, then starts a database sync of places, place tags and routes with a
	 * progress bar. The sync's callback begins the query chain.
	 */
	public void init(Bundle params) {
		// A screen closed for want of a map key syncs nothing.
		if (mapView == null)
			return;
		mParams = params;
		if (mParams == null)
			mParams = new Bundle();

		Feature mapFeature = Globals.getAppFeature("map");

		TextView tvTitle = (TextView) findViewById(R.id.title);
		// A BUTTON_TEXT parameter overrides the map feature's name, and BUTTON_ICON_BITMAP below
		// overrides its icon.
		if (mParams.containsKey("BUTTON_TEXT"))
			tvTitle.setText(mParams.getString("BUTTON_TEXT"));
		else
			tvTitle.setText(mapFeature.getNameResId());

		ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
		if (mParams.containsKey("BUTTON_ICON_BITMAP"))
			ivIcon.setImageBitmap((Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
		else
			ivIcon.setImageResource(mapFeature.getIconResId());
		
		ContentValues cvUpdate = new ContentValues();
		// Comma-separated names of the data sets to sync.
		cvUpdate.put("API_LIST", "PLACES,PLACETAGS,ROUTES");
		cvUpdate.put("PROGRESS_BAR", 1);
		new AsyncUpdate(this, this, AsyncUpdate.ASYNC_ACTION.DB_SYNC, cvUpdate).run();
	}
	
	@Override
    public void onStart() {
        super.onStart();
        mViewTabs.check(mViewContext);
        mViewTabs.setOnCheckedChangeListener(this);

		bannerView.startBanners();
     }

    @Override
    public void onStop() {
        super.onStop();

		bannerView.stopBanners();
		if (checkinThread != null && checkinThread.isAlive()) {
			stopCheckinThread = true;
		}
     }

    @Override
    public void onResume() {
        super.onResume();
		if (mViewContext == VIEW_CONTEXT_MAP) {
			mMapLayout.setVisibility(View.VISIBLE);
			mMapDirectionLayout.setVisibility(View.VISIBLE);
			mMapList.setVisibility(View.GONE);
			mFriendList.setVisibility(View.GONE);
			mRouteList.setVisibility(View.GONE);
		} else if (mViewContext == VIEW_CONTEXT_PLACES) {
			mMapLayout.setVisibility(View.GONE);
			mMapDirectionLayout.setVisibility(View.GONE);
			mMapList.setVisibility(View.VISIBLE);
			mFriendList.setVisibility(View.GONE);
			mRouteList.setVisibility(View.GONE);
		} else if (mViewContext == VIEW_CONTEXT_FRIENDS) {
			mMapLayout.setVisibility(View.GONE);
			mMapDirectionLayout.setVisibility(View.GONE);
			mMapList.setVisibility(View.GONE);
			mFriendList.setVisibility(View.VISIBLE);
			mRouteList.setVisibility(View.GONE);
		} else if (mViewContext == VIEW_CONTEXT_ROUTES) {
			mMapLayout.setVisibility(View.GONE);
			mMapDirectionLayout.setVisibility(View.GONE);
			mMapList.setVisibility(View.GONE);
			mFriendList.setVisibility(View.GONE);
			mRouteList.setVisibility(View.VISIBLE);
		}
        if (mMyLocationOverlay.isMyLocationEnabled() == false && mShowMyLocation == true)
        	mMyLocationOverlay.enableMyLocation();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        FQUtils.logEvent(Log.DEBUG, "MapViewActivity", "onResume", "checkinState: " + checkinState);
        if (mMyLocationOverlay.isMyLocationEnabled() == true && mShowMyLocation == true)
        	mMyLocationOverlay.disableMyLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapBitmap != null) 
            mapBitmap.recycle();
        System.gc();
        FQUtils.writeToStats("end", "mobile", "mapview", mapSubContext);
    }

	/**
	 * Required by MapActivity. The screen reports no route being displayed.
	 */
	protected boolean isRouteDisplayed() {
	    return false;
	}


	@SuppressWarnings("deprecation")
	@Override
	public void doAsyncCRUDCallback(final AsyncCRUD.QUERY_ID queryId, final Cursor qryResult, final ContentValues cv) {
		FQUtils.logEvent(Log.INFO, "MapViewActivity", "doAsyncCRUDCallback", "queryId: " + queryId);
		switch (queryId) {
		case GET_EVENT_PLACES:
			// An empty cursor adds no markers, but the routes query below is still issued.
			if (qryResult.moveToFirst()) {
				GeoPoint firstLocation = null;
				HashMap<Integer, Bitmap> tagIcons = new HashMap<Integer, Bitmap>();
				// The directions button targets the shown place: the PLACE_ID's row, else the
				// first row. Its coordinates are taken as strings straight from the cursor.
				while (mPlaceId > 0 && qryResult.getInt(qryResult.getColumnIndex("PLACE_ID")) != mPlaceId && !qryResult.isLast()) {
					qryResult.moveToNext();
				}
				final String firstLat = qryResult.getString(qryResult.getColumnIndex("LATITUDE"));
				final String firstLong = qryResult.getString(qryResult.getColumnIndex("LONGITUDE"));
				mDirectionBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getString(R.string.maps_google_com) + firstLat + "," + firstLong));
					    startActivity(intent);
					    FQUtils.logEvent(Log.WARN, "BalloonOverlayView", "directions.onClick", "v.getTag: " + (String) v.getTag());						
					}
				});

				// Rewinds after the directions search so every row, not just those after the
				// match, becomes a Place.
				qryResult.moveToFirst();
				places = new ArrayList<Place>();
				do {
					Place place = new Place();
					place.setId(qryResult.getInt(qryResult.getColumnIndex("PLACE_ID")));
					place.setTitle(qryResult.getString(qryResult.getColumnIndex("TITLE")));
					place.setDescription(qryResult.getString(qryResult.getColumnIndex("DESCRIPTION")));
					place.setAddress(qryResult.getString(qryResult.getColumnIndex("ADDRESS")));
					place.setPhoneNumber(qryResult.getString(qryResult.getColumnIndex("PHONE_NUMBER")));
					place.setUrl(qryResult.getString(qryResult.getColumnIndex("PLACE_URL")));
					place.setTagId(qryResult.getInt(qryResult.getColumnIndex("TAG_ID")));
					place.setLatitude(qryResult.getFloat(qryResult.getColumnIndex("LATITUDE")));
					place.setLongitude(qryResult.getFloat(qryResult.getColumnIndex("LONGITUDE")));
					places.add(place);
				} while (qryResult.moveToNext());
				
				// The bounds start at the opposite integer extremes, so the first place sets all
				// four.
				int minLatitude = Integer.MAX_VALUE;
				int maxLatitude = Integer.MIN_VALUE;
				int minLongitude = Integer.MAX_VALUE;
				int maxLongitude = Integer.MIN_VALUE;
				for (Place place : places) {
					int pKeyId = place.getId();
					int tagId = place.getTagId();
					String locName = place.getTitle();
					String locAddr = place.getAddress();
					String locPhone = place.getPhoneNumber();
					String locUrl = place.getUrl();
					String locDesc = place.getDescription();

					// A null or empty phone or address becomes "" so the balloon snippet built
					// below holds no null text.
					if (FQUtils.isStringEmpty(locPhone))
						locPhone = "";
					if (FQUtils.isStringEmpty(locAddr))
						locAddr = "";
					// A place with a phone, URL or description gets its id appended after a bar,
					// e.g. "Museum" with id 42 becomes "Museum|42". onItemClick cuts the title at
					// the bar to match list names.
					if (!FQUtils.isStringEmpty(locPhone) || !FQUtils.isStringEmpty(locUrl) || !FQUtils.isStringEmpty(locDesc))
						locName = locName + "|" + pKeyId;
					// Degrees are scaled to the integer microdegrees GeoPoint takes, e.g. 52.5
					// becomes 52500000.
					int latitude = (int) (place.getLatitude() * 1E6);
					int longitude = (int) (place.getLongitude() * 1E6);
					maxLatitude = Math.max(latitude, maxLatitude);
					minLatitude = Math.min(latitude, minLatitude);
					maxLongitude = Math.max(longitude, maxLongitude);
					minLongitude = Math.min(longitude, minLongitude);

					GeoPoint point = new GeoPoint(latitude, longitude);
					OverlayItem overlayitem = new OverlayItem(point, locName, locAddr + "\n" + locPhone);
					
					Drawable itemMarker = null;
					// Tag icons are cached per tag id for this callback only. Only non-null
					// bitmaps are cached, so a failed fetch is tried again for the next place with
					// the same tag.
					if (tagId > 0) {
						if (tagIcons.containsKey(tagId)) {
							Bitmap iconBitmap = tagIcons.get(tagId);
							if (iconBitmap != null)
								itemMarker = new BitmapDrawable(iconBitmap);
						}
						if (itemMarker == null) {
							// Reads the localized icon JSON for the place's tags whose status is
							// 2. Only the first row is used.
							String qry = " select " + 
									FQUtils.makeLocaleQuerySelect("icon", "TAG_ICON") +
									" from places_tagids a," +
									"PLACETAGS b," +
									FQUtils.makeLocaleQueryFrom("PLACETAGS_LOCALES") + 
									" where a.id=" + pKeyId +
									" and a.tagIdId=b.id" +
									" and b.status=2 and " +
									FQUtils.makeLocaleQueryWhere("b.id");
							Cursor c = Globals.getDBAdapter().getByRawQuery(qry, null);
							if (c.getCount() > 0) {
								c.moveToFirst();
								String tagIcon = c.getString(c.getColumnIndex("TAG_ICON"));
								if (!FQUtils.isStringEmpty(tagIcon)) {
									try {
										JSONObject jObj;
										jObj = new JSONObject(tagIcon);
										String tagIconUrl = jObj.getString("url");
										// The icon URL from the JSON gets the "-24x24.png" suffix
										// before the thumbnail is fetched.
										tagIconUrl = tagIconUrl + "-24x24.png";
										Bitmap iconBitmap = ImageHelper.createThumbnailBitmap(tagIconUrl, pKeyId, true, false);
										if (iconBitmap != null) {
											itemMarker = new BitmapDrawable(iconBitmap);
											tagIcons.put(tagId, iconBitmap);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							c.close();
						}
					}
					if (itemMarker != null) {
						int w = itemMarker.getIntrinsicWidth();
						int h = itemMarker.getIntrinsicHeight();
						// Centers the marker horizontally with its bottom on the point. For
						// example, w=24 and h=24 give bounds (-12, -24, 12, 0).
						itemMarker.setBounds(-(w/2), -h, (w/2), 0);
						overlayitem.setMarker(itemMarker);
					}
					// With no place id every place is added. Otherwise only the matching place is
					// added, and the loop stops there, so the bounds cover places up to the match.
					if (mPlaceId <= 0) {
						placeOverlay.addOverlay(overlayitem);
						placesOverlayList.add(placeOverlay);
						overlayMap.put(pKeyId, point);
					} else if (pKeyId == mPlaceId) {
						firstLocation = point;
						placeOverlay.addOverlay(overlayitem);
						placesOverlayList.add(placeOverlay);
						overlayMap.put(pKeyId, point);
						break;
					}
				}

				mapOverlayList.addAll(placesOverlayList);
				// onItemClick uses this controller, so list taps depend on this branch having run
				// with at least one place.
				mapController = mapView.getController();
				// A matched single place has its balloon opened and gets the zoom level from the
				// globals. Otherwise the map centers on the bounds and fits them. For example,
				// latitudes 10000000 and 12000000 give center 11000000 and span 2000000.
				if (firstLocation != null) {
					placeOverlay.onRawIndexTap(0);
					mapController.animateTo(firstLocation);
					int mapZoomLevel = Globals.getGlobalInt("API_GLOBALS", "MAP_ZOOM_LEVEL");
					mapController.setZoom(mapZoomLevel);
				} else {
					mapController.animateTo(new GeoPoint((maxLatitude + minLatitude)/2, (maxLongitude + minLongitude)/2));
					mapController.zoomToSpan(Math.abs(maxLatitude - minLatitude), Math.abs(maxLongitude - minLongitude));
				}

				if (mPlaceId > 0) {
					viewCtlLayout.setVisibility(View.GONE);
					mMapList.setVisibility(View.GONE);
					mFriendList.setVisibility(View.GONE);
				} else {
					// A one-place list hides the tabs like the single-place case. With several
					// places the directions button is hidden instead, because it targets only one
					// row.
					if (places.size() == 1) {
						viewCtlLayout.setVisibility(View.GONE);
						mMapList.setVisibility(View.GONE);
						mFriendList.setVisibility(View.GONE);
					} else {
						mDirectionBtn.setVisibility(View.GONE);
					}

					PlaceArrayAdapter adapter = new PlaceArrayAdapter(this, places);
					mMapList.setAdapter(adapter);
					mMapList.setOnItemClickListener(this);
				}
			}
			// Issued whether or not places were found, so the routes load always follows.
			new AsyncCRUD(appContext, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_EVENT_ROUTES, null).run();
			break;
		case GET_EVENT_ROUTES:
			RadioButton viewCtl = (RadioButton) findViewById(VIEW_CONTEXT_ROUTES);
			// With no route rows, the routes tab is hidden and tagged "remove" so the button
			// backgrounds skip it.
			if (qryResult.getCount() > 0) {
				if (qryResult.moveToFirst()) {
					routes = new ArrayList<Place>();
					viewCtl.setVisibility(View.VISIBLE);
					int routesAdded = 0;

					// The synthetic first entry, "show all", sits at 0,0 and has no overlay of its
					// own.
					Place route = new Place();
					route.setTitle(getString(R.string.show_all));
					route.setDescription("");
					route.setLatitude(0);
					route.setLongitude(0);
					routes.add(route);

					do {
						// Rows without KML are skipped. In this do-while, continue still reaches
						// the moveToNext condition.
						String kmlUrl = qryResult.getString(qryResult.getColumnIndex("KML"));
						if (FQUtils.isStringEmpty(kmlUrl)) {
							continue;
						}
						try {
							// Reads the cached copy of the file. When it is missing, the URL is
							// written to a file and read again; if both reads fail, the row adds
							// nothing.
							InputStream kmlSource = FQUtils.readFileFromMem(kmlUrl);
							if (kmlSource == null) {
								FQUtils.writeUrlToFile(kmlUrl);
								kmlSource = FQUtils.readFileFromMem(kmlUrl);
							}
							InputSource kml = new InputSource();
							if (kmlSource != null) {
								kml.setByteStream(kmlSource);
								// Both streams wrap the same input. A SAX InputSource reads its
								// character stream when one is set.
								kml.setCharacterStream(new InputStreamReader(kmlSource));
							}
							if (kmlSource != null) {
								FQUtils.logEvent(Log.INFO, "MapViewActivity", "doAsyncCRUDCallback", "GET_EVENT_ROUTES: call getRoute");
								Road road = RoadProvider.getRoute(kml);
								FQUtils.logEvent(Log.INFO, "MapViewActivity", "doAsyncCRUDCallback", "GET_EVENT_ROUTES: call new MapRouteOverlay");
					            // The field is overwritten for each route, so after the loop it
					            // holds the last route built.
					            mapRouteOverlay = new MapRouteOverlay(road, mapView);
					            route = new Place();
					    		route.setTitle(qryResult.getString(qryResult.getColumnIndex("TITLE")));
					    		route.setDescription(qryResult.getString(qryResult.getColumnIndex("DESCRIPTION")));
					    		// The middle point of the parsed path is used as the route's list
					    		// location. For example, with 7 points that is index 3. A route
					    		// with no parsed points makes get() throw, and that route is then
					    		// skipped by the catch below, before its overlay is listed.
					    		int routeMiddle = (int) Math.floor(mapRouteOverlay.mPoints.size() / 2);
					    		GeoPoint point = mapRouteOverlay.mPoints.get(routeMiddle);
								route.setLatitude((float) (point.getLatitudeE6() / 1E6));
								route.setLongitude((float) (point.getLongitudeE6() / 1E6));
								FQUtils.logEvent(Log.INFO, "MapViewActivity", "doAsyncCRUDCallback", "GET_EVENT_ROUTES: add mapRouteOverlay");
					            routesOverlayList.add(mapRouteOverlay);
					    		routes.add(route);
					            
					            // routesAdded is compared before it is incremented. So the overlay
					            // of the first successfully parsed route is put on the map, with the
					            // map reset to position 0.
					            if (routesAdded++ == 0) {
					            	mCurrentRoutePosition = 0;
					            	mapOverlayList.add(mapRouteOverlay);
					            	mapView.invalidate();
					            }
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (qryResult.moveToNext());

					RouteArrayAdapter adapter = new RouteArrayAdapter(this, routes);
					mRouteList.setAdapter(adapter);
					mRouteList.setOnItemClickListener(this);
				}
			} else {
	        	viewCtl.setVisibility(View.GONE);
	        	viewCtl.setTag("remove");
			    mRouteList.setVisibility(View.GONE);
			}
			
			// Backgrounds are recomputed now that the routes tab may have been tagged "remove".
			changeButtonsImages(mViewTabs);
	        // The poll thread starts only here, after places and routes have loaded, and only when
	        // check-in sharing built it and it is not already running.
	        if (checkinThread != null && checkinThread.isAlive() == false) {
				stopCheckinThread = false;
	        	checkinThread.start();
	        }
			break;
		case GET_EVENT_CHECKINS:
			if (qryResult.getCount() > 0) {
				// Rebuilt from this result. The reconcile loop below decides whether
				// checkinOverlay belongs in it.
				checkinOverlayList.clear();
				qryResult.moveToFirst();
				friends = new ArrayList<Place>();
				do {
					int latitude = (int) (qryResult.getFloat(qryResult.getColumnIndex("LATITUDE")) * 1E6);
					int longitude = (int) (qryResult.getFloat(qryResult.getColumnIndex("LONGITUDE")) * 1E6);
					final String id = qryResult.getString(qryResult.getColumnIndex("ID"));
					final String identitySrc = qryResult.getString(qryResult.getColumnIndex("IDENTITY_SRC"));
					final String identityId = qryResult.getString(qryResult.getColumnIndex("IDENTITY_ID"));
					String identityLabel = qryResult.getString(qryResult.getColumnIndex("LABEL"));
					if (FQUtils.isStringEmpty(identityLabel))
						identityLabel = "";
					
					GeoPoint point = new GeoPoint(latitude, longitude);
					OverlayItem overlayitem = new OverlayItem(point, identityLabel, "");
					
					// The first time a "facebook" identity appears, a background thread fetches
					// its picture and composites it under a pin. The default pin is shown until a
					// later poll finds the composite in the cache.
					if ("facebook".equalsIgnoreCase(identitySrc) && !fbProfilePictures.containsKey(identityId)) {
						new Thread(new Runnable() {
							public void run() {
								Bitmap fbPicBitmap;
								try {
									URL fbPicUrl = new URL("http://graph.facebook.com/" + identityId + "/picture");
									fbPicBitmap = BitmapFactory.decodeStream(fbPicUrl.openConnection().getInputStream());
									if (fbPin == null) {
										fbPin = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pin_for_map), 78, 116, true);
									}
									if (fbPicBitmap != null && fbPin != null) {
										FQUtils.logEvent(Log.INFO, "FQCheckinService", "doAsyncCRUDCallback", "have facebook bitmap");
										// The canvas matches the pin's size. The picture is drawn
										// first at an offset and the pin is drawn over it.
										Bitmap canvasBitmap = Bitmap.createBitmap(fbPin.getWidth(), fbPin.getHeight(), fbPin.getConfig());
										Canvas fbCanvas = new Canvas(canvasBitmap);
										fbCanvas.drawBitmap(fbPicBitmap, 13, 11, null);
										fbCanvas.drawBitmap(fbPin, 0, 0, null);
										fbProfilePictures.put(identityId, canvasBitmap);
										fbPicBitmap.recycle();
									}
								} catch (MalformedURLException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
					Drawable itemMarker;
					if ("facebook".equalsIgnoreCase(identitySrc) && fbProfilePictures.containsKey(identityId)) {
						itemMarker = new BitmapDrawable(fbProfilePictures.get(identityId));
					} else {
						itemMarker = getResources().getDrawable(R.drawable.facebook_pin);
					}
					int w = itemMarker.getIntrinsicWidth();
					int h = itemMarker.getIntrinsicHeight();
					itemMarker.setBounds(-(w/2), -h, (w/2), 0);
					// The previous item for this check-in id is removed before its new one is
					// added, so a check-in that moved shows once.
					if (checkinOverlayMap.containsKey(id)) {
						checkinOverlay.removeOverlay(checkinOverlayMap.get(id));
						checkinOverlayMap.put(id, null);
					}
					overlayitem.setMarker(itemMarker);
					
		    		Place friend = new Place();
		    		friend.setTitle(identityLabel);
		    		friend.setLatitude(qryResult.getFloat(qryResult.getColumnIndex("LATITUDE")));
		    		friend.setLongitude(qryResult.getFloat(qryResult.getColumnIndex("LONGITUDE")));
		    		friends.add(friend);

		            FQUtils.logEvent(Log.INFO, "MapViewActivity", "doAsyncCRUDCallback", "GET_EVENT_CHECKINS: add overlay");
					checkinOverlay.addOverlay(overlayitem);
					checkinOverlayMap.put(id, overlayitem);
				} while (qryResult.moveToNext());
				
				FriendArrayAdapter friendAdapter = new FriendArrayAdapter(this, friends);
				mFriendList.setAdapter(friendAdapter);
				mFriendList.setOnItemClickListener(this);
				
				// Removes items whose check-in id is absent from this result and nulls their
				// entries. Any id still present puts checkinOverlay in the list, once.
				for (String checkinId : checkinOverlayMap.keySet()) {
					boolean checkinOk = false;
					qryResult.moveToFirst();
					do {
						String checkinMapId = qryResult.getString(qryResult.getColumnIndex("ID"));
						if (checkinId.equals(checkinMapId)) {
							checkinOk = true;
							break;
						}
					} while (qryResult.moveToNext());
					if (checkinOk == false) {
						checkinOverlay.removeOverlay(checkinOverlayMap.get(checkinId));
						checkinOverlayMap.put(checkinId, null);
					} else if (!checkinOverlayList.contains(checkinOverlay)) {
						checkinOverlayList.add(checkinOverlay);
					}
				}
	        	// The check-in overlay goes on the map once, replacing the last poll's.
	        	mapOverlayList = mapView.getOverlays();
				mapOverlayList.removeAll(checkinOverlayList);
				mapOverlayList.addAll(checkinOverlayList);
				mapView.invalidate();
			} else {
	        	mapOverlayList = mapView.getOverlays();
				mapOverlayList.removeAll(checkinOverlayList);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FQUtils.logEvent(Log.WARN, "MapViewActivity", "onItemClick", "Enter");
		mViewTabs.check(VIEW_CONTEXT_MAP);

		MapOverlay mapOverlay = null;
		MapRouteOverlay routeOverlay = null;
		Object item = null;
		if (parent.equals(mMapList)) {
	        item = mMapList.getItemAtPosition(position);
			mapOverlay = placeOverlay;
		} else if (parent.equals(mFriendList)) {
	        item = mFriendList.getItemAtPosition(position);
			mapOverlay = checkinOverlay;
		} else if (parent.equals(mRouteList)) {
			int routePos;
			// Route list position 0 (show all) maps to 0, and position p maps to p-1, because
			// routes has the show-all entry in front of the overlays.
			if (position == 0)
	            routePos = position;
			else
	            routePos = position - 1;
	        item = mRouteList.getItemAtPosition(routePos);
	        
	        // add this route
	        routeOverlay = (MapRouteOverlay) routesOverlayList.get(routePos);
			// A non-zero current route has only its own overlay removed. Otherwise every route
			// overlay is removed, which covers both the show-all state and the first route.
			if (mCurrentRoutePosition > 0) {
				mapOverlayList.remove(routesOverlayList.get(mCurrentRoutePosition));
	    		mapView.invalidate();
			} else
				mapOverlayList.removeAll(routesOverlayList);
			if (position > 0) {
				mapOverlayList.add(routeOverlay);
			} else {
				mapOverlayList.addAll(routesOverlayList);
			}
			mCurrentRoutePosition = routePos;
    		mapView.invalidate();
		}
        // Every list holds Place objects, so the tapped item is read as a Place.
        Place place = (Place) item;

        String name = place.getTitle();
		int latitude = (int) (place.getLatitude() * 1E6);
		int longitude = (int) (place.getLongitude() * 1E6);

		GeoPoint point = new GeoPoint(latitude, longitude);
		if (mapOverlay != null) {
			int index = 0;
			for (int i=0; i<mapOverlay.size(); i++) {
				String title = mapOverlay.getItem(i).getTitle();
				// Cuts a "|id" suffix that starts after index 1, e.g. "Museum|42" becomes
				// "Museum", so it can be compared with the list name.
				if (FQUtils.isStringEmpty(title) == false && title.indexOf("|") > 1) {
					title = title.substring(0, title.indexOf("|"));
				}
				// An item must match both point and name. If none matches, index stays 0 and the
				// first item's balloon opens.
				if (point.equals(mapOverlay.getItem(i).getPoint()) && name.equals(title)) {
					index = i;
					break;
				}
			}
			mapOverlay.onRawIndexTap(index);
			mapController.animateTo(point);
			mapController.setZoom(14);
		} else {
			// Show all fits the union of the route bounding boxes built by MapRouteOverlay. A
			// single route fits its own box.
			if (position <= 0) {
				int minLatitude = Integer.MAX_VALUE;
				int maxLatitude = Integer.MIN_VALUE;
				int minLongitude = Integer.MAX_VALUE;
				int maxLongitude = Integer.MIN_VALUE;
				for (int i=0; i<routesOverlayList.size(); i++) {
					routeOverlay = (MapRouteOverlay) routesOverlayList.get(i);
					maxLatitude = Math.max(routeOverlay.maxLatitude, maxLatitude);
					minLatitude = Math.min(routeOverlay.minLatitude, minLatitude);
					maxLongitude = Math.max(routeOverlay.maxLongitude, maxLongitude);
					minLongitude = Math.min(routeOverlay.minLongitude, minLongitude);
				}
				
				mapController.animateTo(new GeoPoint((maxLatitude + minLatitude)/2, (maxLongitude + minLongitude)/2));
				mapController.zoomToSpan(Math.abs(maxLatitude - minLatitude), Math.abs(maxLongitude - minLongitude));
			} else {
				mapController.animateTo(new GeoPoint((routeOverlay.maxLatitude + routeOverlay.minLatitude)/2, (routeOverlay.maxLongitude + routeOverlay.minLongitude)/2));
				mapController.zoomToSpan(Math.abs(routeOverlay.maxLatitude - routeOverlay.minLatitude), Math.abs(routeOverlay.maxLongitude - routeOverlay.minLongitude));
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == VIEW_CONTEXT_MAP) {
			mViewContext = VIEW_CONTEXT_MAP;
			mMapList.setVisibility(View.GONE);
			mFriendList.setVisibility(View.GONE);
			mRouteList.setVisibility(View.GONE);
			mMapLayout.setVisibility(View.VISIBLE);
			mMapDirectionLayout.setVisibility(View.VISIBLE);
			mapView.invalidate();
		} else if (checkedId == VIEW_CONTEXT_PLACES) {
			mViewContext = VIEW_CONTEXT_PLACES;
			mMapLayout.setVisibility(View.GONE);
			mMapDirectionLayout.setVisibility(View.GONE);
			mMapList.setVisibility(View.VISIBLE);
			mFriendList.setVisibility(View.GONE);
			mRouteList.setVisibility(View.GONE);
		} else if (checkedId == VIEW_CONTEXT_FRIENDS) {
			mViewContext = VIEW_CONTEXT_FRIENDS;
			mMapLayout.setVisibility(View.GONE);
			mMapDirectionLayout.setVisibility(View.GONE);
			mMapList.setVisibility(View.GONE);
			mFriendList.setVisibility(View.VISIBLE);
			mRouteList.setVisibility(View.GONE);
		} else if (checkedId == VIEW_CONTEXT_ROUTES) {
			mViewContext = VIEW_CONTEXT_ROUTES;
			mMapLayout.setVisibility(View.GONE);
			mMapDirectionLayout.setVisibility(View.GONE);
			mMapList.setVisibility(View.GONE);
			mFriendList.setVisibility(View.GONE);
			mRouteList.setVisibility(View.VISIBLE);
		}	
	}

	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action, AsyncUpdate.ASYNC_RETURN_CODE returnCode, ContentValues cvResult) {
		new AsyncCRUD(appContext, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_EVENT_PLACES, null).run();
	}
	
    /**
     * Balloon overlay backed by its own item list. Each add or remove calls populate, which
     * re-reads the items through size and createItem.
     */
    public class MapOverlay extends BalloonItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
	    private Context context;

	    public MapOverlay(Drawable defaultMarker, Context context, MapView map) {
	      // boundCenterBottom anchors the default marker's bottom center on each point.
	      super(context,  boundCenterBottom(defaultMarker), map);
	    }

		@Override
		protected OverlayItem createItem(int i) {
	        return mapOverlays.get(i);
		}
	    
	    public int size() {
	        return mapOverlays.size();
	    }
	    
	  	@Override
	  	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	  	     // Only the non-shadow pass is drawn, so the markers have no shadow.
	  	     if(!shadow) {
	  	            super.draw(canvas, mapView, false);
	  	     }
	  	}

		public void addOverlay(OverlayItem overlay) {
	        mapOverlays.add(overlay);
		    populate();
		}
		public void removeOverlay(OverlayItem overlay) {
	        mapOverlays.remove(overlay);
		    populate();
		}
	}

	class MapRouteOverlay extends Overlay {
	    int mRouteLength;
	    int loc = 1;
	    Road mRoad;
	    ArrayList<GeoPoint> mPoints;
	    /**
	     * The bounding box of the parsed path, in microdegrees. onItemClick uses it to frame the
	     * route.
	     */
	    int minLatitude = Integer.MAX_VALUE;
	    int maxLatitude = Integer.MIN_VALUE;
	    int minLongitude = Integer.MAX_VALUE;
	    int maxLongitude = Integer.MIN_VALUE;

	    /**
	     * Turns the road's coordinate strings into points. Each string should be a "lon,lat,alt"
	     * triplet. Shorter fragments are joined in tmpCoord until they split into three parts,
	     * e.g. "13.4,52." followed by "5,0" becomes "13.4,52.5,0". Strings with more than three
	     * parts are dropped and clear the buffer.
	     */
	    public MapRouteOverlay(Road road, MapView mv) {
	    	int latitude;
	    	int longitude;
	    	mRoad = road;
	        mPoints = new ArrayList<GeoPoint>();

	        if (road.mCoordList.size() > 0) {
	        	String tmpCoord = "";
	        	String prevLat = "";
	        	String prevLong = "";
				for (String coord : mRoad.mCoordList) {
					String [] xyParsed = coord.split(",");
					if (xyParsed.length < 3) {
						tmpCoord += coord;
						xyParsed = tmpCoord.split(",");
					} else if (xyParsed.length > 3) { // mucked data
						FQUtils.logEvent(Log.INFO, "MapViewActivity", "MapRouteOverlay", "GET_EVENT_ROUTES: mucked - " + coord);
						tmpCoord = "";
					} else if (xyParsed.length == 3 && (xyParsed[0].length() == 0 || xyParsed[1].length() == 0)) { // missing start or end of data
						FQUtils.logEvent(Log.INFO, "MapViewActivity", "MapRouteOverlay", "GET_EVENT_ROUTES: missing coord - " + coord);
						tmpCoord += coord;
						xyParsed = tmpCoord.split(",");
					}
					if (xyParsed.length != 3) {
						continue;
					} else {
						try {
							// A triplet is kept only when its longitude and latitude strings are
							// no shorter than the last kept ones; e.g. "13.4" is dropped after
							// "13.41". The buffer is cleared for any three-part result, kept or
							// not.
							if (xyParsed[0].length() >= prevLong.length() && xyParsed[1].length() >= prevLat.length()) {
								double dLongitude = Double.parseDouble(xyParsed[0]);
								double dLatitude = Double.parseDouble(xyParsed[1]);
								longitude = (int) (dLongitude * 1E6);
								latitude = (int) (dLatitude * 1E6);
								maxLatitude = Math.max(latitude, maxLatitude);
								minLatitude = Math.min(latitude, minLatitude);
								maxLongitude = Math.max(longitude, maxLongitude);
								minLongitude = Math.min(longitude, minLongitude);
								// KML lists longitude first, but GeoPoint takes latitude first, so
								// the order is swapped here.
								mPoints.add(new GeoPoint(latitude,longitude));
								prevLong = xyParsed[0];
								prevLat = xyParsed[1];
							}
							tmpCoord = "";
						} catch (NumberFormatException e) {
							FQUtils.logEvent(Log.INFO, "MapViewActivity", "MapRouteOverlay", "GET_EVENT_ROUTES: exception - " + coord);
						}
					}
				}
	        } else {
	        	// An empty coordinate list leaves the path empty.
	        	return;
	        }
	    }

	    /**
	     * Returning true tells the map to draw this overlay again at once.
	     */
	    public boolean draw(Canvas canvas, MapView mv, boolean shadow, long when) {
	        super.draw(canvas, mv, shadow);
	        drawPath(mv, canvas);
	        return true;
	    }

		/**
		 * Projects each point to screen pixels on every draw, so the line follows pans and zooms.
		 * It joins consecutive points with a blue 5-pixel stroke, so a path with one point draws
		 * nothing.
		 */
		public void drawPath(MapView mv, Canvas canvas) {
	        int x1 = -1, y1 = -1, x2 = -1, y2 = -1;

	        Paint paint = new Paint();
	        paint.setColor(Color.BLUE);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(5);

	        for (int i = 0; i < mPoints.size(); i++) {
	            Point point = new Point();
	            mv.getProjection().toPixels(mPoints.get(i), point);
	            x2 = point.x;
	            y2 = point.y;
	            if (i > 0) {
	                canvas.drawLine(x1, y1, x2, y2, paint);
	            }
	            x1 = x2;
	            y1 = y2;
	        }
	    }
	}
}
