/*
 * Shows a list of pages loaded from the local database and opens a details screen for the page the
 * user taps. init reads the ordering and tag ids from a JSON button config and starts a database
 * sync. doAsyncUpdateCallback then starts the GET_ALL_PAGES query, and doAsyncCRUDCallback passes
 * the result cursor to initEvents, which builds the section lists and their adapters. The
 * USE_CALENDAR_FILTER global decides whether one plain list is shown or two tabbed lists that the
 * segmented radio group switches between. Scroll positions are saved when an item is tapped and
 * applied again on each reload.
 */
package com.miretra.api.components;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.Event;
import com.miretra.api.EventArrayAdapter;
import com.miretra.api.FQUtils;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.PackageType;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdate.ASYNC_ACTION;
import com.miretra.async.AsyncUpdate.ASYNC_RETURN_CODE;
import com.miretra.async.AsyncUpdateCallback;
import com.miretra.widgets.sectionedlist.SectionListAdapter;
import com.miretra.widgets.sectionedlist.SectionListItem;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the radio-group, item-click and two async callback interfaces so the segmented tabs,
 * the sync task and the query task all report back to this activity.
 */
public class ListingActivity extends ListActivity implements OnCheckedChangeListener,
		OnItemClickListener, AsyncCRUDCallback, AsyncUpdateCallback {


	//-------------------------------------------------
	// Data Members
	//-------------------------------------------------

	private Cursor  mAllEvents;

	/**
	 * Banners run only while the activity is started: onStart starts them and onStop stops them.
	 */
	private BannerImageView bannerView;
	private SegmentedRadioGroup vTabSelect;

	/**
	 * Each layout wraps its list. Only the "all" pair is shown when calendar filters are off, and
	 * only the filter1/filter2 pairs when they are on.
	 */
	private ViewGroup mAllLayout;
	private ListView mAllList;
	private ViewGroup mFilter1Layout;
	private ListView mFilter1List;
	private ViewGroup mFilter2Layout;
	private ListView mFilter2List;

	/**
	 * The extras passed to init. They are read again for the title, the icon and the extras
	 * forwarded to the details screen, so init must run before any async callback.
	 */
	private Bundle mParams;
	/**
	 * Holds one of "TITLE", "START" or "WEIGHT". It is copied onto every Event and sent to the
	 * query as BUTTON_CONFIG1.
	 */
	private String orderBy;
	/**
	 * Holds the comma-joined tag ids from the config and is sent to the query as BUTTON_CONFIG2;
	 * it stays null if no config was parsed.
	 */
	private String mTagIds;
	/**
	 * First visible row saved when an item is tapped and applied again after each reload. For the
	 * "all" list a value of 0 also means no position has been saved yet.
	 */
	private int mAllLastPos		= 0;
	private int mFilter1LastPos	= 0;
	private int mFilter2LastPos	= 0;

	/**
	 * Rebuilt from the cursor in initEvents and turned into arrays for the section adapters.
	 */
	private ArrayList<SectionListItem> allEvents;
	private ArrayList<SectionListItem> filter1Events;
	private ArrayList<SectionListItem> filter2Events;

	private EventArrayAdapter arrayAdapter;
	private EventArrayAdapter array1Adapter;
	private EventArrayAdapter array2Adapter;
	/**
	 * Created in initEvents; the click handlers ask them whether a position is a section header.
	 */
	private SectionListAdapter sectionAdapter;
	private SectionListAdapter section1Adapter;
	private SectionListAdapter section2Adapter;

	/**
	 * Pattern taken from a string resource; FQUtils.getLastPos uses it to pick a starting row for
	 * chronological lists.
	 */
	SimpleDateFormat sectionDateSDF;

	/**
	 * Read once from the app globals; it decides which lists are filled and shown.
	 */
	private boolean mUseCalendarFilters;
	private boolean mUsePTTimeZone;

	//-------------------------------------------------
	// Methods - Constructor(s) & Destructor & Init
	//-------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAllEvents			= null;
		mUseCalendarFilters	= Globals.getGlobalBool("APP_GLOBALS", "USE_CALENDAR_FILTER");
		mUsePTTimeZone		= Globals.getGlobalBool("APP_GLOBALS", "USE_ET_PT_TIMEZONES");
        sectionDateSDF = new SimpleDateFormat(getString(R.string.calendar_date_format));

		// Must come before the findViewById calls below, which look up views in this layout.
		setContentView(R.layout.calendar_layout);


		// add banners
		bannerView = new BannerImageView(this);
		// The banner view is built in code and added to the lower frame rather than declared in
		// the layout.
		FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);

		mAllLayout		= (ViewGroup)findViewById(R.id.calendar_all_layout);
		mFilter1Layout	= (ViewGroup)findViewById(R.id.calendar_filter1_layout);
		mFilter2Layout	= (ViewGroup)findViewById(R.id.calendar_filter2_layout);
		// mAllList is the ListActivity's own list, so its taps arrive in onListItemClick; the two
		// filter lists need the listeners set below.
		mAllList		= getListView();
		mFilter1List	= (ListView)findViewById(R.id.calendar_filter1);
		mFilter2List	= (ListView)findViewById(R.id.calendar_filter2);

		mFilter1List.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Event event = null;
				Intent i = new Intent();
				// Filter lists open the ".PageDetails" screen with only the ID. The main list also
				// forwards the button text and icon.
				i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".PageDetails");
				// Header rows carry no Event, so event stays null and nothing is launched.
				if(!section1Adapter.isSection(position)) {
					Object o = parent.getItemAtPosition(position);
					// Cast the object to a SectionListItem, then retrieve the Object set as its "item"
				    event = (Event)(((SectionListItem)o).item);
				    // Saved so that the next call to initEvents scrolls this list back to where
				    // the user was.
				    mFilter1LastPos = parent.getFirstVisiblePosition();
				}

				// Only the page ID is forwarded here, unlike the main list.
				if(event != null && i != null) {
					i.putExtra("ID", event.getId());
					startActivity(i);
				}
			}
		});
		// Same as the filter1 listener, but it reads section2Adapter and saves mFilter2LastPos.
		mFilter2List.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Event event = null;
				Intent i = new Intent();
				i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".PageDetails");
				if(!section2Adapter.isSection(position)) {
					Object o = parent.getItemAtPosition(position);
					// Cast the object to a SectionListItem, then retrieve the Object set as its "item"
				    event = (Event)(((SectionListItem)o).item);
				    mFilter2LastPos = parent.getFirstVisiblePosition();
				}

				if(event != null && i != null) {
					i.putExtra("ID", event.getId());
					startActivity(i);
				}
			}
		});

		// Created here so that initEvents can clear and refill the same lists on every reload.
		allEvents		= new ArrayList<SectionListItem>();
		filter1Events	= new ArrayList<SectionListItem>();
		filter2Events	= new ArrayList<SectionListItem>();

		ViewGroup calendarTabLayout = (ViewGroup)findViewById(R.id.calendar_tab_layout);
		// Filters off shows only the "all" list. Filters on shows the tabs with filter1 first,
		// matching the first tab.
		if(!mUseCalendarFilters) {
			// hide tab layout
			calendarTabLayout.setVisibility(View.GONE);

			// show the "all" layout
			mAllLayout.setVisibility(View.VISIBLE);
		} else {
			// show tab layout and filter1 layout
			calendarTabLayout.setVisibility(View.VISIBLE);
			mAllLayout.setVisibility(View.GONE);
			mFilter1Layout.setVisibility(View.VISIBLE);
		}

		// Tab changes go to onCheckedChanged, which shows the chosen filter layout and hides the
		// other.
		vTabSelect = (SegmentedRadioGroup)findViewById(R.id.calendar_filter_tabselect);
		vTabSelect.setOnCheckedChangeListener(this);

        // Paired with the "end" stat written in onDestroy.
        FQUtils.writeToStats("view", "mobile", "calendar");
	}

	/**
	 * Expects non-null extras. Parsing problems are caught and printed, and the sync still starts
	 * whatever the config held.
	 */
	public void init(Bundle extras) {
		mParams = extras;
		// Default used when there is no config, no "ordering" key, or an unknown ordering value.
		orderBy = "TITLE";
		String config = extras.getString("BUTTON_CONFIG");
		if(!FQUtils.isStringEmpty(config)) {
			JSONObject configJObj;
			try {
				configJObj = new JSONObject(config);
				if(configJObj.has("ordering")) {
					String ordering = configJObj.getString("ordering");
					// Maps the config words to the column keys: "chronological" becomes START,
					// "alphabetical" becomes TITLE and "drag-n-drop" becomes WEIGHT.
					if("chronological".equals(ordering))		orderBy = "START";
					else if("alphabetical".equals(ordering))	orderBy = "TITLE";
					else if("drag-n-drop".equals(ordering))		orderBy = "WEIGHT";
				}

				// Reset only after the config parses as JSON. An empty config leaves the earlier
				// value in place.
				mTagIds = "";
				if(configJObj.has("tagIds")) {
					String tagIds = configJObj.getString("tagIds");
					// strip the surrounding brackets before splitting
					String[] tagIdList = tagIds.substring(1, tagIds.length() - 1).split(",");
					if(tagIdList.length > 0) mTagIds = FQUtils.join(tagIdList, ",");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// update pages and then query them
		ContentValues cvUpdate = new ContentValues();
		// Asks the sync to refresh the pages and their tags. Its completion arrives in
		// doAsyncUpdateCallback, which runs the page query.
		cvUpdate.put("API_LIST", "PAGES,PAGETAGS");
		cvUpdate.put( "PROGRESS_BAR", 1 );
		(new AsyncUpdate(this, this, ASYNC_ACTION.DB_SYNC, cvUpdate)).run();
	}

	/**
	 * Sets the title and icon, then copies each cursor row into an Event wrapped in a
	 * SectionListItem. It builds fresh adapters and restores scroll positions. A null or empty
	 * cursor leaves the current lists as they are.
	 */
	public void initEvents(Cursor cAllEvents) {
		FQUtils.logEvent(Log.DEBUG, "ListingActivity", "initEvents", "Enter");

		// Supplies the default title and icon when the button extras lack them.
		Feature pageListFeature = Globals.getAppFeature("page-list");

		TextView tvTitle = (TextView)findViewById(R.id.title);
		if( mParams.containsKey("BUTTON_TEXT") ) {
			tvTitle.setText( mParams.getString("BUTTON_TEXT") );
		} else {
			tvTitle.setText( pageListFeature.getNameResId() );
		}

		ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
		if( mParams.containsKey("BUTTON_ICON_BITMAP") ) {
			ivIcon.setImageBitmap( (Bitmap) mParams.get("BUTTON_ICON_BITMAP") );
		} else {
			ivIcon.setImageResource( pageListFeature.getIconResId() );
		}

        if(cAllEvents != null)
        {
        	mAllEvents = cAllEvents;

	        // With no rows, the earlier adapters stay in place and only the cursor is closed.
	        if( mAllEvents.getCount() > 0 ) {

	        	// Cleared so that a reload replaces the rows instead of appending duplicates.
	        	if(!allEvents.isEmpty()) allEvents.clear();
	        	if(!filter1Events.isEmpty()) filter1Events.clear();
	        	if(!filter2Events.isEmpty()) filter2Events.clear();

				Calendar nowCal = Calendar.getInstance();
				nowCal.clear(Calendar.HOUR_OF_DAY);
				nowCal.clear(Calendar.MINUTE);
				nowCal.clear(Calendar.SECOND);
				nowCal.clear(Calendar.MILLISECOND);
				Date nowDate = new Date();

	        	// The do-while below reads a row before advancing, so the cursor must sit on the
	        	// first row; getCount() > 0 ensures one exists.
	        	mAllEvents.moveToFirst();

	    		FQUtils.logEvent(Log.DEBUG, "ListingActivity", "initEvents", "Load allEvents array");
	    		do {
	        		// add the page to the list
	    			int pKeyId = mAllEvents.getInt(	mAllEvents.getColumnIndex("PAGE_ID") );

	            	Event event = new Event();
	        		event.setId(pKeyId);
	                event.setTitle(     mAllEvents.getString(	mAllEvents.getColumnIndex("TITLE")) );
	                event.setOrderBy(orderBy);

	        		// Without filters every row goes into allEvents with no section. With filters
	        		// every row goes into filter1Events, and only TITLE ordering gives it a
	        		// section key.
	        		if(!mUseCalendarFilters) {
	            		if("TITLE".equals(orderBy)) {
	                		String sectChar = "";
	                		allEvents.add(new SectionListItem(event, sectChar));
	    				} else if("ORDER".equals(orderBy)) {
	                		String sectChar = "";
	                		allEvents.add(new SectionListItem(event, sectChar));
	    				} else {
	                		String sectChar = "";
	                		allEvents.add(new SectionListItem(event, sectChar));
	    				}
	    			} else {
	            		if("TITLE".equals(orderBy)) {
	                		// The section key is the upper-cased first letter of the title, so
	                		// "apple" is filed under "A"; an empty title gets no section.
	                		String sectChar = FQUtils.isStringEmpty(event.getTitle()) ? "" : event.getTitle().substring(0, 1).toUpperCase();
	                		if(sectChar.matches("[0-9]")) sectChar = "#"; // group titles starting with a digit under "#"
	                		filter1Events.add(new SectionListItem(event, sectChar));
	    				} else if("ORDER".equals(orderBy)) {
	                		String sectChar = "";
	                		filter1Events.add(new SectionListItem(event, sectChar));
	    				} else {
	                		String sectChar = "";
	                		filter1Events.add(new SectionListItem(event, sectChar));
	    				}
	    			}

	    		} while(mAllEvents.moveToNext());

	    		// A new adapter pair is built on each load; the section adapter wraps the array
	    		// adapter to insert headers between groups.
	    		if(!mUseCalendarFilters) {
	        		SectionListItem[] itemList = allEvents.toArray(new SectionListItem[allEvents.size()]);
	    	        EventArrayAdapter tabAdapter = new EventArrayAdapter(this, R.id.cell2, itemList);
	    	        sectionAdapter = new SectionListAdapter(getLayoutInflater(), tabAdapter);
	    	        mAllList.setAdapter(sectionAdapter);
	    		} else {
	    			// The filter1 list shows the rows in the reverse of the cursor order.
	    			Collections.reverse(filter1Events);
	    			SectionListItem[] itemList = filter1Events.toArray(new SectionListItem[filter1Events.size()]);
	    	        EventArrayAdapter tabAdapter = new EventArrayAdapter(this, R.id.cell2, itemList);
	    	        section1Adapter = new SectionListAdapter(getLayoutInflater(), tabAdapter);
	    	        mFilter1List.setAdapter(section1Adapter);

	    	        // Tab 2's adapter wraps filter2Events, which the loop above does not fill;
	    	        // onCheckedChanged hides its layout while its adapter reports no rows.
	    	        SectionListItem[] itemList1 = filter2Events.toArray(new SectionListItem[filter2Events.size()]);
	    	        EventArrayAdapter tabAdapter1 = new EventArrayAdapter(this, R.id.cell2, itemList1);
	    	        section2Adapter = new SectionListAdapter(getLayoutInflater(), tabAdapter1);
	    	        mFilter2List.setAdapter(section2Adapter);
	    		}

	    		//
	    		// Restore the scroll position...
	    		//
	    		if(!mUseCalendarFilters) {
	    			// Only a chronological list that is still at position 0 gets a position
	    			// computed from the date format. If the saved position is 12, the list returns
	    			// to row 12 instead.
	    			if(mAllLastPos == 0 && "START".equals(orderBy)) {
	    		        // on first load of a chronological list, scroll based on the current date
	    				mAllLastPos = FQUtils.getLastPos(mAllList, sectionAdapter, sectionDateSDF);
	    			}
	        		mAllList.setSelection(mAllLastPos);
	    		} else {
	        		mFilter1List.setSelection(mFilter1LastPos);
	        		mFilter2List.setSelection(mFilter2LastPos);
	    		}
	        }
	        // The rows now live in Event objects, so the cursor is closed here; mAllEvents still
	        // points to it but cannot be read afterwards.
	        cAllEvents.close();
        }

		PackageType type = Constants.PACKAGE_TYPE;
		PackageType type1 = PackageType.BRONZE;
	}

	//-------------------------------------------------
	// Methods
	//-------------------------------------------------

	@Override
	public void onStart() {
		super.onStart();
		FQUtils.logEvent(Log.WARN, "ListingActivity", "onStart", "Enter");

		// Started here and stopped in onStop, so banners run only while the screen is visible.
		bannerView.startBanners();

		FQUtils.updateLocale(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		FQUtils.logEvent(Log.WARN, "ListingActivity", "onResume", "Enter");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		FQUtils.logEvent(Log.WARN, "ListingActivity", "onRestart", "Enter");

	}

	@Override
	public void onPause() {
		super.onPause();
		FQUtils.logEvent(Log.WARN, "ListingActivity", "onPause", "Enter");

	}

	@Override
	public void onStop() {
		super.onStop();
		FQUtils.logEvent(Log.WARN, "ListingActivity", "onStop", "Enter");

		bannerView.stopBanners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FQUtils.logEvent(Log.WARN, "ListingActivity", "onDestroy", "Enter");
        // Writes the closing stat and then posts the collected stats.
        FQUtils.writeToStats("end", "mobile", "calendar");
        FQUtils.postStats(this);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean ret = false;

		// Only an ACTION_DOWN of KEYCODE_SEARCH fails this test; every other key or action goes to
		// the default handling.
		if (((event.getAction() == KeyEvent.ACTION_DOWN) && (keycode == KeyEvent.KEYCODE_BACK))
				|| (event.getAction() != KeyEvent.ACTION_DOWN) || (keycode != KeyEvent.KEYCODE_SEARCH)) {
			ret = super.onKeyDown(keycode, event);
		} else {
			// search key scrolls back to the top of the list
			getListView().setSelection(0);
			// Returning true marks the search press as consumed.
			ret = true;
		}

		return ret;
	}


	//-------------------------------------------------
	// Methods - android callbacks
	//-------------------------------------------------


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FQUtils.logEvent(Log.DEBUG, "ListingActivity", "onCheckedChanged", "Enter");
		ListAdapter tabAdapter;
		int listSize;
		if(checkedId == R.id.calendar_tab1_button) {
			FQUtils.logEvent(Log.DEBUG, "ListingActivity", "onCheckedChanged", "calendar_tab1_button");
			tabAdapter = mFilter1List.getAdapter();
			if(tabAdapter != null) {
				listSize = tabAdapter.getCount();
				if(listSize > 0) {
					mFilter1Layout.setVisibility(View.VISIBLE);
				} else {
					mFilter1Layout.setVisibility(View.GONE);
				}
			} else {
				mFilter1Layout.setVisibility(View.GONE);
			}
			mFilter2Layout.setVisibility(View.GONE);
		} else if(checkedId == R.id.calendar_tab2_button) {
			FQUtils.logEvent(Log.DEBUG, "ListingActivity", "onCheckedChanged", "calendar_tab2_button");
			tabAdapter = mFilter2List.getAdapter();
			if(tabAdapter != null) {
				listSize = tabAdapter.getCount();
				if(listSize > 0) {
					mFilter2Layout.setVisibility(View.VISIBLE);
				} else {
					mFilter2Layout.setVisibility(View.GONE);
				}
			} else {
				mFilter2Layout.setVisibility(View.GONE);
			}
			mFilter1Layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Event event = null;
		Intent i = new Intent();
		i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".PageDetails");

		// Only the main list is handled here; the filter lists use the listeners set in onCreate.
		if(l == mAllList) {
			if(!sectionAdapter.isSection(position)) {
				Object o = l.getItemAtPosition(position);
				// Cast the object to a SectionListItem, then retrieve the Object set as its "item"
			    event = (Event)(((SectionListItem)o).item);
			    // Read back by initEvents after the details screen returns and the list reloads.
			    mAllLastPos = l.getFirstVisiblePosition();
			}
		}

		if(event != null && i != null) {
			i.putExtra("ID", event.getId());
			if( mParams.containsKey("BUTTON_TEXT") ) {
				i.putExtra("BUTTON_TEXT", mParams.getString("BUTTON_TEXT"));
			}
			if( mParams.containsKey("BUTTON_ICON_BITMAP") ) {
				i.putExtra("BUTTON_ICON_BITMAP", (Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
			}

			startActivity(i);
		}
	}

	//-------------------------------------------------
	// Methods - Queries
	//-------------------------------------------------

	private HashMap<Integer, HashMap<Integer, Integer>> makeStateOverlay(Cursor c) {
		if(c != null && c.getCount() > 0) {
			HashMap<Integer, HashMap<Integer, Integer>> overlay = new HashMap<Integer, HashMap<Integer, Integer>>();
			c.moveToFirst();
			while(!c.isAfterLast()) {
				String date = c.getString(c.getColumnIndex("JULIAN_DATE"));
				String[] dateSplit = date.split("-");
				// Values without at least three dash-separated parts are skipped.
				if(dateSplit.length >= 3) {
					java.sql.Date jDate = new java.sql.Date(	Integer.parseInt(dateSplit[0]),
															Integer.parseInt(dateSplit[1]),
															Integer.parseInt(dateSplit[2]));
					if(!overlay.containsKey(jDate.getMonth() - 1)) {
						overlay.put(jDate.getMonth() - 1, new HashMap<Integer, Integer>());
					}
					// A repeated day keeps its first entry.
					if(!overlay.get(jDate.getMonth() - 1).containsKey(jDate.getDate())) {
						overlay.get(jDate.getMonth() - 1).put(jDate.getDate(), (1));
					}
				}
				c.moveToNext();
			}
			c.moveToFirst();
			return overlay;
		}

		return null;
	}

	/**
	 * Returns true for any res_id; the argument is not read.
	 */
	public boolean configure(int res_id) {
		return true;
	}

	//-------------------------------------------------
	// Interface Callbacks
	//-------------------------------------------------

	//-------------------------------------------------
	// Methods - AsyncCRUDCallback
	//-------------------------------------------------
	@Override
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult,	ContentValues cv) {
        switch(queryId) {
		case GET_ALL_PAGES:
			if(qryResult != null) {
            	initEvents(qryResult);
            	qryResult.close();
            }
			break;
		case ADD_MY_EVENT:
		case DELETE_MY_EVENT:
			FQUtils.logEvent(Log.DEBUG, "ListingActivity", "doAsyncCRUDCallback", "run getAllEvents");
   			break;
		default:
			FQUtils.logEvent(Log.DEBUG, "ListingActivity", "doAsyncCRUDCallback", "default: "+queryId);
			break;
		}

	}

	//-------------------------------------------------
	// Methods - AsyncUpdateCallback
	//-------------------------------------------------
	@Override
	public void doAsyncUpdateCallback(ASYNC_ACTION action, ASYNC_RETURN_CODE success, ContentValues cv) {
		mParams.getString(mParams.getString("BUTTON_CONFIG"));
		ContentValues cvEvents = new ContentValues();
		cvEvents.put("PROGRESS_BAR", 1);
		cvEvents.put("BUTTON_CONFIG1", orderBy);
		cvEvents.put("BUTTON_CONFIG2", mTagIds);
		(new AsyncCRUD(this, this, CRUD_ACTION.QUERY, QUERY_ID.GET_ALL_PAGES, cvEvents)).run();
	}

}
