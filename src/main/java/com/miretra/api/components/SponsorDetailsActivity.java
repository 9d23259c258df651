/*
 * Shows one sponsor in four tabs switched by a segmented radio group: an HTML description with a
 * logo, past events, upcoming events, and a list of pages whose bodies open in a pop-in dialog.
 * init takes the launch Bundle, stores it, and starts three AsyncCRUD queries that share one set
 * of values. Each result comes back to doAsyncCRUDCallback and is routed by query id to the tab it
 * fills, so the handling does not depend on the order in which results arrive. init relies on the
 * context and views that onCreate sets up, so it must run after onCreate. Tapping an event opens a
 * details activity; the list's scroll position is saved on that tap and restored when the event
 * lists are rebuilt.
 */
package com.miretra.api.components;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.Constants;
import com.miretra.api.Event;
import com.miretra.api.EventArrayAdapter;
import com.miretra.api.EventMedia;
import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;
import com.miretra.widgets.sectionedlist.SectionListAdapter;
import com.miretra.widgets.sectionedlist.SectionListItem;
import com.makeramen.segmented.SegmentedRadioGroup;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the callback for its own queries and as the listener of the tab
 * selector.
 */
public class SponsorDetailsActivity extends ListActivity 
implements AsyncCRUDCallback, RadioGroup.OnCheckedChangeListener { 

    private EventArrayAdapter arrayAdapter;
    private BannerImageView bannerView;
    private FacebookButton facebookBtn;
    private TwitterButton twitterBtn;
    private ArrayList<EventMedia> mEventMediaList;
    private ImageView mVideoIcon;
	/**
	 * Holds the application context from Globals rather than this activity, and is passed to every
	 * AsyncCRUD query.
	 */
	private Context context;
	
	/**
	 * Only one tab layout is meant to be visible at a time, as set by onCheckedChanged;
	 * mNoListItems takes the place of a list tab whose list is empty or has no adapter.
	 */
	private ViewGroup mTab1Layout;
	private ViewGroup mTab2Layout;
	private ViewGroup mTab3Layout;
	private ViewGroup mTab4Layout;
	private TextView mNoListItems;
	private WebView mTab1;
	/**
	 * This is the ListActivity's own list, so its taps reach onListItemClick instead of a listener
	 * set here.
	 */
	private ListView mTab2List;
	private ListView mTab3List;
	private ListView mTab4List;
	
	/**
	 * These adapters add date section headers to the event rows, so click code must check
	 * isSection before treating a row as an event.
	 */
	private SectionListAdapter mTab2SectAdapter;
	/**
	 * Past events go in the tab 2 list and upcoming ones in the tab 3 list; both lists are created
	 * once and cleared before each refill.
	 */
	private ArrayList<SectionListItem> mTab2SectList;
	private SectionListAdapter mTab3SectAdapter;
	private ArrayList<SectionListItem> mTab3SectList;

    private Animation animPopIn;
    private Animation animPopOut;
    /**
     * The generic dialog overlay, set up once in onCreate as a read-only HTML viewer and reused
     * for every page tapped in tab 4.
     */
    private ViewGroup dialogLayout;
	
	/**
	 * Each field holds the first visible position saved when a row was tapped; 0 means nothing is
	 * saved yet, so the event lists ask FQUtils.getLastPos for a starting position instead.
	 */
	private int mTab2LastPos;
	private int mTab3LastPos;
	private int mTab4LastPos;
	
	private static final int TAB1 = 1;
	private static final int TAB2 = 2;
	private static final int TAB3 = 3;
	private static final int TAB4 = 4;
	
	/**
	 * The launch Bundle. The sponsor detail result reads its TYPE and ICON entries, so it has to
	 * be stored before the queries run.
	 */
	private Bundle mParams;
	/**
	 * Stays 0 when the Bundle has no ID; the same value goes to all three queries and to both
	 * stats records.
	 */
	private int mSponsorId;
	
	private String sponsorTitle;
	
	private SegmentedRadioGroup vTabSelect;
    
	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
   
		// The app context must be checked or set in Globals before it is read back into the
		// context field that init's queries use.
		Globals.checkAppContext(getApplicationContext());
		context = Globals.getAppContext();

		setContentView(R.layout.sponsor_detail_layout);
		
        // The banner is created in code and hosted in lower_banner_layout; onStart and onStop
        // start and stop it.
        bannerView = new BannerImageView(this);

        FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
        bannerLayout.addView(bannerView);
        
        animPopIn = AnimationUtils.loadAnimation(this, R.anim.popin);
        animPopOut = AnimationUtils.loadAnimation(this, R.anim.popout);
        
        // Only the web view and the Close button stay usable in the dialog, so it works as a
        // viewer: the hint and edit box are hidden and submit is made invisible.
        dialogLayout = (ViewGroup)findViewById(R.id.generic_dialog_layout);
        TextView dialogHint = (TextView)findViewById(R.id.generic_dialog_hint);
        EditText dialogEdit = (EditText)findViewById(R.id.generic_dialog_edittext);
        WebView dialogWeb = (WebView)findViewById(R.id.generic_dialog_webview);
        dialogHint.setVisibility(View.GONE);
        dialogEdit.setVisibility(View.GONE);
        dialogWeb.setVisibility(View.VISIBLE);
        
        Button dialogSubmit = (Button)findViewById(R.id.generic_dialog_submit);
        Button dialogCancel = (Button)findViewById(R.id.generic_dialog_cancel);
        dialogSubmit.setVisibility(View.INVISIBLE);
        dialogCancel.setText("Close");
        dialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View v) {
				// Plays the pop-out animation and then hides the overlay at once.
				dialogLayout.startAnimation(animPopOut);
				dialogLayout.setVisibility(View.GONE);
			}
        });
        
        sponsorTitle = "";
        
        mTab1Layout = (ViewGroup) findViewById(R.id.tab1_layout);
        mTab2Layout = (ViewGroup) findViewById(R.id.tab2_layout);
        mTab3Layout = (ViewGroup) findViewById(R.id.tab3_layout);
        mTab4Layout = (ViewGroup) findViewById(R.id.tab4_layout);
        mNoListItems = (TextView) findViewById(R.id.no_list_items);
        // getListView returns the ListView that a ListActivity layout must provide under the
        // platform list id.
        mTab2List = getListView();
        mTab3List = (ListView) findViewById(R.id.tab3_list);
        mTab4List = (ListView) findViewById(R.id.tab4_list);
        
        // A tap on a header leaves event null, so nothing starts. A tap on an event opens the
        // activity named from the PACKAGE_NAME global plus ".Details", passes the event id as ID,
        // and saves the scroll position for the next rebuild.
        mTab3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	
	    			Event event = null;
	    			Intent i = new Intent();
	    			i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Details");
	    				
	    			if ( !mTab3SectAdapter.isSection(position) ) {
	    				Object o = parent.getItemAtPosition(position);
	    				event = (Event) ((SectionListItem)o).item;
	    				mTab3LastPos = parent.getFirstVisiblePosition();
	    			}
	    		
		    		if (event != null && i != null) {
		                i.putExtra("ID", event.getId());  
		                startActivity(i); 
		    		}
            }
        });
        
        // SimpleCursorAdapter.getItem returns the shared cursor already moved to the tapped row,
        // so the TITLE and BODY reads below come from that page.
        mTab4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	
	    			Cursor c = (Cursor) mTab4List.getAdapter().getItem(position);
	    			c.getInt(c.getColumnIndex("PAGE_ID"));
	    			String title = c.getString(c.getColumnIndex("TITLE"));
	    			String body = c.getString(c.getColumnIndex("BODY"));
	    		
	    	        TextView dialogTitle = (TextView)findViewById(R.id.generic_dialog_title);
	    	        WebView dialogBody = (WebView)findViewById(R.id.generic_dialog_webview);
	    	        dialogBody.setVisibility(View.VISIBLE);
	    	        dialogTitle.setText(title);
	    	        
	    	        // These settings are applied again on every tap, on the one web view that the
	    	        // dialog shares.
	    	        WebSettings webSettings = dialogBody.getSettings();
	    	        webSettings.setSavePassword(false);
	    	        webSettings.setSaveFormData(false);
	    	        webSettings.setJavaScriptEnabled(true);
	    	        webSettings.setSupportZoom(true);
	    	        webSettings.setBuiltInZoomControls(true);
	    	        
	    	        // The body is handed to loadData, so the characters ', # and % are
	    	        // percent-encoded first. For example, "50% off #1" becomes "50%25 off %231".
	    	        // When the body is empty the web view keeps whatever it loaded last, while the
	    	        // title still changes.
	    	        if (! FQUtils.isStringEmpty(body)) {
	    	        	int len = body.length();
	    	        	// The 100 extra characters leave room for escapes, each of which turns one
	    	        	// character into three; the builder grows further if it needs to.
	    	        	StringBuilder buf = new StringBuilder(len + 100);
	    	        	for(int i=0; i<len; i++) {
	    	        		char chr = body.charAt(i);
	    	        		switch(chr) {
	    	        		case '\'': buf.append("%27"); break;
	    	        		case '#': buf.append("%23"); break;
	    	        		case '%': buf.append("%25"); break;
	    	        		default:
	    	        			buf.append(chr);
	    	        		}
	    	        	}
	    	        	String fixedHTML = buf.toString();
	    	        	
	    	        	String wvHtml="<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + fixedHTML + "</body></html>";
	    	        	dialogBody.loadData(wvHtml, "text/html", "utf-8");
	    	        }
					// The dialog opens whether or not a body was loaded. The list position is
					// saved after the animation starts.
					dialogLayout.setVisibility(View.VISIBLE);
					dialogLayout.startAnimation(animPopIn);

					mTab4LastPos = parent.getFirstVisiblePosition();

	    		
	    		}
        });

        // These lists are reused by every GET_ALL_EVENTS result, so the adapters built from them
        // can be rebuilt.
        mTab2SectList = new ArrayList<SectionListItem>();
        mTab3SectList = new ArrayList<SectionListItem>();
        
        vTabSelect = (SegmentedRadioGroup) findViewById(R.id.sponsor_tabselect);
        // Tab changes go to onCheckedChanged. No tab layout visibility is changed here, so the
        // layout decides what shows first.
        vTabSelect.setOnCheckedChangeListener(this);
        
    }	            

	@Override
	public void onRestart() {
		super.onRestart();
		
		FQUtils.logEvent(Log.WARN, "SponsorDetailsActivity", "onRestart", "Enter");
	}
	    
    /**
     * An ID entry, if present, becomes the sponsor id. The detail, events and pages queries are
     * then started with the same app id and sponsor id values.
     */
    public void init(Bundle params) {
    	mParams = params;

		if (params.containsKey("ID")) {
			mSponsorId = params.getInt("ID");
		}

    	ContentValues cvDB = new ContentValues();
    	cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
    	cvDB.put("sponsorId", mSponsorId);

    	AsyncCRUD getSponsorDetails = new AsyncCRUD(context, 
				this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_SPONSOR_DETAIL, cvDB);
		getSponsorDetails.run();
    	
    	AsyncCRUD getSponsorEvents = new AsyncCRUD(context, 
				this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_ALL_EVENTS, cvDB);
    	getSponsorEvents.run();

    	AsyncCRUD getSponsorPages = new AsyncCRUD(context, 
				this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_ALL_PAGES, cvDB);
    	getSponsorPages.run();

		// Records a view of this sponsor; onDestroy records the matching end with the same id.
		FQUtils.writeToStats("view", "mobile", "sponsor", ""+mSponsorId);
    }

	// lifecycle methods
    
	@Override
	public void onStart() {
		super.onStart();
		FQUtils.logEvent(Log.WARN, "SponsorDetailsActivity", "onStart", "Enter");
        // images are visible, so start the image hopping
        bannerView.startBanners(); 
	}
    
	@Override
    public void onResume() {
    	super.onResume();
    }
    
	@Override
	public void onStop() {
		super.onStop();
		FQUtils.logEvent(Log.WARN, "SponsorDetailsActivity", "onStop", "Enter");
        // Banner rotation stops while the activity is hidden and starts again in onStart.
        bannerView.stopBanners();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The end record for the view logged in init.
		FQUtils.writeToStats("end", "mobile", "sponsor", ""+mSponsorId);
	}

    @Override 
    public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
    	FQUtils.logEvent(Log.DEBUG, "SponsorDetailsActivity", "doAsyncCRUDCallback", "queryId: " + queryId);
    	
        // A null cursor is ignored for every query id, so the tab it would fill keeps its current
        // content.
        if ( qryResult == null ) return;
        
        switch (queryId) {
	        case GET_SPONSOR_DETAIL:  // Tab1.

        		qryResult.moveToFirst();
	        	// The result of moveToFirst guards an empty cursor: with no row, nothing on the
	        	// detail tab changes.
	        	if ( qryResult.moveToFirst() ) {
	    			TextView tvTitle = (TextView) findViewById(R.id.title);
	    			ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
	        		// The heading type text and icon come from the launch Bundle, not from the
	        		// query row.
	        		tvTitle.setText(mParams.getString("TYPE"));
	        		ivIcon.setImageBitmap((Bitmap) mParams.get("ICON"));
	        		
	        		TextView tvHeadingTitle = (TextView) findViewById(R.id.detail_heading_title);
	        		sponsorTitle = qryResult.getString(qryResult.getColumnIndex("TITLE"));
	        		tvHeadingTitle.setText(sponsorTitle);

	        		String descText = qryResult.getString(qryResult.getColumnIndex("DESC"));
		        	mTab1 = (WebView) findViewById(R.id.sponsor_info);
			        if (! FQUtils.isStringEmpty(descText)) {
			        	String wvHtml = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + descText + "</body></html>";
			        	try {
			                // The whole page is URL-encoded for loadData. URLEncoder encodes
			                // spaces as "+", so those are turned back into spaces; for example, "a
			                // b" becomes "a+b" and then "a b". A literal "+" was encoded as %2B
			                // and is kept.
			                mTab1.loadData(URLEncoder.encode(wvHtml, "utf-8").replaceAll("\\+", " "),
			                		"text/html", "utf-8");
			                
			        	} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
			        }	

		        	ImageView ivSponsorLogo = (ImageView) findViewById(R.id.sponsor_logo);

		        	String sponsorLogo = qryResult.getString(qryResult.getColumnIndex("LOGO"));

	        		if (! FQUtils.isStringEmpty(sponsorLogo)) {
				        try {
							JSONObject logoJObj = new JSONObject(sponsorLogo);
					        // A LOGO JSON object without a url key leaves the switch here, and the
					        // logo view keeps its layout visibility.
					        if (! logoJObj.has("url")) break;
					        	String logoUrl = logoJObj.getString("url");
					        	if (! FQUtils.isStringEmpty(logoUrl)) {
					        		ivSponsorLogo.setImageBitmap(ImageHelper.getThumbnailBitmap(logoUrl, 0));
					        		ivSponsorLogo.setVisibility(View.VISIBLE);
					        	} else {
					        		ivSponsorLogo.setVisibility(View.GONE);
					        	}
						} catch (JSONException e) {
							e.printStackTrace();
						}
	        		} else {
					        		ivSponsorLogo.setVisibility(View.GONE);
	        		}
	        	}
	        break;
        
	        case GET_ALL_EVENTS:  // Tab2, Tab3.

		        ArrayList<Bundle> tabFilters = new ArrayList<Bundle>(4);

		        Bundle tab1Filter = new Bundle();
		        Bundle tab2Filter = new Bundle();
		        Bundle tab3Filter = new Bundle();
		        Bundle tab4Filter = new Bundle();

		        tab2Filter.putInt("ID", 2);
		        tab2Filter.putString("TEXT", "Results");
		        tab2Filter.putString("TYPE", "events");
		        tab2Filter.putString("FIELD", "teaser");
		        tab2Filter.putString("RULE", "NOT_NULL");

		        tab3Filter.putInt("ID", 3);
		        tab3Filter.putString("TEXT", "Results");
		        tab3Filter.putString("TYPE", "events");
		        tab3Filter.putString("FIELD", "teaser");
		        tab3Filter.putString("RULE", "IS_NULL");

		        tabFilters.add(tab2Filter);
		        tabFilters.add(tab3Filter);

		        // Only a non-empty result rebuilds the event lists. An empty one leaves the
		        // previous adapters, or none on the first load, which onCheckedChanged then shows
		        // as the no-items text.
		        if (qryResult.getCount() > 0) { 

	        		if (! mTab2SectList.isEmpty()) {
	        			mTab2SectList.clear();
	        		}
	        		if (! mTab3SectList.isEmpty()) {
	        			mTab3SectList.clear();
	        		}

			        // The current time is read once, so every row is compared against the same
			        // moment.
			        long nowDttm = new Date().getTime();
			        
				    // Each event's section label is its start date formatted with the
				    // calendar_date_format string.
				    SimpleDateFormat sectionDateSDF = new SimpleDateFormat(getString(R.string.calendar_date_format));
	   
				    qryResult.moveToFirst();
				   
				    /**
				     * go through all the items and filter the lists 
				     */

				    FQUtils.logEvent(Log.DEBUG, "SponsorDetailsActivity", "initEvents", "Load allEvents array");
					do {

						int pKeyId, fullDay, favId, calId;
						String start, end;
						Event event;
						SectionListItem item;

						try {
							// A ParseException from any row is caught inside the loop, so only
							// that row is dropped.
							pKeyId = qryResult.getInt(qryResult.getColumnIndex("ID"));
			    			fullDay = qryResult.getInt(qryResult.getColumnIndex("FULL_DAY"));
			    			start = qryResult.getString(qryResult.getColumnIndex("START"));
			    			end = qryResult.getString(qryResult.getColumnIndex("END"));
			    			// If START is missing or cannot be parsed, only this row is skipped, and
			    			// the loop goes on with the next one.
			    			if (FQUtils.isStringEmpty(start)) continue;
			    			Date sectionDate = Constants.QUERY_DATETIME_FORMAT.parse(start);
			    			favId = qryResult.getInt(qryResult.getColumnIndex("FAVOURITE"));
							calId = qryResult.getInt(qryResult.getColumnIndex("CALENDAR_ID"));

							event = new Event();

							event.setId(pKeyId);
					    	event.setTitle(qryResult.getString(qryResult.getColumnIndex("TITLE")));
					    	event.setTeaser(qryResult.getString(qryResult.getColumnIndex("TEASER")));
					    	event.setPlace(qryResult.getString(qryResult.getColumnIndex("PLACE")));
					    	event.setTicketInfo(qryResult.getString(qryResult.getColumnIndex("TICKET_INFO")));
					    	event.setDateDisplay("START_END");
					    	event.setStart(start);
					    	event.setEnd(end);
			    			event.setFullDay(fullDay);
			    			event.setFavouriteId(favId);
			    			event.setCalendarId(calId);
					    	
			    			item = new SectionListItem(event, sectionDateSDF.format(sectionDate));

							// Events that started before now go to tab 2, and the rest go to tab
							// 3. An event that started an hour ago lands in tab 2, while one
							// starting exactly now lands in tab 3, because the test is strictly
							// less-than.
							if (sectionDate.getTime() < nowDttm) {
				    			mTab2SectList.add(item);
							} else {
				    			mTab3SectList.add(item);
							}
						
						} catch (ParseException e) {
							e.printStackTrace();
						}
			        	
						
			        } while (qryResult.moveToNext());
					
					// Each adapter is built from an array snapshot of its list, so a later refill
					// needs a new adapter, which is made here every time.
					SectionListItem[] itemList = mTab2SectList.toArray(new SectionListItem[mTab2SectList.size()]);
					EventArrayAdapter tabAdapter = new EventArrayAdapter(this, R.id.cell2, itemList);
					mTab2SectAdapter = new SectionListAdapter(getLayoutInflater(), tabAdapter);
					mTab2List.setAdapter(mTab2SectAdapter);
					
					SectionListItem[] itemList1 = mTab3SectList.toArray(new SectionListItem[mTab3SectList.size()]);
					EventArrayAdapter tabAdapter1 = new EventArrayAdapter(this, R.id.cell2, itemList1);
					mTab3SectAdapter = new SectionListAdapter(getLayoutInflater(), tabAdapter1);
					mTab3List.setAdapter(mTab3SectAdapter);

					// A position saved by an earlier tap is restored as it is; otherwise a
					// starting position is computed from the list and the same date format.
					if (mTab2LastPos == 0) {
						mTab2LastPos = FQUtils.getLastPos(mTab2List, mTab2SectAdapter, sectionDateSDF);
					}
					mTab2List.setSelection(mTab2LastPos);

					if (mTab3LastPos == 0) {
						mTab3LastPos = FQUtils.getLastPos(mTab3List, mTab3SectAdapter, sectionDateSDF);
					}
					mTab3List.setSelection(mTab3LastPos);
					
		        }									
	        break;	        
	       
	        case GET_ALL_PAGES:  // Tab4.
	        	
	  		  	// Lets the activity manage this cursor's lifecycle. The adapter reads from it for
	  		  	// as long as tab 4 is shown and tapped.
	  		  	startManagingCursor(qryResult);
	  		  									
	  		  	// Only TITLE is bound to each row; the page body is read from the cursor when the
	  		  	// row is tapped.
	  		  	String[] fromCol = { "TITLE" };
	  		  	int[] toCell = { R.id.cell1 };
	  		  									
	  			// SimpleCursorAdapter requires the cursor to include an _id column.
	  			SimpleCursorAdapter tab4Adapter = new SimpleCursorAdapter(
	  					this, R.layout.sponsor_list_row, qryResult, fromCol, toCell);
	  		  									
	  			mTab4List.setAdapter(tab4Adapter);
	  		    									
	        break;
        }
    }

    /**
     * Shows the tab whose button is checked. A list tab is shown only when its list has an adapter
     * with at least one row; otherwise the no-items text is shown in its place. Selecting tab 1
     * always hides the no-items text.
     */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	
    	FQUtils.logEvent(Log.DEBUG, "SponsorDetailsActivity", "onCheckedChanged", "Enter");
    	
    	if (checkedId == R.id.tab1_button) {
    		mTab1Layout.setVisibility(View.VISIBLE);
    		mTab2Layout.setVisibility(View.GONE);
    		mTab3Layout.setVisibility(View.GONE);
    		mTab4Layout.setVisibility(View.GONE);
    		mNoListItems.setVisibility(View.GONE);
    		
		} else if (checkedId == R.id.tab2_button) {
			
			ListAdapter tab2Adapter = mTab2List.getAdapter();
			if (tab2Adapter != null) {
				int listSize = tab2Adapter.getCount();
    			if (listSize > 0) {
        			mTab2Layout.setVisibility(View.VISIBLE);
        			mNoListItems.setVisibility(View.GONE);
    			} else {
            		mNoListItems.setText(getString(R.string.no_list_items));
        			mNoListItems.setVisibility(View.VISIBLE);
        			mTab2Layout.setVisibility(View.GONE);
    			}
			} else {
        		mNoListItems.setText(getString(R.string.no_list_items));
    			mNoListItems.setVisibility(View.VISIBLE);
    			mTab2Layout.setVisibility(View.GONE);
			}        			
			
    		// The other three tab layouts are hidden after the checks, whatever the list state
    		// was.
    		mTab1Layout.setVisibility(View.GONE);
    		mTab3Layout.setVisibility(View.GONE);
    		mTab4Layout.setVisibility(View.GONE);
    		
		} else if (checkedId == R.id.tab3_button) {
			ListAdapter tabAdapter = mTab3List.getAdapter();
			if (tabAdapter != null) {
				int listSize = tabAdapter.getCount();
    			if (listSize > 0) {
        			mTab3Layout.setVisibility(View.VISIBLE);
        			mNoListItems.setVisibility(View.GONE);
    			} else {
            		mNoListItems.setText(getString(R.string.no_list_items));
        			mNoListItems.setVisibility(View.VISIBLE);
        			mTab3Layout.setVisibility(View.GONE);
    			}
			} else {
        		mNoListItems.setText(getString(R.string.no_list_items));
    			mNoListItems.setVisibility(View.VISIBLE);
    			mTab3Layout.setVisibility(View.GONE);
			}
			
    		// Same pattern as tab 2, applied to the upcoming-events list.
    		mTab1Layout.setVisibility(View.GONE);
    		mTab2Layout.setVisibility(View.GONE);
    		mTab4Layout.setVisibility(View.GONE);
	
		} else if (checkedId == R.id.tab4_button) {

			ListAdapter tabAdapter = mTab4List.getAdapter();
			if (tabAdapter != null) {
				int listSize = tabAdapter.getCount();
				if (listSize > 0 ) {
        			mTab4Layout.setVisibility(View.VISIBLE);
        			mNoListItems.setVisibility(View.GONE);
    			} else {
            		mNoListItems.setText(getString(R.string.no_list_items));
        			mNoListItems.setVisibility(View.VISIBLE);
        			mTab4Layout.setVisibility(View.GONE);
    			}
			} else {
        		mNoListItems.setText(getString(R.string.no_list_items));
    			mNoListItems.setVisibility(View.VISIBLE);
    			mTab4Layout.setVisibility(View.GONE);
			}        			
			
    		// Same pattern again, for the pages list of tab 4.
    		mTab1Layout.setVisibility(View.GONE);
    		mTab2Layout.setVisibility(View.GONE);
    		mTab3Layout.setVisibility(View.GONE);
	
		}
    }

	/**
	 * The platform calls this for the activity's own list, mTab2List. Tab 3 taps normally reach
	 * the listener set in onCreate, but the tab 3 branch here handles them the same way.
	 */
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		
		Event event = null;
		Intent i = new Intent();

		if ((l == mTab2List) || (l == mTab3List))	{
    		i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Details");
			if (l == mTab2List) {
	    		// Header rows are skipped. For an event row, the first visible position is saved
	    		// so the next rebuild can scroll back to it.
	    		if (! mTab2SectAdapter.isSection(position)) {
	    			Object o = l.getItemAtPosition(position);
	    			event = (Event) ((SectionListItem)o).item;
		    		mTab2LastPos = l.getFirstVisiblePosition();
	    		}
	    	} else if (l == mTab3List) {
	    		if (! mTab3SectAdapter.isSection(position)) {
		    		Object o = l.getItemAtPosition(position);
		    		event = (Event) ((SectionListItem)o).item;
		    		mTab3LastPos = l.getFirstVisiblePosition();
	    		}
	    	}
			
    		// Nothing starts when a header was tapped; otherwise the event id travels as the ID
    		// extra to the details activity.
    		if (event != null && i != null) {
                i.putExtra("ID", event.getId());  
                startActivity(i); 
    		}
		}
	}    
    
}
