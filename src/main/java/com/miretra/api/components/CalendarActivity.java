/*
 * Shows the app's calendar events as a sectioned list inside a list activity, with a banner strip
 * below. After the caller passes button settings to init, the screen runs a database sync. When
 * the sync completes it queries all events, and when the query completes it turns each cursor row
 * into an Event placed in a section list. With calendar filters off, every event goes into one
 * list. With them on, events split by start time into a past tab and an upcoming tab that the
 * segmented control switches between. Tapping an event row opens the details screen with its ID,
 * and the first visible position is saved and restored when the lists are rebuilt.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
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
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;
import com.miretra.widgets.sectionedlist.SectionListAdapter;
import com.miretra.widgets.sectionedlist.SectionListItem;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the tab-change, item-click and both async completion callbacks itself, so each async
 * task is handed this activity as its callback.
 */
public class CalendarActivity extends ListActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener, AsyncCRUDCallback, AsyncUpdateCallback {

	private BannerImageView bannerView;
	
	/**
	 * Sort key chosen in init from the button config: START, TITLE or WEIGHT. It drives the
	 * section headers in initEvents and is passed to the events query.
	 */
	private String orderBy;
	/**
	 * When true the screen shows the past and upcoming tabs instead of the single all-events list;
	 * it is read once in onCreate.
	 */
	private boolean mUseCalendarFilters;
	private boolean mUsePTTimeZone;

	/**
	 * Holds the last cursor given to initEvents. doAsyncCRUDCallback closes that cursor as soon as
	 * initEvents returns, so every row must be copied into an Event before then.
	 */
	private Cursor mAllEvents;

	/**
	 * Section adapter for the single list; section1 and section2 serve the past and upcoming tabs.
	 * The click handlers ask them whether a position is a header row.
	 */
	private SectionListAdapter sectionAdapter;
	private SectionListAdapter section1Adapter;
	private SectionListAdapter section2Adapter;

	private EventArrayAdapter arrayAdapter;
	private EventArrayAdapter array1Adapter;
	private EventArrayAdapter array2Adapter;
	private SegmentedRadioGroup vTabSelect;
	private ViewGroup mAllLayout;
	private ViewGroup mFilter1Layout;
	private ViewGroup mFilter2Layout;
	private ListView mAllList;
	private ListView mFilter1List;
	private ListView mFilter2List;
	private ArrayList<SectionListItem> allEvents;
	private ArrayList<SectionListItem> filter1Events;
	private ArrayList<SectionListItem> filter2Events;
	/**
	 * Extras given to init. initEvents, onListItemClick and doAsyncUpdateCallback read it, so init
	 * must run before any of them.
	 */
	private Bundle mParams;
	/**
	 * First visible positions saved when a row is tapped, and restored with setSelection each time
	 * the lists are rebuilt.
	 */
	private int mAllLastPos = 0;
	private int mFilter1LastPos = 0;
	private int mFilter2LastPos = 0;

	/**
	 * Always reports success; the resource ID is ignored.
	 */
	public boolean configure(int res_id) {
		return true;
	}

	@Override
	public void onCreate(Bundle instance) {

		super.onCreate(instance);

		mAllEvents = null;
		mUseCalendarFilters = Globals.getGlobalBool("APP_GLOBALS", "USE_CALENDAR_FILTER");
		mUsePTTimeZone = Globals.getGlobalBool("APP_GLOBALS", "USE_ET_PT_TIMEZONES");

		// Built before any query so initEvents can format section headers. The pattern comes from
		// a string resource.
		sectionDateSDF = new SimpleDateFormat(getString(R.string.calendar_date_format));

		setContentView(R.layout.calendar_layout);

		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);
		
		mAllLayout = (ViewGroup) findViewById(R.id.calendar_all_layout);
		mFilter1Layout = (ViewGroup) findViewById(R.id.calendar_filter1_layout);
		mFilter2Layout = (ViewGroup) findViewById(R.id.calendar_filter2_layout);

		// The unfiltered list is the activity's own ListView, so its taps arrive through
		// onListItemClick, while the two filter lists need their own listeners below.
		mAllList = getListView();
		mFilter1List = (ListView) findViewById(R.id.calendar_filter1);
		mFilter2List = (ListView) findViewById(R.id.calendar_filter2);
		
		// Header rows are skipped: event stays null and nothing starts. For an event row, the
		// Details class is resolved inside this app's package and only the event ID is passed.
		mFilter1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Event event = null;
				Intent i = new Intent();
				i.setClassName(CalendarActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Details");

				if (!section1Adapter.isSection(position)) {
					Object o = parent.getItemAtPosition(position);
					event = (Event) ((SectionListItem) o).item;
					mFilter1LastPos = parent.getFirstVisiblePosition();
				}
				if (event != null && i != null) {
					i.putExtra("ID", event.getId());
					startActivity(i);
				}
			}

		});

		// Same as the past-tab listener, but for the upcoming tab and its own saved position.
		mFilter2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Event event = null;
				Intent i = new Intent();
				i.setClassName(CalendarActivity.this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Details");

				if (!section2Adapter.isSection(position)) {
					Object o = parent.getItemAtPosition(position);
					event = (Event) ((SectionListItem) o).item;
					mFilter2LastPos = parent.getFirstVisiblePosition();
				}
				if (event != null && i != null) {
					i.putExtra("ID", event.getId());
					startActivity(i);
				}
			}

		});

		// Created empty here so initEvents can clear and refill them on each query result.
		allEvents = new ArrayList<SectionListItem>();
		filter1Events = new ArrayList<SectionListItem>();
		filter2Events = new ArrayList<SectionListItem>();
		
		ViewGroup calendarTabLayout = (ViewGroup) findViewById(R.id.calendar_tab_layout);
		// Without filters only the all-events layout shows. With filters the tab bar and the
		// past-tab layout show, and the all-events layout is hidden.
		if (!mUseCalendarFilters) {
			calendarTabLayout.setVisibility(View.GONE);
			mAllLayout.setVisibility(View.VISIBLE);
		} else {
			calendarTabLayout.setVisibility(View.VISIBLE);
			mAllLayout.setVisibility(View.GONE);
			mFilter1Layout.setVisibility(View.VISIBLE);
		}
		
		vTabSelect = (SegmentedRadioGroup) this.findViewById(R.id.calendar_filter_tabselect);
		vTabSelect.setOnCheckedChangeListener(this);

		// Pairs with the end record written in onDestroy.
		FQUtils.writeToStats("view", "mobile", "calendar");
	}

	/*
	 * MIRETRA METHODS
	 */

	public void init(Bundle extras) {

		mParams = extras;

		// default is display by chronological
		orderBy = "START";
		// An ordering value other than the three known ones, a missing key or bad JSON leaves the
		// START default.
		String config = extras.getString("BUTTON_CONFIG");

		if (!FQUtils.isStringEmpty(config)) {
			try {

				JSONObject configJObj = new JSONObject(config);

				if (configJObj.has("ordering")) {
					String o = configJObj.getString("ordering");

					if ("chronological".equals(o)) {
						orderBy = "START";
					} else if ("alphabetical".equals(o)) {
						orderBy = "TITLE";
					} else if ("drag-n-drop".equals(o)) {
						orderBy = "WEIGHT";
					}
				}
			
			} catch (JSONException e) {
		
				e.printStackTrace();
			}
		}

		ContentValues cvUpdate = new ContentValues();
		cvUpdate.put("API_LIST", "EVENTS,EVENTTAGS,MEDIA,MEDIATAGS");
		cvUpdate.put("PROGRESS_BAR", 1);

		// Its completion arrives in doAsyncUpdateCallback, which then starts the events query, so
		// the list is built only after the sync reports back.
		new AsyncUpdate(this, this, AsyncUpdate.ASYNC_ACTION.DB_SYNC, cvUpdate).run();
	}

	/**
	 * Rebuilds every list from a query cursor. The title and icon come from the init extras when
	 * present, or else from the calendar feature. A null or empty cursor leaves the lists and
	 * adapters from the previous run in place.
	 */
	public void initEvents(Cursor cAllEvents) {

		
		FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "initEvents", "Enter");

		Feature calFeature = Globals.getAppFeature("calendar");
		
		TextView tvTitle = (TextView) findViewById(R.id.title);
		
		if (mParams.containsKey("BUTTON_TEXT")) {
			tvTitle.setText(mParams.getString("BUTTON_TEXT"));
		} else {
			tvTitle.setText(calFeature.getNameResId());
		}

		ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);

		if (mParams.containsKey("BUTTON_ICON_BITMAP")) {
			ivIcon.setImageBitmap((Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
		} else {
			ivIcon.setImageResource(calFeature.getIconResId());
		}

		if (cAllEvents != null) {
			this.mAllEvents = cAllEvents;
			if (mAllEvents.getCount() > 0) {
				EventArrayAdapter tabAdapter;

				// Cleared first because this runs again for every query result; without it each
				// rebuild would duplicate the events.
				if (!allEvents.isEmpty()) {
					allEvents.clear();
				}
				if (!filter1Events.isEmpty()) {
					filter1Events.clear();
				}
				if (!filter2Events.isEmpty()) {
					filter2Events.clear();
				}

				Calendar nowCal = Calendar.getInstance();
				nowCal.clear(Calendar.HOUR_OF_DAY);
				nowCal.clear(Calendar.MINUTE);
				nowCal.clear(Calendar.SECOND);
				nowCal.clear(Calendar.MILLISECOND);
				// The past/upcoming split compares each start with this instant, to the
				// millisecond, not with midnight.
				java.util.Date filterDate = new Date();

				// Safe to read the first row here because the count is above zero. The do-while
				// handles it before the first moveToNext.
				mAllEvents.moveToFirst();
				
				FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "initEvents", "Load allEvents array");
				do {
					try {
						int pKeyId = mAllEvents.getInt(mAllEvents.getColumnIndex("ID"));
						int fullDay = mAllEvents.getInt(mAllEvents.getColumnIndex("FULL_DAY"));
						java.util.Date sectionDate;
						String start = mAllEvents.getString(mAllEvents.getColumnIndex("START"));
						String end = mAllEvents.getString(mAllEvents.getColumnIndex("END"));
						// The section header and the past/future split both come from START. A row
						// without a START, or whose START fails to parse, is skipped here entirely,
						// before any Event is built.
						if (FQUtils.isStringEmpty(start)) continue;
						sectionDate = Constants.QUERY_DATETIME_FORMAT.parse(start);

						int favId = mAllEvents.getInt(mAllEvents.getColumnIndex("FAVOURITE"));
						int calId = mAllEvents.getInt(mAllEvents.getColumnIndex("CALENDAR_ID"));
						
						Event event = new Event();

						event.setId(pKeyId);
						event.setTitle(mAllEvents.getString(mAllEvents.getColumnIndex("TITLE")));
						event.setTeaser(mAllEvents.getString(mAllEvents.getColumnIndex("TEASER")));
						event.setPlace(mAllEvents.getString(mAllEvents.getColumnIndex("PLACE")));
						event.setTicketInfo(mAllEvents.getString(mAllEvents.getColumnIndex("TICKET_INFO")));
						event.setDateDisplay("START_END");
						event.setStart(start);
						event.setEnd(end);
						event.setFullDay(fullDay);
						event.setFavouriteId(favId);
						event.setCalendarId(calId);
						event.setOrderBy(orderBy);
						
						if (!mUseCalendarFilters) {
							// With START ordering the header is the start date in the section
							// format, so two events on the same day carry the same header text.
							if ("START".equals(orderBy)) {
								allEvents.add(new SectionListItem(event, sectionDateSDF.format(sectionDate)));
						
							} else if ("TITLE".equals(orderBy)) {
								// The header is the upper-cased first character of the title, and
								// every digit collapses into the single "#" section. An empty
								// title gets no section.
								String sectChar = FQUtils.isStringEmpty(event.getTitle()) ? "" : event.getTitle().substring(0, 1).toUpperCase();
								if (sectChar.matches("[0-9]")) {
									sectChar = "#";
								}
								allEvents.add(new SectionListItem(event, sectChar));
							} else if ("ORDER".equals(orderBy)) {
								allEvents.add(new SectionListItem(event, ""));
							} else {
								allEvents.add(new SectionListItem(event, ""));
							}
						} else {
							// An event starting at 09:00 today, read at 10:00, goes to the past
							// tab. One starting at exactly the current instant fails the strict
							// comparison and goes to the upcoming tab.
							String sectionText = sectionDateSDF.format(sectionDate);
							// event in future go in filter2 array else filter1 array
							if (sectionDate.getTime() < filterDate.getTime()) {
								// load filter1 array here
								if ("START".equals(orderBy)) {
									filter1Events.add(new SectionListItem(event, sectionText));
							
								} else if ("TITLE".equals(orderBy)) {
									// Same title-initial rule as the single list: upper-cased
									// first character, digits become "#", and an empty title gets
									// an empty header.
									String sectChar = FQUtils.isStringEmpty(event.getTitle()) ? "" : event.getTitle().substring(0, 1).toUpperCase();
									if (sectChar.matches("[0-9]")) {
										sectChar = "#";
									}
									filter1Events.add(new SectionListItem(event, sectChar));
								} else if ("ORDER".equals(orderBy)) {
									filter1Events.add(new SectionListItem(event, ""));
								} else {
									filter1Events.add(new SectionListItem(event, ""));
								}
							} else {
								// load filter2 array here
								if ("START".equals(orderBy)) {
									filter2Events.add(new SectionListItem(event, sectionText));
							
								} else if ("TITLE".equals(orderBy)) {
									String sectChar = FQUtils.isStringEmpty(event.getTitle()) ? "" : event.getTitle().substring(0, 1).toUpperCase();
									if (sectChar.matches("[0-9]")) {
										sectChar = "#";
									}
									filter2Events.add(new SectionListItem(event, sectChar));
								} else if ("ORDER".equals(orderBy)) {
									filter2Events.add(new SectionListItem(event, ""));
								} else {
									filter2Events.add(new SectionListItem(event, ""));
								}
							}
						}

					} catch (ParseException e) {
						// A start that fails to parse is only logged. That row is dropped and the
						// loop goes on with the next row.
						e.printStackTrace();
					}
				} while (mAllEvents.moveToNext());
				
				if (!mUseCalendarFilters) {
					// The adapter gets an array copied from the list, so later edits to allEvents
					// only reach the screen on the next rebuild.
					SectionListItem[] itemList = allEvents.toArray(new SectionListItem[allEvents.size()]);
					tabAdapter = new EventArrayAdapter(this, R.id.cell2, itemList);
					sectionAdapter = new SectionListAdapter(getLayoutInflater(), tabAdapter);
					mAllList.setAdapter(sectionAdapter);
				} else {
					// Reverse the list of filter1 events for descending display
					Collections.reverse(filter1Events);
					
					// If the cursor comes back in ascending start order, the reversal puts the
					// most recent past event first.
					SectionListItem[] itemList = filter1Events.toArray(new SectionListItem[filter1Events.size()]);
					tabAdapter = new EventArrayAdapter(this, R.id.cell2, itemList);
					section1Adapter = new SectionListAdapter(getLayoutInflater(), tabAdapter);
					mFilter1List.setAdapter(section1Adapter);
					
					itemList = filter2Events.toArray(new SectionListItem[filter2Events.size()]);
					tabAdapter = new EventArrayAdapter(this, R.id.cell2, itemList);
					section2Adapter = new SectionListAdapter(getLayoutInflater(), tabAdapter);
					mFilter2List.setAdapter(section2Adapter);
				}
				
				if (!mUseCalendarFilters) {
					// A saved position of zero counts as none. Only with START ordering is a
					// starting position computed by FQUtils.getLastPos from the section dates; a
					// position saved by a tap is reused as it is.
					if (mAllLastPos == 0 && "START".equals(orderBy)) {
						mAllLastPos = FQUtils.getLastPos(mAllList, sectionAdapter, sectionDateSDF);
					}
					mAllList.setSelection(mAllLastPos);
				} else {
					// Each tab restores its own saved position, whether or not it is the tab
					// currently shown.
					mFilter1List.setSelection(mFilter1LastPos);
					mFilter2List.setSelection(mFilter2LastPos);
				}
			}
		}

		if (Constants.PACKAGE_TYPE == PackageType.BRONZE) {
			
		}
	}



	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// These lifecycle traces log at WARN, a higher level than the DEBUG ones elsewhere.
		FQUtils.logEvent(Log.WARN, "CalendarActivity", "onDestroy", "Enter");

		// Closes the stats view opened in onCreate and posts the collected stats.
		FQUtils.writeToStats("end", "mobile", "calendar");
		FQUtils.postStats(this);
	}
	
	@Override
	public void onStart() {

		super.onStart();
		FQUtils.logEvent(Log.WARN, "CalendarActivity", "onStart", "Enter");

		// Banner rotation runs only between onStart and onStop.
		bannerView.startBanners();
		
		FQUtils.updateLocale(null);

	}

	@Override
	public void onResume() {
		super.onResume();
		FQUtils.logEvent(Log.WARN, "CalendarActivity", "onResume", "Enter");
	}
	
	@Override
	public void onRestart() {

		super.onRestart();
		FQUtils.logEvent(Log.WARN, "CalendarActivity", "onRestart", "Enter");
		
	}

	@Override
	public void onPause() {
		super.onPause();
		FQUtils.logEvent(Log.WARN, "CalendarActivity", "onPause", "Enter");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FQUtils.logEvent(Log.WARN, "CalendarActivity", "onStop", "Enter");

		bannerView.stopBanners();
		
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {

		boolean returnVal = true;
		// The search key jumps the activity's own list to the top and is reported as handled.
		// Every other key goes to the default handling.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keycode == KeyEvent.KEYCODE_SEARCH)) {
			ListView lv = this.getListView();
			lv.setSelection(0);
		} else {
			returnVal = super.onKeyDown(keycode, event);
		}
		return returnVal;
	}

	/*
	 * SEGMENTED RADIO GROUP METHODS
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		ListAdapter tabAdapter;
		int listSize = 0;
		
		FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "onCheckedChanged", "Enter");

		// Each tab shows its layout only when its list has an adapter with rows, hides it
		// otherwise, and always hides the other tab. Any other checked ID changes nothing.
		if (checkedId == R.id.calendar_tab1_button) {
			FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "onCheckedChanged", "calendar_tab1_button");

			tabAdapter = mFilter1List.getAdapter();
			if (tabAdapter != null) {
				listSize = tabAdapter.getCount();
				if (listSize > 0) {
					mFilter1Layout.setVisibility(View.VISIBLE);
				} else {
					mFilter1Layout.setVisibility(View.GONE);
				}
			} else {
				mFilter1Layout.setVisibility(View.GONE);
			}

			mFilter2Layout.setVisibility(View.GONE);

		} else if (checkedId == R.id.calendar_tab2_button) {
			FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "onCheckedChanged", "calendar_tab2_button");

			tabAdapter = mFilter2List.getAdapter();
			if (tabAdapter != null) {
				listSize = tabAdapter.getCount();
				if (listSize > 0) {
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

	/**
	 * Empty; row taps are served by onListItemClick and the two listeners set in onCreate.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Event event = null;
		Intent i = new Intent();
		i.setClassName(this.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Details");

		// Only the activity's own list is handled here, and header rows are ignored. Unlike the
		// filter tabs, this path also forwards the button icon to the details screen.
		if (l == mAllList && !sectionAdapter.isSection(position)) {
			Object o = l.getItemAtPosition(position);
			event = (Event) ((SectionListItem) o).item;
			mAllLastPos = l.getFirstVisiblePosition();
		}
		if (event != null && i != null) {
			i.putExtra("ID", event.getId());
			if (mParams.containsKey("BUTTON_ICON_BITMAP")) {
				i.putExtra("BUTTON_ICON_BITMAP", (Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
			}
			startActivity(i);
		}

	}

	/*
	 * MISCELLANEOUS PRIVATE METHODS
	 */
	
	SimpleDateFormat sectionDateSDF;

	// Maps (month - 1) to the set of days that have an entry in the cursor
	private HashMap<Integer, HashMap<Integer, Integer>> makeStateOverlay(Cursor c) {

		// Returns null for a null or empty cursor. Each JULIAN_DATE is split on dashes and its
		// first three parts go to the deprecated year, month, day constructor. For example,
		// "2024-03-15" gives getMonth() 3, so day 15 is stored under key 2 with value 1. A
		// non-numeric part throws NumberFormatException.
		if (c != null && c.getCount() > 0) {

			String[] dateSplit;
			java.sql.Date date;
			HashMap<Integer, HashMap<Integer, Integer>> overlay = new HashMap<Integer, HashMap<Integer, Integer>>();
			c.moveToFirst();
			while (!c.isAfterLast()) {

				dateSplit = c.getString(c.getColumnIndex("JULIAN_DATE")).split("-");

				// Values with fewer than three dash-separated parts are skipped.
				if (dateSplit.length >= 3) {

					date = new java.sql.Date(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1]), Integer.parseInt(dateSplit[2]));

					if (!overlay.containsKey(date.getMonth() - 1)) {
						overlay.put(date.getMonth() - 1, new HashMap<Integer, Integer>());
					}

					if (!overlay.get(date.getMonth() - 1).containsKey(date.getDate())) {
						overlay.get(date.getMonth() - 1).put(date.getDate(), 1);
					}
				}

				c.moveToNext();
			}
			// The cursor is rewound so the caller can read it again from the start.
			c.moveToFirst();

			return overlay;
		}

		return null;
	}

	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
		
		// GET_ALL_EVENTS feeds the list, and its cursor is closed here right after initEvents
		// copies the rows. Adding or removing a personal event only logs and does not reload the
		// list.
		switch(queryId) {
		
			case GET_ALL_EVENTS:
				
				if (qryResult != null) {
					initEvents(qryResult);
					qryResult.close();
				}
				break;
				
			case ADD_MY_EVENT:
			case DELETE_MY_EVENT:

				FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "doAsyncCRUDCallback", "run getAllEvents");
				break;
				
			default:
				
				FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "doAsyncCRUDCallback", "default: " + queryId);
				
				break;
		}
	}

	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION action, AsyncUpdate.ASYNC_RETURN_CODE success, ContentValues cv) {
		
		mParams.getString(mParams.getString("BUTTON_CONFIG"));
		
		// Runs whatever the sync's return code is, so the events query starts even if the sync did
		// not succeed. The sort key travels under the BUTTON_CONFIG key.
		ContentValues cvEvents = new ContentValues();
		cvEvents.put("PROGRESS_BAR", 1);
		cvEvents.put("BUTTON_CONFIG", orderBy);
		
		
		new AsyncCRUD(this, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_ALL_EVENTS, cvEvents).run();

	}


}
