/*
 * Shows one event's details screen. init(Bundle) reads the event id and starts three asynchronous
 * queries: detail, place and media. doAsyncCRUDCallback fills the views as each result arrives,
 * and the media result in turn starts a photo query for the cover flow. The detail result also
 * wires the favourite star (which adds or removes the event in the device calendar and records
 * that through another query), the ticket button and the Facebook and Twitter share buttons.
 * eventTitle, eventDate and eventPlace are set by callbacks and read later by click handlers;
 * tweeting goes through tweetMsg, onResume and onClickEventDialog.
 */
package com.miretra.api.components;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.api.BannerImageView;
import com.miretra.api.CalendarEvent;
import com.miretra.api.Constants;
import com.miretra.api.CoverFlow;
import com.miretra.api.EventMedia;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.FeatureButton;
import com.miretra.api.Globals;
import com.miretra.api.ImageAdapter;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Acts as its own callback for every AsyncCRUD it starts, so all query results come back through
 * doAsyncCRUDCallback; the DialogInterface click hook does nothing.
 */
public class DetailsActivity extends MireTraActivity implements AsyncCRUDCallback, DialogInterface.OnClickListener {
	
	/**
	 * Event being shown; 0 when the params bundle has no ID, and used as-is in stats, the star tag
	 * and the share buttons.
	 */
	private int							mEventId;
	/**
	 * Application context, not the activity; dialogs and toasts below use DetailsActivity.this
	 * instead, which AlertDialog needs for its window.
	 */
	private Context						context;
	private CoverFlow					mCoverFlow;
	private ArrayList<EventMedia>		mEventMediaList;
	private Bundle						mParams;
	private Animation					animPopIn;
	private Animation					animPopOut;
	private ViewGroup					postMsgLayout;
	private TwitterButton				twitterBtn;
	private FacebookButton				facebookBtn;
	private String						eventTitle, eventDate, eventPlace;
	private BannerImageView				bannerView;
	private ImageView					mVideoIcon;
	/**
	 * Eastern date, Eastern time and Pacific time formatters, used only when mUsePTTimeZone is
	 * set; their patterns come from string resources.
	 */
	private SimpleDateFormat			etDateSdf, etTimeSdf, ptTimeSdf;
	/**
	 * When true, timed events show the Eastern date and time followed by the Pacific time, instead
	 * of one device-local format.
	 */
	boolean								mUsePTTimeZone;
	
	@Override	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Globals.checkAppContext(getApplicationContext());
		context = Globals.getAppContext();
		
		setContentView(R.layout.event_detail_layout);
		
		etDateSdf = new SimpleDateFormat(this.getString(R.string.et_date_format));
		etTimeSdf = new SimpleDateFormat(this.getString(R.string.et_time_format));
		ptTimeSdf = new SimpleDateFormat(this.getString(R.string.pt_time_format));
		// Zones are fixed here, so the same start instant prints three hours apart on etTimeSdf
		// and ptTimeSdf whatever the device zone is.
		etDateSdf.setTimeZone(TimeZone.getTimeZone("Canada/Eastern"));
		etTimeSdf.setTimeZone(TimeZone.getTimeZone("Canada/Eastern"));
		ptTimeSdf.setTimeZone(TimeZone.getTimeZone("Canada/Pacific"));
		mUsePTTimeZone = Globals.getGlobalBool("APP_GLOBALS", "USE_ET_PT_TIMEZONES");

		// The banner is added in code into the layout's frame; onStart and onStop start and stop
		// its rotation.
		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);		
		
		mCoverFlow = (CoverFlow) findViewById(R.id.event_gallery);
		// Empties or creates the shared media list, so the cover flow's size check later counts
		// only what is added for this screen.
		if(Globals.getEventMediaList() != null) {
			Globals.getEventMediaList().clear();
		} else {
			Globals.setEventMediaList(new ArrayList<EventMedia>());
		}
		
		// Event dialog controls
		animPopIn = AnimationUtils.loadAnimation(this, R.anim.popin);
		animPopOut = AnimationUtils.loadAnimation(this, R.anim.popout);
		postMsgLayout = (ViewGroup)findViewById(R.id.event_dialog_layout);
		
		// These start empty rather than null, so the calendar insert and share messages get a
		// blank if the place or detail result has not arrived yet.
		eventTitle = ""; eventPlace = "";		
	}

	@Override
	public boolean configure(int mode) {
		// Returns false for every mode; this screen does no mode-specific setup.
		return false;
	}

	@Override
	public void init() {

	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		FQUtils.logEvent(Log.WARN, "DetailsActivity", "onRestart", "Enter");
	}

	/**
	 * Needs onCreate to have run first, since it uses context and the views set up there. All
	 * three queries share one ContentValues holding the app id and event id. Each result is
	 * handled by query id in doAsyncCRUDCallback, so no step here waits on another.
	 */
	public void init(Bundle params) {
		mParams = params;
		mEventId = params.containsKey("ID") ? params.getInt("ID") : 0;
		
		ContentValues cvDB = new ContentValues();
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
		cvDB.put("event_id", mEventId);
		
		Feature calendarFeature = Globals.getAppFeature("calendar");
		
		TextView tvTitle = (TextView)this.findViewById(R.id.title);
		// Title and icon come from the launching button when given; otherwise the calendar
		// feature's icon is used, so that feature must exist in that case.
		if(params.containsKey("BUTTON_TEXT")) {
			tvTitle.setText(params.getString("BUTTON_TEXT"));
		} else {
			tvTitle.setText(R.string.event_title);
		}
		ImageView ivIcon = (ImageView)this.findViewById(R.id.title_icon);
		if(params.containsKey("BUTTON_ICON_BITMAP")) {
			ivIcon.setImageBitmap((Bitmap)params.get("BUTTON_ICON_BITMAP"));
		} else {
			ivIcon.setImageResource(calendarFeature.getIconResId());
		}

		/*
		 * Retrieve event information and show...
		 */
		AsyncCRUD getEventDetails = new AsyncCRUD(context, this, CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_DETAIL, cvDB); 
		getEventDetails.run();
		
		/*
		 * Retrieve place information and show...
		 */
		AsyncCRUD getEventPlace = new AsyncCRUD(context, this, CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_PLACE, cvDB); 
		getEventPlace.run();
		
		/*
		 * Retrieve media for selected event
		 */		
		AsyncCRUD getMediaDetails = new AsyncCRUD(context, this, CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_MEDIA, cvDB); 
		getMediaDetails.run();

		/*
		 *  Note that the user has viewed the event details screen
		 */
		FQUtils.writeToStats("view", "mobile","detail",String.valueOf(mEventId));
	}

	@Override
	public void onStart(){
		super.onStart();
		FQUtils.logEvent(Log.WARN, "DetailsActivity", "onStart", "Enter");
		
		bannerView.startBanners();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Check to see if we have just completed twitter auth...
		if(FQUtils.getSharedPreference(this.context, "TWITTER_AUTH", false)) {
			FQUtils.setSharedPreference(this.context, "TWITTER_AUTH", false);

			String authToken = FQUtils.getSharedPreference(this.context, "twitter_token", null);
			String authSecret = FQUtils.getSharedPreference(this.context, "twitter_secret", null);
			
			if(!FQUtils.isStringEmpty(authToken) && !FQUtils.isStringEmpty(authSecret)) {
				tweetMsg();
			}
		}
	}

	@Override
	public void onStop(){
		super.onStop();
		FQUtils.logEvent(Log.WARN, "DetailsActivity", "onStop", "Enter");
		
		// Stop the banner ad timer
		bannerView.stopBanners();
	}

	@Override
	public void onDestroy(){
		// Logs the "end" stat for the same event id as the "view" stat from init(Bundle); a screen
		// closed before init ran logs id 0.
		super.onDestroy();
		
		/*
		 *  Note that the user has finished viewing the event details screen
		 */
		FQUtils.writeToStats("end", "mobile", "detail", String.valueOf(mEventId));
	}	
	
	@Override
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
		FQUtils.logEvent(Log.DEBUG, "DetailsActivity", "doAsyncCRUDCallback", "queryId: " + queryId);
		// A null cursor is ignored entirely. Any other cursor is closed after its case, so click
		// handlers keep only values copied out of it, never the cursor.
		if(qryResult != null) {
			switch(queryId) {
				// Fills the heading, date, description, star, ticket and share controls from the
				// first row; an empty result leaves them as laid out.
				case GET_EVENT_DETAIL: {
					qryResult.moveToFirst();
					if (qryResult.moveToFirst()) {
						TextView tvHeadingTitle, tvHeadingTeaser, tvHeadingDate, tvHeadingTix;
						tvHeadingTitle = (TextView) findViewById(R.id.detail_heading_title);
						tvHeadingTeaser = (TextView) findViewById(R.id.detail_heading_teaser);
						tvHeadingDate = (TextView) findViewById(R.id.detail_heading_date);
						tvHeadingTix = (TextView) findViewById(R.id.detail_ticket_info);
						
						// Stored in the field because the star's click handler and the share
						// messages read it later.
						eventTitle = qryResult.getString(qryResult.getColumnIndex("TITLE"));
						tvHeadingTitle.setText(eventTitle);
						String teaser = qryResult.getString(qryResult.getColumnIndex("TEASER"));
						if(!FQUtils.isStringEmpty(teaser)) {
							tvHeadingTeaser.setText(teaser);
						} else {
							tvHeadingTeaser.setVisibility(View.GONE);
						}
						String ticketInfo = qryResult.getString(qryResult.getColumnIndex("TICKET_INFO"));
						if(!FQUtils.isStringEmpty(ticketInfo)) {
							tvHeadingTix.setVisibility(View.VISIBLE);
							tvHeadingTix.setText(ticketInfo);
						} else {
							tvHeadingTix.setVisibility(View.GONE);
						}
						
						Date startDate = null, endDate = null;
						int fullDayInt = qryResult.getInt(qryResult.getColumnIndex("FULL_DAY"));
						boolean isFullDay = false;
						// FULL_DAY equal to 1 selects the all-day path; any other value is treated
						// as a timed event.
						if (fullDayInt == 1) isFullDay = true;
						SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.date_format));
						SimpleDateFormat fullDayFormat = new SimpleDateFormat(context.getString(R.string.fullday_format));
						String dateStr = null;
						// Outside PT mode, dates are formatted in the device's zone.
						dateFormat.setTimeZone(TimeZone.getDefault());
						fullDayFormat.setTimeZone(TimeZone.getDefault());
						
						// START and END are parsed with the shared query format. A parse failure
						// skips the rest of the date display and leaves eventDate unchanged, but
						// the description and buttons are still set up below.
						try {
							String start = qryResult.getString(qryResult.getColumnIndex("START"));
							if (!FQUtils.isStringEmpty(start)) {
								startDate = Constants.QUERY_DATETIME_FORMAT.parse(start);
							}
							String end = qryResult.getString(qryResult.getColumnIndex("END"));
							if (!FQUtils.isStringEmpty(end)) {
								endDate = Constants.QUERY_DATETIME_FORMAT.parse(end);
							}
							
							// All-day events show "start - end" in the full-day pattern when both
							// dates parsed, and a fixed all-day label otherwise. A timed event
							// without a start leaves the date view untouched.
							if(isFullDay) {
								if((startDate != null) && (endDate != null)) {
									dateStr = fullDayFormat.format(startDate) + " - " + fullDayFormat.format(endDate);
								} else {
									dateStr = context.getString(R.string.all_day_event);
								}
								tvHeadingDate.setText(dateStr);
							} else if (startDate != null) {
								if(mUsePTTimeZone) {
									// The UTC calendar only carries the instant; the zones set on
									// the three formatters in onCreate decide what is printed. One
									// start gives the Eastern date, " - ", the Eastern time, "/",
									// and then the Pacific time three hours earlier.
									Calendar calDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
									calDate.setTime(startDate);
									dateStr = etDateSdf.format(calDate.getTime()) + " - " + etTimeSdf.format(calDate.getTime());
									String ptTime = ptTimeSdf.format(calDate.getTime());
									dateStr += "/" + ptTime;	//TODO: localize this?
									tvHeadingDate.setText(dateStr);
								} else {
									tvHeadingDate.setText(dateFormat.format(startDate));
								}
							}
							// eventDate takes whatever the date view now shows, so the share
							// messages below use the same text the user sees.
							eventDate = tvHeadingDate.getText().toString();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Copied so the star's click handler can capture them; they stay null when
						// missing or unparsable.
						Date calStart = startDate;
						Date calEnd = endDate;
						String descText = qryResult
								.getString(qryResult.getColumnIndex("DESCRIPTION"));
						WebView wvDescription = (WebView) findViewById(R.id.event_info);
						if (!FQUtils.isStringEmpty(descText)) {
							// The description is wrapped in a UTF-8 page only when non-empty;
							// otherwise the WebView keeps its layout content.
							String wvHtml = "<html>" +
									"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
									 "<body>" + descText + "</body></html>";
							try {
								// URLEncoder turns spaces into "+", which loadData's
								// percent-decoding would leave as literal plus signs, so they are
								// turned back into spaces. A real "+" in the text was already
								// encoded as %2B and survives.
								wvDescription.loadData(URLEncoder.encode(wvHtml, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						
						ImageView calBtn = (ImageView)findViewById(R.id.add_to_calendar);					
						twitterBtn = (TwitterButton)findViewById(R.id.twitter_post);
						facebookBtn = (FacebookButton)findViewById(R.id.facebook_post);
						Button buyBtn = (Button)findViewById(R.id.buy_ticket_btn);
						
						// FAVOURITE above 0 marks the event as saved, and CALENDAR_ID holds the
						// device calendar entry to remove later.
						int favId = qryResult.getInt(qryResult.getColumnIndex("FAVOURITE"));
						int calId = qryResult.getInt(qryResult.getColumnIndex("CALENDAR_ID"));
						// The tag holds the event id, positive if the event is a saved favourite and negative if not
						if(favId > 0) {
							calBtn.setImageResource(R.drawable.star_yellow);
							// Example: event 42 saved as calendar entry 7 gets the tag "42:7";
							// unsaved, it gets "-42:0".
							calBtn.setTag(mEventId + ":" + calId);
						} else {
							calBtn.setImageResource(R.drawable.star_white);
							calBtn.setTag((mEventId * -1) + ":" + 0);
						}
						// Set listener to add to or remove from the calendar
						calBtn.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// The app calendar's selection wins. A -1 there falls back to the
								// saved CALENDAR_PREF, and -1 after both means no calendar has
								// been chosen yet.
								int calPref = (int)Globals.getAppCalendar().getSelectedCalendar();
								if (calPref == -1) {
									calPref = FQUtils.getSharedPreference(context, "CALENDAR_PREF", -1);
								}
								FQUtils.logEvent(Log.DEBUG, "CalendarActivity", "onFavouriteClick", "calPref: " + calPref);
								if (calPref == -1) {

									// Builds parallel name and id lists so a dialog row index maps
									// to a calendar id.
									final ArrayList<CalendarEvent.CalendarListItem> myCalList = Globals.getAppCalendar().getCalendars();
									final ArrayList<CharSequence> calEntries = new ArrayList<CharSequence>();
									final ArrayList<Integer> calEntryValues = new ArrayList<Integer>();
									for (CalendarEvent.CalendarListItem cal : myCalList) {
										calEntries.add(cal.getCalendarName());
										calEntryValues.add((int) cal.getCalendarId());
									}
									CharSequence[] calPrefEntries = calEntries.toArray(new CharSequence[calEntries.size()]);
									final Integer[] calPrefEntryValues = calEntryValues.toArray(new Integer[calEntryValues.size()]);
									
									// If only one calendar available, set as the selected calendar
									if (calPrefEntryValues.length == 1) {
										Globals.getAppCalendar().setSelectedCalendar(calPrefEntryValues[0]);
										return;
									}
									
									if (calPrefEntryValues.length > 1) {

										AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
										builder.setTitle(R.string.calendar_not_setup_title);
										
										// Choosing a row stores that calendar at once, with no row
										// preselected; OK replays the tap, which then passes the
										// check above.
										builder.setSingleChoiceItems(calPrefEntries, -1, new DialogInterface.OnClickListener() {
										    @Override
										    public void onClick(DialogInterface dialog, int item) {
										        Globals.getAppCalendar().setSelectedCalendar(calPrefEntryValues[item]);
										    }
										});
										builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												calBtn.performClick();
											}
										});
										AlertDialog alert = builder.create();
										alert.show();
			
									} else {
										
										// No calendars at all: only an informational dialog is
										// shown and nothing is saved.
										AlertDialog.Builder builder = new AlertDialog.Builder(DetailsActivity.this);
										builder.setTitle("Alert Dialog with ListView and Radio button");
										builder.setTitle(R.string.calendar_not_setup_title);
										builder.setMessage(R.string.calendar_not_available_msg);
										builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											// Cancel
											}
										});
										AlertDialog alert = builder.create();
										alert.show();
													
									}

									return;
								}
								// Stores the choice on the app calendar before toggling.
								Globals.getAppCalendar().setSelectedCalendar(calPref);
							
								// Reads the state back from the tag rather than the query row,
								// because the tag is rewritten after every toggle.
								String[] idList = ((String)v.getTag()).split(":");
								int favId = Integer.parseInt(idList[0]);
								long calId = Long.parseLong(idList[1]);
								boolean okToCRUD = true;
								
								int eventId = 0;
								// The sign only carries the saved state; eventId is its absolute
								// value.
								if(favId > 0) {
									eventId = favId;
								} else {
									eventId = favId * -1;
								}
								
								CRUD_ACTION crudAction = CRUD_ACTION.CREATE;
								QUERY_ID crudId = QUERY_ID.ADD_MY_EVENT;
								ContentValues cv = new ContentValues();
								cv.put("EVENT_ID", eventId);
								
								// Saved: deletes the calendar entry, flips the star and tag to
								// unsaved, and prepares a DELETE_MY_EVENT. Example: tag "42:7"
								// removes entry 7 and becomes "-42:0".
								if(favId > 0) {
									// Remove event from calendar
									Globals.getAppCalendar().removeEvent(calId);
									calBtn.setImageResource(R.drawable.star_white);
									calBtn.setTag((favId * -1) + ":" + 0);
									FQUtils.writeToStats("remove", "mobile","calendar",String.valueOf(eventId));
									Toast.makeText(DetailsActivity.this, context.getString(R.string.calendar_removed_ok), Toast.LENGTH_SHORT).show();
									cv.put("ACTION", "DELETE");
									crudAction = CRUD_ACTION.DELETE;
									crudId = QUERY_ID.DELETE_MY_EVENT;
								} else if (calStart == null) {
									// An event without a start has no time to be put in the calendar.
									Toast.makeText(DetailsActivity.this, context.getString(R.string.calendar_added_failed), Toast.LENGTH_SHORT).show();
									okToCRUD = false;
								} else {
									// A missing end defaults to 3 hours after the start: 3 * 60 *
									// 60 * 1000 = 10,800,000 ms.
									long start = calStart.getTime();
									long end = 0;
									if (calEnd == null) {
										end = start + 3 * 60 * 60 * 1000; // Assume 3 hours
									} else {
										end = calEnd.getTime();
									}
									
									try {
										// eventPlace is read at tap time, so it is blank if the
										// place result has not arrived yet. Example: tag "-42:0"
										// inserts, gets entry id 7 and becomes "42:7".
										calId = Globals.getAppCalendar().insertEvent(eventTitle, eventPlace, start, end);
										FQUtils.logEvent(Log.WARN, "AsyncCRUD", "ADD_MY_EVENT","calEventId: " + calId);
										String tagString = (favId * -1) + ":" + calId;
										calBtn.setImageResource(R.drawable.star_yellow);
										calBtn.setTag(tagString);
										FQUtils.writeToStats("add", "mobile", "calendar", String.valueOf(eventId));
										Toast.makeText(DetailsActivity.this, context.getString(R.string.calendar_added_ok), Toast.LENGTH_SHORT).show();
										cv.put("ACTION", "ADD");
										cv.put("CALENDAR_ID", calId);
										crudAction = CRUD_ACTION.CREATE;
										crudId = QUERY_ID.ADD_MY_EVENT;				
										} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(DetailsActivity.this, context.getString(R.string.calendar_added_failed), Toast.LENGTH_SHORT).show();
										okToCRUD = false;
									}
								}
								
								// Records the add or remove through another query; if that returns
								// a cursor, it reaches doAsyncCRUDCallback's default case.
								if(okToCRUD) {
									AsyncCRUD updateFavourites = new AsyncCRUD(context, DetailsActivity.this, crudAction, crudId, cv); 
									updateFavourites.run();
								}
				               
							}
						});
						
						boolean isFreeEvent;
						// FREE equal to 1 turns the buy button into a non-clickable label.
						// Otherwise the button opens the ticket URL in the in-app web view, or is
						// hidden when there is no URL.
						int freeEvent = qryResult.getInt(qryResult.getColumnIndex("FREE"));
						if(freeEvent == 1) isFreeEvent = true; else isFreeEvent = false;
						if (isFreeEvent) {
							buyBtn.setVisibility(View.VISIBLE);
							buyBtn.setText(context.getResources().getString(R.string.free_event));
							buyBtn.setClickable(false);
						} else {
							String ticketUrl = qryResult.getString(qryResult.getColumnIndex("TICKET_URL"));
							if (!FQUtils.isStringEmpty(ticketUrl)) {
								buyBtn.setVisibility(View.VISIBLE);
								buyBtn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent i = new Intent();
										i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");
										i.putExtra("TITLE", getString(R.string.buy_tickets));
										i.putExtra("TYPE", "LINK");
										i.putExtra("HTML", "");
										i.putExtra("URL", ticketUrl);
										i.putExtra("CONTEXT", "tickets");
										i.putExtra("SUBCONTEXT", "buy");
										startActivity(i);
									}
								});
							} else {
								buyBtn.setVisibility(View.GONE);
							}
						}

						// The locale code prefixes the global fallback keys, so "EN" reads
						// ENFACEBOOK_MSG, ENFACEBOOK_URL and ENTWITTER_MSG.
						String locale = FQUtils.getSharedPreference(context, "LOCALE", "EN");
						FQUtils.join(new String[] { tvHeadingTitle.getText().toString(), tvHeadingDate.getText().toString() }, " ~ ");
						
						// Facebook sharing shows only when the sharing-facebook feature is
						// present. The event's own message and link win, with locale-prefixed app
						// defaults when they are empty, and the message gets the title, date text
						// and app title filled in.
						if (Globals.getGlobalString("APP_FEATURES", "sharing-facebook") != null) {
							/*
							 * Initialize share settings
							 */							
							String fbMsg = qryResult.getString(qryResult.getColumnIndex("FACEBOOK_MSG"));
							String fbUrl = qryResult.getString(qryResult.getColumnIndex("FACEBOOK_URL"));
							String festName = Globals.getGlobalString("APP_GLOBALS", "APP_TITLE");
							if(FQUtils.isStringEmpty(fbMsg)) fbMsg = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_MSG");
							fbMsg = FQUtils.updSocialMessage(fbMsg, eventTitle, eventDate, "", "", festName);

							if(FQUtils.isStringEmpty(fbUrl)) fbUrl = Globals.getGlobalString("APP_GLOBALS", locale + "FACEBOOK_URL");
							facebookBtn.setCaption(fbMsg);
							facebookBtn.setDescription("");
							facebookBtn.setLink(fbUrl);
							facebookBtn.setPicture(Globals.getGlobalString("APP_GLOBALS", "ICON_URL"));
							facebookBtn.setEventId(mEventId);
							facebookBtn.setVisibility(View.VISIBLE);
						} else {
							facebookBtn.setVisibility(View.GONE);
						}
						
						// Twitter sharing follows the same rules. The message is set on the button
						// now, and tweetMsg appends the button's URL later.
						if (Globals.getGlobalString("APP_FEATURES", "sharing-twitter") != null) {
							String twitMsg = qryResult.getString(qryResult.getColumnIndex("TWEET"));
							String festName = Globals.getGlobalString("APP_GLOBALS", "APP_TITLE");
							if(FQUtils.isStringEmpty(twitMsg)) twitMsg = Globals.getGlobalString("APP_GLOBALS", locale + "TWITTER_MSG");
							twitMsg = FQUtils.updSocialMessage(twitMsg, eventTitle, eventDate, "", "", festName);
							twitterBtn.setMessage(twitMsg);

							twitterBtn.setOnClickListener(new OnClickListener() {
								public void onClick (View v) {
									// With a stored token and secret the message dialog opens
									// directly. Otherwise the flag is set before the auth screen
									// is launched, so onResume can continue the post on return.
									String authToken = FQUtils.getSharedPreference(context, "twitter_token", null);
									String authSecret = FQUtils.getSharedPreference(context, "twitter_secret", null);

									if(authToken != null && authSecret != null) {
										tweetMsg();
									} else {
										FQUtils.setSharedPreference(DetailsActivity.this.context, "TWITTER_AUTH", true);
										
										// Need to request an oauth_token
										Intent i = new Intent();
										i.setClassName(context.getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".TwitterAuth");
										startActivity(i);
									}
								}
							});
							twitterBtn.setVisibility(View.VISIBLE);
						} else {
							twitterBtn.setVisibility(View.GONE);
						}
					}						
				}
				
				break;
				case GET_EVENT_PHOTOS : {
					// The cover flow appears only when the shared media list holds more than one
					// item; with one or none it is hidden. Items are looked up by position in that
					// list, and their mime picks the viewer: video goes to any ACTION_VIEW
					// handler, photo to the app's photo viewer, and other types do nothing.
					if (Globals.getEventMediaList().size() > 1 ) {
						ImageAdapter coverImageAdapter = new ImageAdapter(this);
						mCoverFlow.setAdapter(coverImageAdapter);
						mCoverFlow.setSpacing(-25);
						mCoverFlow.setSelection(0, true);
						mCoverFlow.setAnimationDuration(1000);
						//Add the photo/video viewer code
						mCoverFlow.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
								EventMedia eventMedia = Globals.getEventMediaList().get(position);
								if("video".equals(eventMedia.getMime())) {
									Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW);
									// NEW_TASK is added because this start goes through the
									// application context rather than the activity.
									videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									videoIntent.setData(Uri.parse(eventMedia.getMediaUrl()));
									context.startActivity(videoIntent);
								} else if("photo".equals(eventMedia.getMime())) {
									Intent i = new Intent();
									i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".PhotoViewer");
									i.putExtra("IMAGE_URL", eventMedia.getMediaUrl());
									i.putExtra("IMAGE_WIDTH", eventMedia.getWidth());
									i.putExtra("IMAGE_HEIGHT", eventMedia.getHeight());
									i.putExtra("IMAGE_CACHE", false);
									startActivity(i);
								}
							}
						});
						mCoverFlow.setVisibility(View.VISIBLE);
					} else {
						mCoverFlow.setVisibility(View.GONE);
					}
				}
				
				break;
				case GET_EVENT_MEDIA : {
					// Only the first media row is read, and its thumbnail and video URL drive the
					// play icon. The photo query is started here in every case, so the cover flow
					// is filled only after the media result.
					mVideoIcon = (ImageView) findViewById(R.id.event_video_icon);
					/*
					 * If video id set to be displayed, let's get image icon
					 */
					if(qryResult.getCount() > 0) {
						qryResult.moveToFirst();
						final String thumbUrl = qryResult.getString(qryResult.getColumnIndex("VID_THUMB"));
						
						// Work in a thread...
						if (!FQUtils.isStringEmpty(thumbUrl)) {
							// The thumbnail fetch and play-button overlay run off the UI thread.
							// The result is posted back to the icon view, because views may only
							// be touched on the UI thread.
							new Thread(new Runnable(){
								@Override
								public void run(){
									final Bitmap bitmap = ImageHelper.addPlayButton(
											ImageHelper.getThumbnailBitmap(thumbUrl, cv.getAsInteger("event_id")), 
											BitmapFactory.decodeResource(context.getResources(), R.drawable.playbutton));	
									
									mVideoIcon.post(new Runnable(){
										public void run(){		
											// A null bitmap keeps the icon's default image.
											if(bitmap != null) mVideoIcon.setImageBitmap(bitmap);
										}
									});
								}
							}).start();
						} else {
							// No thumbnail URL. Skip the video icon
							mVideoIcon.setVisibility(View.GONE);
						}
						final String videoUrl = qryResult.getString(qryResult.getColumnIndex("VID_URL"));
						
						// Without a video URL the icon can still show, but it has no click action.
						if (!FQUtils.isStringEmpty(videoUrl)) {
							mVideoIcon.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									FQUtils.writeToStats(
											"view", 
											"mobile","detail",
											String.valueOf(mEventId),
											"video"
											);
									Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW);
									videoIntent.setData(Uri.parse(videoUrl));
									startActivity(videoIntent);
								}
							});
						}							
					} else {
						mVideoIcon.setVisibility(View.GONE);
					}
					
					// Now we adjust the cover flow with photos...
					AsyncCRUD getEventPhotos = new AsyncCRUD(context, this, CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_PHOTOS, cv); 
					getEventPhotos.run();
				}
				
				break;
				case GET_EVENT_PLACE : {
					// Place name, map icon and map links come from the first row; no rows hides
					// both place views.
					TextView tvHeadingPlace = (TextView)findViewById(R.id.detail_heading_place);
					ImageView ivMap = (ImageView)findViewById(R.id.map_launch);
					final FeatureButton button = Globals.getAppButton("map");
					
					if(qryResult.getCount() > 0) {
						qryResult.moveToFirst();
						// PLACE_ID and PLACE_LAT are copied into finals for the click handlers,
						// since the cursor is closed when the callback ends.
						final int placeId = qryResult.getInt(qryResult.getColumnIndex("PLACE_ID"));
						final String latitude = qryResult.getString(qryResult.getColumnIndex("PLACE_LAT"));
						
						eventPlace = qryResult.getString(qryResult.getColumnIndex("PLACE"));
						tvHeadingPlace.setText(eventPlace);
						
						Bitmap mapIcon = null;
						// The map button may be null; the map icon then keeps its layout image.
						if (button != null) {
							mapIcon = button.getIconBitmap();
						}
						if(mapIcon != null) { ivMap.setImageBitmap(mapIcon); }
						ivMap.setVisibility(View.VISIBLE);
						
						// With a latitude, both the place text and the map icon open MapView at
						// PLACE_ID. They pass the map button's text, icon and config so that
						// screen matches the navigation button.
						if (!FQUtils.isStringEmpty(latitude)) {
							tvHeadingPlace.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent();
									i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".MapView");
									i.putExtra("PLACE_ID", placeId);
									
									// Play nice with navigation...
									if(!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT"))) {
										i.putExtra("BUTTON_TEXT", button.getButtonProperty("BUTTON_TEXT"));
									}
									if(button.getIconBitmap() != null) {
										i.putExtra("BUTTON_ICON_BITMAP", button.getIconBitmap());
									}
									if(!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_CONFIG"))) {
										i.putExtra("BUTTON_CONFIG", button.getButtonProperty("BUTTON_CONFIG"));
									}
									
									startActivity(i);
								}
							});							
							
							ivMap.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent();
									i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".MapView");
									i.putExtra("PLACE_ID", placeId);

									// Play nice with navigation...
									if(!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT"))) {
										i.putExtra("BUTTON_TEXT", button.getButtonProperty("BUTTON_TEXT"));
									}
									if(button.getIconBitmap() != null) {
										i.putExtra("BUTTON_ICON_BITMAP", button.getIconBitmap());
									}
									if(!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_CONFIG"))) {
										i.putExtra("BUTTON_CONFIG", button.getButtonProperty("BUTTON_CONFIG"));
									}

									startActivity(i);
								}
							});
						} else {
							// Without a latitude only the icon responds, opening the general Map
							// screen with no place id.
							ivMap.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent();
									i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".Map");
									
									// Play nice with navigation...
									if(!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_TEXT"))) {
										i.putExtra("BUTTON_TEXT", button.getButtonProperty("BUTTON_TEXT"));
									}
									if(button.getIconBitmap() != null) {
										i.putExtra("BUTTON_ICON_BITMAP", button.getIconBitmap());
									}
									if(!FQUtils.isStringEmpty(button.getButtonProperty("BUTTON_CONFIG"))) {
										i.putExtra("BUTTON_CONFIG", button.getButtonProperty("BUTTON_CONFIG"));
									}

									startActivity(i);
								}
							});
						}
					} else {
						tvHeadingPlace.setVisibility(View.GONE);
						ivMap.setVisibility(View.GONE);
					}
				}
				
				break;
				default : {
				}
				
				break;
			}
			
			// Closed here for every query id handled above, including the default case.
			if (!qryResult.isClosed()) qryResult.close();
		}
	}
	/**
	 * Required by the interface; the dialogs in this class use their own listeners, so this does
	 * nothing.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Shows the tweet dialog with the button's message followed by its URL; the user can edit it
	 * before onClickEventDialog sends it.
	 */
	public void tweetMsg() {
		String message = twitterBtn.getMessage() + twitterBtn.getUrl();
		
		ImageView ivDialogIcon = (ImageView) findViewById(R.id.event_dialog_icon);
		ivDialogIcon.setImageDrawable(getResources().getDrawable(R.drawable.twitter_icon));
			
		EditText tvMessage = (EditText) findViewById(R.id.event_dialog_message);
		tvMessage.setText(message);
		
		// Made visible before the pop-in animation starts, so the animation has something to draw.
		postMsgLayout.setVisibility(View.VISIBLE);
		postMsgLayout.startAnimation(animPopIn);
	}
	
	/**
	 * Any dialog control closes it; only event_dialog_submit posts. The credentials combine the
	 * app's consumer key and secret from globals with the user token and secret saved by the auth
	 * screen.
	 */
	public void onClickEventDialog(View v) {
		postMsgLayout.startAnimation(animPopOut);
		postMsgLayout.setVisibility(View.GONE);

		if(v.getId() == R.id.event_dialog_submit) {
			// Lets get this zinger out there...
			String consumerKey = Globals.getGlobalString("APP_GLOBALS", "TWITTER_KEY");
			String consumerSecret = Globals.getGlobalString("APP_GLOBALS", "TWITTER_SECRET");
			String authToken = FQUtils.getSharedPreference(context, "twitter_token", null);
			String authSecret = FQUtils.getSharedPreference(context, "twitter_secret", null);
			
			Twitter twitter = (new TwitterFactory()).getInstance();
			AccessToken accessToken = new AccessToken(authToken ,authSecret);
			twitter.setOAuthConsumer(consumerKey, consumerSecret);
			twitter.setOAuthAccessToken(accessToken);
			
			EditText tvMessage = (EditText) findViewById(R.id.event_dialog_message);
			String message = tvMessage.getText().toString();
			
			try {
				// Sends the edited text, not the original message; a Twitter failure is only
				// printed, and the dialog stays closed.
				twitter.updateStatus(message);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
	}
}
