/*
 * Runs the app's SQLite reads and writes off the UI thread and reports each result through an
 * AsyncCRUDCallback. A caller builds an AsyncCRUD with a CRUD_ACTION, a QUERY_ID and a
 * ContentValues of inputs, then calls run(), which starts one of four inner AsyncTasks. Each task
 * picks its SQL by QUERY_ID and runs it on the shared FQDBAdapter from Globals, or on a temporary
 * adapter it opens and closes itself. In onPostExecute it hands the query id, any cursor and the
 * same params back to the callback. QueryDB can also show a progress dialog or a title-bar
 * spinner, and for some ids it fills global media, banner and feature data from the rows.
 */
package com.miretra.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.miretra.api.Banner;
import com.miretra.api.Constants;
import com.miretra.api.EventMedia;
import com.miretra.api.FQUtils;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.database.FQDBAdapter;

/**
 * One instance describes one request. Its fields are set only in the constructor and are read by
 * the inner tasks on both the worker thread and the UI thread.
 */
public class AsyncCRUD {
	private Context mContext;
	/**
	 * May be null. Every task checks it before calling back, so a fire-and-forget write can pass
	 * null.
	 */
	private AsyncCRUDCallback mCallback;
	private QUERY_ID mAsyncQueryId;
	private CRUD_ACTION mAsyncCrudAction;
	/**
	 * Carries the SQL inputs together with the UI keys PROGRESS_MSG and PROGRESS_BAR. It is handed
	 * back unchanged to the callback, so a caller can match a result to its request.
	 */
	private ContentValues mParams;

	private Cursor mCallbackCursor;

	/**
	 * Every GET_ id has a case in QueryDB. CreateDB handles ADD_MY_EVENT, ADD_STATS and
	 * ADD_NOTIFS, and DeleteDB handles DELETE_MY_EVENT, so the CRUD_ACTION passed with an id
	 * decides which of these switches ever sees it.
	 */
	public enum QUERY_ID {
		GET_FESTIVAL_INFO,
		GET_FESTIVAL_FEATURES,
		GET_FESTIVAL_PARENT,
		GET_FESTIVAL_BUTTONS,
		GET_FESTIVAL_SOCIAL_INFO,
		GET_ADMISSION_INFO,
		GET_ALL_EVENTS,
		GET_EVENT_DETAIL,
		GET_EVENT_PHOTOS,
		GET_MORE_INFO,
		GET_BANNER_INFO,
		GET_EVENT_MEDIA,
		GET_EVENT_INFO,
		GET_EVENT_DIRECTIONS,
		GET_EVENT_PLACES,
		GET_EVENT_PLACE,
		GET_CLIENT_INFO,
		GET_EVENT_ROUTES,
		GET_EVENT_CHECKINS,
		GET_MEDIA_DATA,
		GET_SPONSORS,
		GET_SPONSOR_DETAIL,
		GET_ALL_PAGES,
		GET_PAGE_DETAIL,
		GET_PAGE_MEDIA,
		GET_PAGE_PHOTOS,
		GET_CHECKIN_INFO,
		GET_CAMCONTEST_INFO,
		ADD_MY_EVENT,
		DELETE_MY_EVENT,
		ADD_STATS,
		ADD_NOTIFS}

	// Query, Update, Create, Delete
	public enum CRUD_ACTION { QUERY, UPDATE, CREATE, DELETE };

	/**
	 * Only stores its arguments. No database work starts until run() is called.
	 */
	public AsyncCRUD(Context context, AsyncCRUDCallback callback, CRUD_ACTION crudAction, QUERY_ID queryId, ContentValues params) {
		this.mContext = context;
		this.mCallback = callback;
		this.mParams = params;
		this.mAsyncCrudAction = crudAction;
		this.mAsyncQueryId = queryId;
	}

	/**
	 * Creates a fresh task on every call, because an AsyncTask instance can execute only once;
	 * this lets run() be called again on the same object. The tasks take no execute arguments and
	 * read the outer fields instead. AsyncTask expects execute to be called from the UI thread,
	 * and QueryDB also builds its dialog there.
	 */
	public void run() {
		switch (mAsyncCrudAction) {
			case QUERY:
			    QueryDB dbQueryTask = new QueryDB();
			    dbQueryTask.execute();
				break;
			case UPDATE:
				UpdateDB dbUpdateTask = new UpdateDB();
			    dbUpdateTask.execute();
				break;
			case CREATE:
				CreateDB dbCreateTask = new CreateDB();
			    dbCreateTask.execute();
				break;
			case DELETE:
				DeleteDB dbDeleteTask = new DeleteDB();
			    dbDeleteTask.execute();
				break;
		}
	}

	/**
	 * Turns a comma-separated list into a quoted SQL IN list. Each item is trimmed and passed
	 * through DatabaseUtils.sqlEscapeString, which wraps it in single quotes and doubles any quote
	 * inside, so "3, 7" becomes '3','7'. An empty input still yields one item, ''.
	 */
	private String sqlList(String csv) {
		StringBuilder sb = new StringBuilder();
		for (String item : csv.split(",")) {
			if (sb.length() > 0) sb.append(",");
			sb.append(DatabaseUtils.sqlEscapeString(item.trim()));
		}
		return sb.toString();
	}

	/**
	 * Rebuilds a caller-supplied ORDER BY list so that only identifiers and the words asc or desc
	 * reach the SQL. For example, "start desc, events.weight" becomes "start"
	 * desc,"events"."weight", each dotted part wrapped in double quotes.
	 */
	private String orderByTerms(String order) {
		// A null order gives the text null, so the caller's " order by " clause still ends in an
		// expression.
		if (order == null) return "null";
		StringBuilder sb = new StringBuilder();
		for (String term : order.split(",")) {
			// Splits a term on runs of whitespace, so "TITLE   desc" gives the name TITLE and the
			// direction desc. An empty term from ",," produces a blank first part and is skipped
			// on the next line.
			String[] parts = term.trim().split("\\s+");
			if (parts[0].length() == 0) continue;
			if (sb.length() > 0) sb.append(",");
			String[] names = parts[0].split("\\.");
			for (int i = 0; i < names.length; i++) {
				if (i > 0) sb.append(".");
				// A double quote inside a name is doubled, the SQL way of escaping it, so the name
				// cannot close its own quoting.
				sb.append('"').append(names[i].replace("\"", "\"\"")).append('"');
			}
			// Any direction word other than asc or desc is dropped, so "TITLE random" sorts by
			// TITLE in the default order.
			if (parts.length > 1 && ("asc".equalsIgnoreCase(parts[1]) || "desc".equalsIgnoreCase(parts[1]))) {
				sb.append(" ").append(parts[1]);
			}
		}
		return sb.toString();
	}

    /**
     * Builds one SELECT per QUERY_ID, runs it, optionally turns the rows into global objects, and
     * returns the cursor to the callback on the UI thread.
     */
    public class QueryDB extends AsyncTask<String, Void, Cursor> {

    	/**
    	 * At most one of the dialog and the bar is created per run. onPostExecute checks both for
    	 * null before hiding them.
    	 */
    	private ProgressDialog mProgressDialog;
		private ProgressBar mProgressBar;
		private String mProgressMsg;

    	@Override
    	protected void onPreExecute() {
			FQUtils.logEvent(Log.DEBUG, "AsyncCRUD", "QueryDB::doPreExecute", "Enter: " + String.valueOf(mAsyncQueryId));

			mProgressMsg = "";

			// PROGRESS_MSG takes priority. PROGRESS_BAR is consulted only when no message key is
			// present.
			if (mParams != null) {
				if (mParams.containsKey("PROGRESS_MSG")) {
					mProgressMsg = mParams.getAsString("PROGRESS_MSG");
			    	mProgressDialog = new ProgressDialog(mContext);
			    	mProgressDialog.setCancelable(true);
			    	mProgressDialog.setMessage(mProgressMsg);
					mProgressDialog.show();
				}
				else if (mParams.containsKey("PROGRESS_BAR")) {
					// The cast requires the context to be an Activity. If that Activity's layout
					// has no title_progress view, findViewById returns null and no progress is
					// shown.
					mProgressBar = (ProgressBar) ((Activity) mContext).findViewById(R.id.title_progress);

					if (mProgressBar != null) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		/**
		 * Runs on the worker thread. It assembles select, from, where, group and order fragments
		 * for the requested id, executes them as one raw query, then walks the rows for the media,
		 * banner and media-data ids before returning the cursor.
		 */
		@Override
		protected Cursor doInBackground(String... params) {
			FQUtils.logEvent(Log.DEBUG, "AsyncCRUD", "QueryDB::doInBackground", "Enter: " + String.valueOf(mAsyncQueryId));

			Cursor resultCursor;

	    	String qrySelect = "";
	    	String qryFrom = "";
	    	String qryWhere = "";
	    	String qryGroup = "";
	    	String qryOrder = "";
	    	String qryCollate = "";

			// Used for event media and page media
	    	String mediaMime = "";

	    	// The user's chosen locale comes from the LOCALE shared preference and falls back to
	    	// the app default. Queries that join two locale rows use this value against the
	    	// default to build title and image fallbacks.
	    	String localeSelected = FQUtils.getSharedPreference(mContext, "LOCALE", Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT"));
	    	String localeDefault = Globals.getGlobalString("APP_GLOBALS", "LOCALE_DEFAULT");
	    	FQDBAdapter dba;
			boolean isNewDBAdapter = false;

			// Reuses the app-wide adapter when one exists. Otherwise it opens a private adapter
			// and remembers that, so only that private adapter is closed at the end.
			dba = Globals.getDBAdapter();
			if (dba == null) {
				dba = new FQDBAdapter(mContext);
				dba.open();
				isNewDBAdapter = true;
			}

			switch (mAsyncQueryId) {
				case GET_FESTIVAL_INFO:
					// Returns the festival row for the app's APP_ID. Its localized columns come
					// from the FQUtils locale helpers, whose select, from and where fragments must
					// be used together.
					qrySelect = " select f.id as '_id'," +
								FQUtils.makeLocaleQuerySelect("title", "FEST_NAME") + "," +
								FQUtils.makeLocaleQuerySelect("subtitle","FEST_DESC") + "," +
								FQUtils.makeLocaleQuerySelect("directions", "FEST_DIRECTIONS") + "," +
								FQUtils.makeLocaleQuerySelect("map", "FEST_SITE_MAP") +
								",f.icon as 'FEST_ICON_URL'" +
								",f.splashscreen as 'FEST_SPLASH_URL'" +
								",f.landingscreen as 'FEST_LAND_URL'" +
								",f.id as 'FEST_ID'" +
								",f.children as 'CHILD_APPS'" +
								",f.rssFeed as 'RSS_FEED_URL'" +
								",f.facebookAppId as 'FEST_FACEBOOK_ID'" +
								",f.facebookAppSecret as 'FEST_FACEBOOK_SECRET'" +
								",f.twitterAppId as 'FEST_TWITTER_ID'" +
								",f.twitterAppSecret as 'FEST_TWITTER_SECRET'" +
								",f.theme as 'FEST_THEME'";

					qryFrom = " from festival f," + FQUtils.makeLocaleQueryFrom("festival", "festival_locales");

					qryWhere = " where f.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID") +
					           " and " + FQUtils.makeLocaleQueryWhere("f.id");

					break;

				case GET_FESTIVAL_FEATURES:
					qrySelect = " select a.id as '_id',a.id as 'ID',a.featureId as 'FEATURE_ID'";
					qryFrom = " from festival_features a";
					qryWhere = " where a.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID");

					break;

				case GET_FESTIVAL_PARENT:
					qrySelect = " select parent ";
					qryFrom = " from FESTIVAL";
					qryWhere = " where id=" + Globals.getGlobalString("APP_GLOBALS", Constants.APP_ID);

					break;

				case GET_FESTIVAL_BUTTONS:
					qrySelect = " select a.id as '_id',a.id as 'ID',a.function as 'FUNCTION',a.config as 'CONFIG'," +
							FQUtils.makeLocaleQuerySelect("title","TITLE") + "," +
							FQUtils.makeLocaleQuerySelect("image","ICON");
					qryFrom = " from buttons a," + FQUtils.makeLocaleQueryFrom("buttons_locales");
					qryWhere = " where " + FQUtils.makeLocaleQueryWhere("a.id");
					qryOrder = " order by a.weight";

					break;

				case GET_FESTIVAL_SOCIAL_INFO:
					qrySelect = " select a.id as '_id',a.locale as 'LOCALE',a.facebookShareMessage as 'FACEBOOK_MSG'" +
							",a.facebookShareUrl as 'FACEBOOK_URL'" +
							",tweetMessage as 'TWITTER_MSG'";
					qryFrom = " from festival_locales a";
					// No GROUP BY is applied here, so one row comes back per matching locale in
					// the list from makeLocaleQueryList, and the callback receives all of them.
					qryWhere = " where a.locale in (" + FQUtils.makeLocaleQueryList() + ")" +
							" and a.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID");
					break;

				case GET_ADMISSION_INFO:
					qrySelect = " select a.id as '_id'," +
								FQUtils.makeLocaleQuerySelect("admission", "INFO") + "," +
								FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," +
								FQUtils.makeLocaleQuerySelect("ticketUrl", "BUY_TICKET_URL") + "," +
								FQUtils.makeLocaleQuerySelect("ticketPhoneNumber", "CALL_NUMBER");

					qryFrom = " from festival a," + FQUtils.makeLocaleQueryFrom("festival_locales");
					qryWhere = " where a.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID") + " and " + FQUtils.makeLocaleQueryWhere("a.id");

					break;

				case GET_ALL_EVENTS:
					// In the first half of the union, PLACE uses the selected locale's place title
					// and falls back to the default locale's title when that is null or empty. A
					// sponsorId key adds events_sponsorIds and an id join to both halves.
					String eventSponsorId = null;
					if (mParams.containsKey("sponsorId")) eventSponsorId = mParams.getAsString("sponsorId");

					// When BUTTON_CONFIG is absent, events sort by the START alias. Whatever
					// ordering is used passes through orderByTerms.
					String eventOrder = "START";
					if (mParams.containsKey("BUTTON_CONFIG")) eventOrder = mParams.getAsString("BUTTON_CONFIG");

					// BUTTON_CONFIG2 is a comma list of tag ids. When present, both halves join
					// events_tagIds and keep only events whose tag is in the sqlList result.
					String eventTags = null;
					if (mParams.containsKey("BUTTON_CONFIG2")) eventTags = mParams.getAsString("BUTTON_CONFIG2");

					// Events with a place, joined to the selected and default locale place titles
					qrySelect =
							" select events.id as '_id',events.id as 'ID',date(events.start) as 'JULIAN_DATE',datetime(events.start) as 'START',datetime(events.end) as 'END',"+
							"events.fullDay as 'FULL_DAY',events.weight as 'WEIGHT',"+
							"ifnull(events_favourites.id,0) as 'FAVOURITE',"+
							"ifnull(events_favourites.calendar_event_id,0) as 'CALENDAR_ID',"+
							FQUtils.makeLocaleQuerySelect("title","TITLE") +","+
							FQUtils.makeLocaleQuerySelect("teaser","TEASER") +","+
							FQUtils.makeLocaleQuerySelect("ticketDescription","TICKET_INFO") +"," +
							"ifnull(nullif(c.title,''),d.title) as 'PLACE'"+
							" from " +
							"events left join events_favourites on events.id=events_favourites.id, "+
							"places_locales c,"+
							"places_locales d,"+
							(eventSponsorId != null ? "events_sponsorIds e," : "") +
							(eventTags != null ? "events_tagIds f," : "") +
							FQUtils.makeLocaleQueryFrom("events_locales")+
							" where "+
							"events.status = " + AsyncUpdate.SYNC_PASSED + " and " +
							FQUtils.makeLocaleQueryWhere("events.id") + " and " +
							(eventSponsorId != null ? "events.id=e.id and e.sponsorIdId=" + DatabaseUtils.sqlEscapeString(eventSponsorId) + " and " : "") +
							(eventTags != null ? "events.id=f.id and f.tagIdId in (" + sqlList(eventTags) + ") and ": "") +
							"events.placeId=c.id and "+
							"events.placeId=d.id and "+
							"c.locale='"+localeSelected+"' and "+
							"d.locale='"+localeDefault+"'";


					// The events query is built in two halves. qryFrom holds " UNION " and
					// qryWhere holds the second select, so the concatenation below joins events
					// with a place and events without one. The order clause that follows applies to
					// the combined result, so it must name column aliases such as START; the group
					// clause belongs to the second select, where the alias ID would be ambiguous.
					qryFrom = " UNION ";

					// Events without a place
                    qryWhere =
							" select events.id as '_id',events.id as 'ID',date(events.start) as 'JULIAN_DATE',datetime(events.start) as 'START',datetime(events.end) as 'END',"+
							"events.fullDay as 'FULL_DAY',events.weight as 'WEIGHT',"+
							"ifnull(events_favourites.id,0) as 'FAVOURITE',"+
							"ifnull(events_favourites.calendar_event_id,0) as 'CALENDAR_ID',"+
							FQUtils.makeLocaleQuerySelect("title","TITLE") +","+
							FQUtils.makeLocaleQuerySelect("teaser","TEASER") +","+
							FQUtils.makeLocaleQuerySelect("ticketDescription","TICKET_INFO") +"," +
							"'' as 'PLACE'"+
							" from " +
							"events left join events_favourites on events.id=events_favourites.id, "+
							(eventSponsorId != null ? "events_sponsorIds e," : "") +
							(eventTags != null ? "events_tagIds f," : "") +
							FQUtils.makeLocaleQueryFrom("events_locales")+
							" where "+
							"events.status = " + AsyncUpdate.SYNC_PASSED + " and " +
							FQUtils.makeLocaleQueryWhere("events.id") + " and " +
							(eventSponsorId != null ? "events.id=e.id and e.sponsorIdId=" + DatabaseUtils.sqlEscapeString(eventSponsorId) + " and " : "") +
							(eventTags != null ? "events.id=f.id and f.tagIdId in (" + sqlList(eventTags) + ") and ": "") +
							"events.placeId is null";


					// Grouping on events.id collapses duplicate rows that the locale and
					// sponsor joins can produce for one event.
					qryGroup = " group by events.id";

					// For example, BUTTON_CONFIG "START desc" produces order by "START" desc. This
					// clause follows the second select, so it sorts the whole union.
					qryOrder = " order by " + orderByTerms(eventOrder);


					break;
				// This query uses a plain left join without ifnull, so FAVOURITE and CALENDAR_ID
				// come back null for an event that is not a favourite. The list query reports 0 in
				// that case.
				case GET_EVENT_DETAIL:
					qrySelect =
							" select events.id as '_id',events.id as 'ID',datetime(events.start) as 'START',datetime(events.end) as 'END',events.free as 'FREE',events.fullDay as 'FULL_DAY'," +
							FQUtils.makeLocaleQuerySelect("title","TITLE") + "," +
							FQUtils.makeLocaleQuerySelect("teaser","TEASER") + "," +
							FQUtils.makeLocaleQuerySelect("description","DESCRIPTION") + "," +
							FQUtils.makeLocaleQuerySelect("ticketUrl","TICKET_URL") + "," +
							FQUtils.makeLocaleQuerySelect("ticketDescription","TICKET_INFO") + "," +
							FQUtils.makeLocaleQuerySelect("tweetMessage","TWEET") + "," +
							FQUtils.makeLocaleQuerySelect("facebookShareUrl","FACEBOOK_URL") + "," +
							FQUtils.makeLocaleQuerySelect("facebookShareMessage","FACEBOOK_MSG") + "," +
							"events_favourites.id as 'FAVOURITE'," +
							"events_favourites.calendar_event_id as 'CALENDAR_ID'";
					qryFrom = " from events left join events_favourites on events.id=events_favourites.id," + FQUtils.makeLocaleQueryFrom("events", "events_locales");
					qryWhere = " where events.status = " + AsyncUpdate.SYNC_PASSED + " and events.id=" + mParams.getAsInteger("event_id") +
					           " and " + FQUtils.makeLocaleQueryWhere("events.id");
					qryGroup = " group by events.id";

					break;

				// Photo rows carry their real height and width. The post-processing loop later
				// uses them to pick a scaled thumbnail file, and mediaMime tells that loop which
				// branch to take.
				case GET_EVENT_PHOTOS:
					qrySelect = " select ev.id as '_id',ev.id as 'ID',ev.url as 'VID_THUMB',ev.url as 'VID_URL',ev.height as 'THUMB_HEIGHT',ev.width as 'THUMB_WIDTH'";
					qryFrom =  " from events_photos ev";
					qryWhere = " where ev.id=" + mParams.getAsInteger("event_id");
					mediaMime = "photo";
					break;

				case GET_PAGE_PHOTOS:
					qrySelect = " select ev.id as '_id',ev.id as 'ID',ev.url as 'VID_THUMB',ev.url as 'VID_URL',ev.height as 'THUMB_HEIGHT',ev.width as 'THUMB_WIDTH'";
					qryFrom =  " from pages_photos ev";
					qryWhere = " where ev.id=" + mParams.getAsInteger("page_id");
					mediaMime = "photo";
					break;

				case GET_MORE_INFO:
					qrySelect = " select ii.id as '_id',ii.id as 'MORE_ID',ii.type as 'TYPE'," +
							FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," +
							FQUtils.makeLocaleQuerySelect("description", "DESCRIPTION") + "," +
							FQUtils.makeLocaleQuerySelect("url", "MORE_URL");

					qryFrom = " from informationItems ii," + FQUtils.makeLocaleQueryFrom("informationItems", "informationItems_locales");
					qryWhere = " where ii.status=" + AsyncUpdate.SYNC_PASSED + " and " + FQUtils.makeLocaleQueryWhere("ii.id");

					break;
				case GET_BANNER_INFO:
					// A banner without a duration gets 5. Only banners targeted at all or android
					// are returned.
					qrySelect = " select a.id as '_id',a.id as 'BANNER_ID',ifnull(a.duration,5) as 'DURATION'," +
							FQUtils.makeLocaleQuerySelect("title","TITLE") + "," +
							FQUtils.makeLocaleQuerySelect("action","ACTION") + "," +
							FQUtils.makeLocaleQuerySelect("internal","INTERNAL") +
							",ifnull(nullif(c.url,''),d.url) as 'URL'" +
							",ifnull(nullif(c.height,''),d.height) as 'HEIGHT'" +
							",ifnull(nullif(c.width,''),d.width) as 'WIDTH'";

					// banners_locales_images is joined twice, as c for the selected locale and d
					// for the default. The select then takes each of URL, HEIGHT and WIDTH from c
					// unless that value is null or empty.
					qryFrom = " from banners a," +
							"banners_locales_images c," +
							"banners_locales_images d," +
							FQUtils.makeLocaleQueryFrom("banners_locales");

					qryWhere = " where a.status = " + AsyncUpdate.SYNC_PASSED +
							" and a.target in ('all','android')" +
							" and " + FQUtils.makeLocaleQueryWhere("a.id") +
							" and a.id = c.id " +
							"and a.id = d.id " +
							"and c.locale='" + localeSelected + "' and " +
							"d.locale='" + localeDefault + "'";

					qryGroup = " group by a.id";

					break;

				case GET_EVENT_MEDIA:
					// Video rows have no stored size, so both dimensions are reported as 0 to keep
					// the same columns as the photo queries.
					qrySelect = " select ev.id as '_id',ev.id as 'ID',ev.thumb as 'VID_THUMB',ev.vid as 'VID_URL',0 as 'THUMB_HEIGHT',0 as 'THUMB_WIDTH'";
					qryFrom =  " from events_videos ev";
					qryWhere = " where ev.id=" + mParams.getAsInteger("event_id");
					mediaMime = "video";
					break;
				case GET_PAGE_MEDIA:
					qrySelect = " select ev.id as '_id',ev.id as 'ID',ev.thumb as 'VID_THUMB',ev.vid as 'VID_URL',0 as 'THUMB_HEIGHT',0 as 'THUMB_WIDTH'";
					qryFrom =  " from pages_videos ev";
					qryWhere = " where ev.id=" + mParams.getAsInteger("page_id");
					mediaMime = "video";
					break;

				case GET_EVENT_INFO:
					qrySelect =  " select f.id as '_id'," +
						 		 FQUtils.makeLocaleQuerySelect("description","INFO") + "," +
								 FQUtils.makeLocaleQuerySelect("url","WEBSITE");

					 qryFrom = " from festival f," + FQUtils.makeLocaleQueryFrom("festival_locales");

					 qryWhere = " where f.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID") + " and " + FQUtils.makeLocaleQueryWhere("f.id");

					 break;

				case GET_EVENT_DIRECTIONS:
					qrySelect =  " select a.id as '_id'," +
								 FQUtils.makeLocaleQuerySelect("directions","DIRECTIONS");

					qryFrom = " from festival a," + FQUtils.makeLocaleQueryFrom("festival", "festival_locales");

					qryWhere = " where a.id=" + Globals.getGlobalInt("APP_GLOBALS", "APP_ID") + " and " + FQUtils.makeLocaleQueryWhere("a.id");

					break;

				case GET_EVENT_PLACES:
			    	// An optional placeId narrows the query to one place. The fragment carries its
			    	// own trailing " and ", so it can be placed at the front of the where clause
			    	// or left empty.
			    	String placeId = "";

					if (mParams != null) {
						if (mParams.containsKey("map_tag")) {
							mParams.getAsString("map_tag");
						}

						if (mParams.containsKey("placeId")) {
							placeId = "places.id = " + mParams.getAsInteger("placeId") + " and ";
						}
					}

					qrySelect = " select places.id as '_id',places.id as 'PLACE_ID',places.longitude as 'LONGITUDE',places.latitude as 'LATITUDE',places.phoneNumber as 'PHONE_NUMBER'," +
							FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," +
							FQUtils.makeLocaleQuerySelect("address", "ADDRESS") + "," +
							FQUtils.makeLocaleQuerySelect("description", "DESCRIPTION") + "," +
							FQUtils.makeLocaleQuerySelect("url", "PLACE_URL") +
							",ifnull(places_tagids.tagIdId,0) as 'TAG_ID'";

					qryFrom = " from places left join places_tagids on places.id=places_tagids.id," + FQUtils.makeLocaleQueryFrom("places", "places_locales");

					// Places whose coordinate is null, or whose text starts with the digit 0 (such
					// as 0 or 0.0), are left out, so the map only receives places with a usable
					// position.
					qryWhere = " where " + placeId + "places.status = " + AsyncUpdate.SYNC_PASSED + " and "+ FQUtils.makeLocaleQueryWhere("places.id") + " and " +
							   "(places.longitude is not null and places.longitude not like '0%') and " +
							   "(places.latitude is not null and places.latitude not like '0%')";

					// The left join to places_tagids can give a place one row per tag, with TAG_ID
					// 0 when it has none. Grouping on places.id returns one row per place.
					qryGroup = " group by places.id";

					qryOrder = " order by places.weight,TITLE";

					break;

				case GET_EVENT_PLACE:
					// PLACE_LAT becomes an empty string when the place has no latitude, which lets
					// a reader test it without a null check.
					qrySelect =  " select a.id as '_id',ifnull(b.latitude,'') as 'PLACE_LAT'," +
								 FQUtils.makeLocaleQuerySelect("title", "PLACE") + "," +
								 FQUtils.makeLocaleQuerySelect("id", "PLACE_ID");

					qryFrom = " from events a,places b," + FQUtils.makeLocaleQueryFrom("places_locales");

					qryWhere = " where a.id=" + mParams.getAsInteger("event_id") +
					           " and a.placeId=b.id and " + FQUtils.makeLocaleQueryWhere("a.placeId");
					break;

				case GET_CLIENT_INFO:
					qrySelect =  " select a.id as '_id',a.version as 'VERSION',a.downloadUrl as 'URL'," +
								 FQUtils.makeLocaleQuerySelect("updateMessageTitle", "TITLE") + "," +
								 FQUtils.makeLocaleQuerySelect("updateMessageBody", "MESSAGE");

					qryFrom = " from client a," + FQUtils.makeLocaleQueryFrom("client", "client_locales");

					qryWhere = " where " + FQUtils.makeLocaleQueryWhere("a.id");

					break;

				case GET_EVENT_ROUTES:
					qrySelect = " select a.id as '_id',a.id as 'PLACE_ID',"
							+ FQUtils.makeLocaleQuerySelect("title", "TITLE") + ","
							+ FQUtils.makeLocaleQuerySelect("kml", "KML") + ","
							+ FQUtils.makeLocaleQuerySelect("description", "DESCRIPTION");

					qryFrom = " from routes a," + FQUtils.makeLocaleQueryFrom("routes", "routes_locales");

					qryWhere = " where a.status = " + AsyncUpdate.SYNC_PASSED + " and " + FQUtils.makeLocaleQueryWhere("a.id");

					qryGroup = " group by a.id";

					qryOrder = " order by TITLE";

					break;

				case GET_EVENT_CHECKINS:
					// Has no where clause and returns every stored check-in.
					qrySelect =  " select a.id as '_id',a.id as 'ID',a.label as 'LABEL'"+
							     ",a.identitySource as 'IDENTITY_SRC',a.identityId as 'IDENTITY_ID'"+
							     ",a.latitude as 'LATITUDE',a.longitude as 'LONGITUDE'";
					qryFrom = " from checkins a";
					break;

			    case GET_MEDIA_DATA:
					// Media rows are found by tag name with LIKE, so a name value may contain % or
					// _ wildcards; sqlEscapeString only quotes it. A missing name key becomes the
					// text null through String.valueOf.
					qrySelect = " select a.id as '_id',a.id as 'ID',c.name as 'NAME'," +
							FQUtils.makeLocaleQuerySelect("url", "URL");

					qryFrom = " from media a,media_tagids b,mediaTags_locales c," + FQUtils.makeLocaleQueryFrom("media", "media_locales_image");

					qryWhere = " where a.status = " + AsyncUpdate.SYNC_PASSED + " and a.id=b.id and b.tagidid=c.id and c.name like " + DatabaseUtils.sqlEscapeString(String.valueOf(mParams.getAsString("name"))) + " and " +
							FQUtils.makeLocaleQueryWhere("a.id");
			    	break;

			    case GET_SPONSORS:
			    	// Without a sponsorLevel key, sponsors from all levels are returned, sorted by
			    	// sponsor weight.
			    	String sponsorLevel = null;
					if (mParams.containsKey("sponsorLevel")) sponsorLevel = mParams.getAsString("sponsorLevel");

			    	qrySelect = " select a.id as '_id',b.id as 'SPONSOR_ID'," +
								FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," +
								FQUtils.makeLocaleQuerySelect("description", "DESC") + "," +
								FQUtils.makeLocaleQuerySelect("logo", "LOGO") + "," +
								FQUtils.makeLocaleQuerySelect("url", "URL");

			    	qryFrom = " from sponsorLevels a,sponsors b," + FQUtils.makeLocaleQueryFrom("sponsors_locales");

					qryWhere = " where " + (sponsorLevel != null ? "a.id=" + DatabaseUtils.sqlEscapeString(sponsorLevel) + " and " : "") + "a.id=b.sponsorLevelId and " + FQUtils.makeLocaleQueryWhere("b.id");

			    	qryOrder = " order by b.weight";

			    	break;

				case GET_SPONSOR_DETAIL:
					// Without a sponsorId key, this returns every sponsor that has a locale row,
					// not one sponsor.
					String sponsorId = null;
					if (mParams.containsKey("sponsorId")) sponsorId = mParams.getAsString("sponsorId");

					qrySelect = " select b.id as '_id',b.id as 'SPONSOR_ID'," +
							FQUtils.makeLocaleQuerySelect("title", "TITLE") + "," +
							FQUtils.makeLocaleQuerySelect("description", "DESC") + "," +
							FQUtils.makeLocaleQuerySelect("logo", "LOGO") + "," +
							FQUtils.makeLocaleQuerySelect("url", "URL");

					qryFrom = " from sponsors b," + FQUtils.makeLocaleQueryFrom("sponsors_locales");

					qryWhere = " where " + (sponsorId != null ? "b.id=" + DatabaseUtils.sqlEscapeString(sponsorId) + " and " : "") + FQUtils.makeLocaleQueryWhere("b.id");

					break;

			    case GET_ALL_PAGES:
					// Unlike the events query, these filters use isStringEmpty, so an empty string
					// also turns a filter off. Pages sort by TITLE unless BUTTON_CONFIG1 gives an
					// order.
					String pageSponsorId = null;
					if (mParams.containsKey("sponsorId")) pageSponsorId = mParams.getAsString("sponsorId");

					String pageOrder = "TITLE";
					if (mParams.containsKey("BUTTON_CONFIG1")) pageOrder = mParams.getAsString("BUTTON_CONFIG1");

					String pageTags = null;
					if (mParams.containsKey("BUTTON_CONFIG2")) pageTags = mParams.getAsString("BUTTON_CONFIG2");

			    	qrySelect = " select a.id as '_id',a.id as 'PAGE_ID',a.weight as 'WEIGHT'," +
								FQUtils.makeLocaleQuerySelect("title","TITLE") + "," +
								FQUtils.makeLocaleQuerySelect("body","BODY");

			    	// The tag and sponsor tables are added to the from list under the same
			    	// conditions that add their join terms below, so the two stay in step.
			    	qryFrom = " from pages a," +
							  (!FQUtils.isStringEmpty(pageTags) ? "pages_tagIds b," : "") +
							  (!FQUtils.isStringEmpty(pageSponsorId) ? "pages_sponsorIds e," : "") +
							  FQUtils.makeLocaleQueryFrom("pages", "pages_locales");

					qryWhere = " where a.status=2 and " + 
							  (!FQUtils.isStringEmpty(pageTags) ? "a.id=b.id and b.tagIdId in (" + sqlList(pageTags) + ") and ": "") + 
							  (!FQUtils.isStringEmpty(pageSponsorId) ? "a.id=e.id and e.sponsorIdId=" + DatabaseUtils.sqlEscapeString(pageSponsorId) + " and " : "") +
							  FQUtils.makeLocaleQueryWhere("a.id");

			    	qryOrder = " order by " + orderByTerms(pageOrder);

					break;

			    case GET_PAGE_DETAIL:
			    	qrySelect = " select pages.id as '_id',pages.id as 'ID'," +
								FQUtils.makeLocaleQuerySelect("title","TITLE") + "," +
								FQUtils.makeLocaleQuerySelect("body","DESCRIPTION");

			    	qryFrom = " from pages," + FQUtils.makeLocaleQueryFrom("pages", "pages_locales");

					qryWhere = " where pages.status = " + AsyncUpdate.SYNC_PASSED + " and pages.id=" + mParams.getAsInteger("page_id") +
					           " and " + FQUtils.makeLocaleQueryWhere("pages.id");

			    	qryGroup = " group by pages.id";

					break;

			    case GET_CHECKIN_INFO:
			    	qrySelect = " select a.id as '_id',a.id as 'ID',a.checkinMovingInterval as 'MOVING_INTERVAL'"+
				                ",a.checkinStationaryInterval as 'STATIONARY_INTERVAL'"+
			    	            ",a.checkinLifetime as 'CHECKIN_LIFETIME'"+
				                ",a.checkinTimeRanges as 'CHECKIN_TIME_RANGES'" +
								"," + FQUtils.makeLocaleQuerySelect("checkinUnavailable", "UNAVAILABLE") +
								"," + FQUtils.makeLocaleQuerySelect("checkinNotCheckedIn", "NOT_CHECKED_IN") +
								"," + FQUtils.makeLocaleQuerySelect("checkinAnonymousMessage", "ANONYMOUS_MSG") +
								"," + FQUtils.makeLocaleQuerySelect("checkinFacebookMessage", "FACEBOOK_MSG") +
								"," + FQUtils.makeLocaleQuerySelect("checkinFacebookShareUrl", "FACEBOOK_SHARE_URL") +
								"," + FQUtils.makeLocaleQuerySelect("checkinFacebookShareMessage", "FACEBOOK_SHARE_MSG");

			    	qryFrom = " from festival a," + FQUtils.makeLocaleQueryFrom("festival_locales");

					qryWhere = " where " + FQUtils.makeLocaleQueryWhere("a.id");

			    	break;

			    case GET_CAMCONTEST_INFO:
			    	qrySelect = " select a.id as '_id',a.id as 'ID',a.souvenirCamContest as 'CONTEST_ENABLED'" +
			    			",a.souvenirCamContestDestinationEmail as 'CONTEST_EMAIL'" +
			    			",a.souvenirCamContestTimeRanges as 'CONTEST_TIME_RANGES'" +
			    			"," + FQUtils.makeLocaleQuerySelect("souvenirCamContestButtonText", "CONTEST_BUTTON") +
							"," + FQUtils.makeLocaleQuerySelect("souvenirCamContestEmailSubject", "CONTEST_SUBJECT") +
							"," + FQUtils.makeLocaleQuerySelect("souvenirCamContestEmailBody", "CONTEST_BODY");

			    	qryFrom = " from festival a," + FQUtils.makeLocaleQueryFrom("festival_locales");

					qryWhere = " where " + FQUtils.makeLocaleQueryWhere("a.id");
			    	break;

				default:
					break;
			}

			// Fragments are joined in a fixed order, and each carries its own leading space and
			// keyword. For events the result reads select ... UNION select ... group by events.id
			// order by "START".
			String qry = qrySelect + qryFrom + qryWhere + qryGroup + qryOrder + qryCollate;

			FQUtils.logEvent(Log.DEBUG, "QueryDB", "doInBackground", mAsyncQueryId + ": " + qry);

			// No selection arguments are passed. Every value is already inlined in the SQL text,
			// which is why string inputs go through sqlEscapeString, sqlList or orderByTerms.
			resultCursor = dba.getByRawQuery(qry, null);

			FQUtils.logEvent(Log.DEBUG, "QueryDB", "doInBackground", String.valueOf(mAsyncQueryId) + " count: " + resultCursor.getCount());

			// For some ids the rows are also turned into objects here, on the worker thread, so
			// that bitmap loading stays off the UI thread.
			switch (mAsyncQueryId) {
			    case GET_EVENT_PHOTOS:
			    case GET_EVENT_MEDIA:
				case GET_PAGE_MEDIA:
				case GET_PAGE_PHOTOS:
			    	// Checking the count first keeps an empty result from entering the do-while
			    	// loop, which would otherwise read a row before checking that one exists.
			    	if (resultCursor.getCount() > 0) {
			    		resultCursor.moveToFirst();

			    		do {
		    				EventMedia em = new EventMedia();

			    			em.setId(resultCursor.getInt(resultCursor.getColumnIndex("ID")));
			    			em.setMime(mediaMime);
			    			em.setThumbUrl(resultCursor.getString(resultCursor.getColumnIndex("VID_THUMB")));
							em.setMediaUrl(resultCursor.getString(resultCursor.getColumnIndex("VID_URL")));

							// A video thumbnail gets a play-button image drawn over it, so the
							// gallery can tell videos from photos.
							if ("video".equals(em.getMime())) {
								em.setBitmap(ImageHelper.addPlayButton(ImageHelper.getThumbnailBitmap(em.getThumbUrl(), em.getId(), true), BitmapFactory.decodeResource(mContext.getResources(), R.drawable.playbutton)));
			    			}
			    			else if ("photo".equals(em.getMime())) {
			    				// These are the photo's stored pixel size. They choose which
			    				// pre-scaled thumbnail file to request.
			    				int h = resultCursor.getInt(resultCursor.getColumnIndex("THUMB_HEIGHT"));
			    				int w = resultCursor.getInt(resultCursor.getColumnIndex("THUMB_WIDTH"));
								int lh;
								int lw;

								// Scale the longer side to 120 and keep the aspect ratio
								if (w > h) {
									lw = 120;
									// With 800x600, lh = 120*600/800 = 90. Integer division
									// truncates, so 800x533 gives 79.
									lh = (lw * h) / w;
								}
								else if (w < h) {
									lh = 120;
									// With 400 wide and 600 high, lw = 120*400/600 = 80.
									lw = (lh * w) / h;
								}
								else {
									// Square images use a fixed 90x90 thumbnail
									lw = 90;
									// A 0x0 row also lands here instead of in one of the
									// divisions.
									lh = 90;
								}

								// Appends the size to the photo URL, so 800x600 requests url +
								// "-120x90.jpg". VID_URL keeps the full-size address.
								em.setThumbUrl(em.getThumbUrl() + "-" + lw + "x" + lh + ".jpg");

			    				// The original dimensions are stored, not the thumbnail's.
			    				em.setWidth(w);
			    				em.setHeight(h);

			    				em.setBitmap(ImageHelper.getThumbnailBitmap(em.getThumbUrl(), em.getId(), true));
			    			}

							FQUtils.logEvent(Log.WARN, "AsyncCRUD", "GET_EVENT_MEDIA", "add global eventMedia: " + em.getThumbUrl());

							// Results are appended to a list shared through Globals. This class
							// never removes entries from it.
							Globals.getEventMediaList().add(em);
			    		} while (resultCursor.moveToNext());
			    	}

			    	break;

			    case GET_BANNER_INFO:
			    	// Each banner's bitmap is loaded here, on the worker thread, before the banner
			    	// is added to the global list.
			    	if (resultCursor.getCount() > 0) {
			    		resultCursor.moveToFirst();

			    		do {
		    				Banner banner = new Banner();

		    				banner.setId(resultCursor.getInt(resultCursor.getColumnIndex("BANNER_ID")));
		    				banner.setAction(resultCursor.getString(resultCursor.getColumnIndex("ACTION")));
		    				banner.setUrl(resultCursor.getString(resultCursor.getColumnIndex("URL")));
		    				banner.setDuration(resultCursor.getInt(resultCursor.getColumnIndex("DURATION")));
							banner.setBitmap(ImageHelper.getThumbnailBitmap(banner.getUrl(), banner.getId(), true));

							FQUtils.logEvent(Log.WARN, "AsyncCRUD", "GET_BANNER_INFO", "add global banner: " + banner.getId());

							Globals.getBanners().add(banner);
			    		} while (resultCursor.moveToNext());
			    	}

			    	break;

				case GET_MEDIA_DATA:
			    	if (resultCursor.getCount() > 0) {
				    	// The feature is chosen by the feature param, and images are cached only
				    	// when cache equals true, ignoring case.
				    	Feature feature = Globals.getAppFeature(mParams.getAsString("feature"));
						boolean cacheImage = "true".equalsIgnoreCase(mParams.getAsString("cache"));
						String scale = "";
						if (mParams.containsKey("scale")) scale = mParams.getAsString("scale");

			    		resultCursor.moveToFirst();

			    		do {
			    			String name = resultCursor.getString(resultCursor.getColumnIndex("NAME"));
			    			String url = resultCursor.getString(resultCursor.getColumnIndex("URL"));

			    			// The property stores the URL before the scale suffix is added, so the
			    			// feature keeps the base address.
			    			feature.setFeatureProperty(name, url);

			    			if (!FQUtils.isStringEmpty(scale)) {
			    				// With scale 2x, the URL base becomes base-2x.png for caching
			    				// only.
			    				url += "-" + scale + ".png";
			    			}

				    		if (cacheImage) {
				    			// Cached images are keyed by the app's APP_ID rather than by the
				    			// media row id.
				    			ImageHelper.getThumbnailBitmap(url, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"), cacheImage, false);
				    	    }
			    		} while (resultCursor.moveToNext());
			    	}

			    	break;

			    default:
			    	break;
			}

			// Only the adapter opened at the start of this method is closed; the shared one stays
			// open.
			if (isNewDBAdapter) {
				dba.close();
			}

	    	// After a post-processing loop the cursor sits past its last row, so a callback that
	    	// reads it must move it first, for example with moveToFirst.
	    	return resultCursor;
	    }

    	/**
    	 * Runs on the UI thread. It hides whichever progress indicator onPreExecute showed, then
    	 * passes the query id, the cursor and the original params to the callback.
    	 */
    	@Override
		protected void onPostExecute(Cursor result) {
			FQUtils.logEvent(Log.DEBUG, "AsyncCRUD", "QueryDB::onPostExecute", "Enter: " + String.valueOf(mAsyncQueryId));

			// The dialog is cancelable, so the user may already have dismissed it; isShowing
			// avoids dismissing it twice.
			if (mProgressDialog != null) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}

			if (mProgressBar != null) {
				if (mProgressBar.isShown()) {
					mProgressBar.setVisibility(View.GONE);
				}
			}

			if (mCallback != null) {
				mCallback.doAsyncCRUDCallback(mAsyncQueryId, result, mParams);
			}
		}
    }

    /**
     * Runs a raw SQL statement through an adapter, then notifies the callback with a null cursor.
     */
    public class UpdateDB extends AsyncTask<String, Void, Integer> {
    	private int queryIndex;

    	@Override
		protected Integer doInBackground(String... params) {
			FQUtils.logEvent(Log.DEBUG, "UpdateDB", "doInBackground", "Enter");

			Integer rc = 1;
        	String updUpdate = "";
        	String updSet ="";
        	String updWhere ="";

        	queryIndex = mAsyncQueryId.ordinal() + 1;

			String upd = updUpdate + updSet + updWhere;

			FQUtils.logEvent(Log.DEBUG, "UpdateDB", "doInBackground", "upd: " + upd);

			// Uses the same adapter pattern as the other tasks: borrow the global adapter, or open
			// one here and close it after the statement.
			FQDBAdapter dba = Globals.getDBAdapter();
			boolean isNewDBAdapter = (dba == null);
			if (isNewDBAdapter) { dba = new FQDBAdapter(mContext).open(); }

			dba.execRawSQL(upd);

			if (isNewDBAdapter) { dba.close(); }

	    	return rc;
	    }

    	/**
    	 * Write tasks report with a null cursor; the query id and params tell the caller which
    	 * write finished.
    	 */
    	@Override
		protected void onPostExecute(Integer result) {
			FQUtils.logEvent(Log.DEBUG, "UpdateDB", "onPostExecute", "Enter");

			if (mCallback != null) {
				mCallback.doAsyncCRUDCallback(mAsyncQueryId, null, mParams);
			}
    	}
    }

    /**
     * Builds one INSERT for ADD_MY_EVENT, ADD_STATS or ADD_NOTIFS and runs it through an adapter.
     */
    public class CreateDB extends AsyncTask<String, Void, Integer> {
    	/**
    	 * Reset at the start of every doInBackground call and set only when this task opens its
    	 * own adapter.
    	 */
    	private boolean isNewDBAdapter;

	    @Override
		protected Integer doInBackground(String... params) {
			FQUtils.logEvent(Log.DEBUG, "CreateDB", "doInBackground", "Enter");

	    	Integer rc = 1;
        	String insCreate = "";
	    	String insFields = "";
	    	String insValues = "";

		    isNewDBAdapter = false;

			switch (mAsyncQueryId) {
				case ADD_MY_EVENT:
					// The favourite row is built only when CALENDAR_ID is greater than zero. The
					// check unboxes the value, so the key must be present.
					if (mParams.getAsInteger("CALENDAR_ID").intValue() > 0) {
						insCreate = " insert into events_favourites";
						insFields = " ('ID','CALENDAR_EVENT_ID') ";
						// EVENT_ID and CALENDAR_ID are inlined as numbers, so they need no
						// quoting.
						insValues = " values (" + mParams.getAsLong("EVENT_ID") + "," + mParams.getAsLong("CALENDAR_ID") + ")";
					}
					break;

				case ADD_STATS:
					insCreate = " insert into stats";
					insFields = " ('STAT_KEY','SYNC_STATE') ";
					// New stats rows start with SYNC_STATE 0. The key is quoted with
					// sqlEscapeString.
					insValues = " values (" + DatabaseUtils.sqlEscapeString(String.valueOf(mParams.getAsString("KEY"))) + ",0)";
					break;

				case ADD_NOTIFS:
					insCreate = " insert into notifs";
					insFields = " ('keywordId','created','title','content','type','data') ";
					// created is stored as Unix seconds taken from SQLite's clock. Each text field
					// goes through String.valueOf, so a missing key is stored as the text null
					// rather than SQL NULL.
					insValues = " values (" + DatabaseUtils.sqlEscapeString(String.valueOf(mParams.getAsString("KEYWORD"))) + ",strftime('%s','now')," + DatabaseUtils.sqlEscapeString(String.valueOf(mParams.getAsString("TITLE"))) + "," + DatabaseUtils.sqlEscapeString(String.valueOf(mParams.getAsString("CONTENT"))) + "," + DatabaseUtils.sqlEscapeString(String.valueOf(mParams.getAsString("TYPE"))) + "," + DatabaseUtils.sqlEscapeString(String.valueOf(mParams.getAsString("DATA"))) + ")";
					break;

				default:
					break;
			}

			// The three parts already include their leading spaces, giving insert into table
			// ('cols') values (...).
			String ins = insCreate + insFields + insValues;

			FQUtils.logEvent(Log.DEBUG, "CreateDB", "doInBackground", "ins: " + ins);

			FQUtils.logEvent(Log.DEBUG, "CreateDB", "doInBackground", "Globals.getDBAdapter(): " + String.valueOf(Globals.getDBAdapter()));

			FQDBAdapter dba;

			dba = Globals.getDBAdapter();

			// The adapter opened here is closed after the insert; the global one is left open.
			if (dba == null) {
				dba = new FQDBAdapter(mContext);
				dba.open();
				isNewDBAdapter = true;
			}

			dba.execRawSQL(ins);

			if (isNewDBAdapter) {
				dba.close();
			}

	    	return rc;
	    }

    	/**
    	 * Runs on the UI thread once the insert has run, passing a null cursor with the original
    	 * params.
    	 */
    	@Override
		protected void onPostExecute(Integer result) {
			FQUtils.logEvent(Log.DEBUG, "CreateDB", "onPostExecute", "Enter");

			if (mCallback != null) {
				mCallback.doAsyncCRUDCallback(mAsyncQueryId, null, mParams);
			}
    	}
    }

    /**
     * Removes a saved favourite event for DELETE_MY_EVENT and then notifies the callback.
     */
    public class DeleteDB extends AsyncTask<String, Void, Integer> {

    	@Override
		protected Integer doInBackground(String... params) {
			FQUtils.logEvent(Log.DEBUG, "DeleteDB", "doInBackground", "Enter");

        	Integer rc = 1;
        	String delFrom = "";
        	String delWhere = "";

			switch (mAsyncQueryId) {
				case DELETE_MY_EVENT:
					delFrom = " delete from events_favourites";
					// Deletes by events_favourites.id, the same column that ADD_MY_EVENT fills
					// from EVENT_ID.
					delWhere = " where id=" + mParams.getAsLong("EVENT_ID");
					break;

				default:
					break;
			}

			String del = delFrom + delWhere;

			FQUtils.logEvent(Log.DEBUG, "DeleteDB", "doInBackground", "del: " + del);

			// Borrows the global adapter, or opens a private one and closes it after the delete.
			FQDBAdapter dba = Globals.getDBAdapter();
			boolean isNewDBAdapter = (dba == null);
			if (isNewDBAdapter) { dba = new FQDBAdapter(mContext).open(); }

			dba.execRawSQL(del);

			if (isNewDBAdapter) { dba.close(); }

	    	return rc;
	    }

    	/**
    	 * Runs on the UI thread with a null cursor, so a caller can refresh its favourites view
    	 * after the row is gone.
    	 */
    	@Override
		protected void onPostExecute(Integer result) {
			FQUtils.logEvent(Log.DEBUG, "DeleteDB", "onPostExecute", "Enter");

			if (mCallback != null) {
				mCallback.doAsyncCRUDCallback(mAsyncQueryId, null, mParams);
			}
    	}
    }
}
