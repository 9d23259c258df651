/*
 * Runs one of several background jobs against the app's SQLite database and a REST API, then
 * reports the outcome to a callback on the UI thread. The constructor stores the context,
 * callback, action and a ContentValues bag of parameters, and resolves the Authorization value.
 * run() then starts the AsyncTask subclass that matches the action. The inner tasks read and write
 * the outer instance's fields, above all mParams, which carries inputs in and response codes and
 * messages back out to the callback. SyncDB downloads JSON per table, maps it to rows through
 * column-type configuration from Globals and writes them in transactions; PostTask sends form
 * parameters for stats or check-ins.
 */
package com.miretra.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;

import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.async.RestClient.RequestMethod;
import com.miretra.database.FQDBAdapter;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncUpdate {
	// define supported actions
    public enum ASYNC_ACTION {DB_INIT, DB_CLEAN, DB_SYNC, APP_INIT, POST_TASK};
	// define supported return codes
	public enum ASYNC_RETURN_CODE {ASYNC_OK, ASYNC_FAIL, ASYNC_NETWORK};

	private Context mContext = null;
	/**
	 * Called from each task's onPostExecute with the action, the return code and mParams; when it
	 * is null, results are not reported to anyone.
	 */
	private AsyncUpdateCallback mCallback = null;
	private ASYNC_ACTION mAsyncAction;
	private String mBasicAuth;
	/**
	 * Shared input and output bag. run() reads API_LIST or POST_CONTEXT from it, and the tasks put
	 * API_RESP_CODE, API_RESP_ERROR and API_RESP_MSG into it before handing it to the callback, so
	 * it must be non-null for DB_SYNC and POST_TASK.
	 */
	private ContentValues mParams;
	
	// define synchronization checking status list 
	public static final int SYNC_PENDING = 0;
	/**
	 * Matched against a row's STATUS column: SyncDB computes its "since" time only from rows with
	 * SYNC_PASSED, and updateRows inserts a row carrying STATUS only when it equals SYNC_PASSED.
	 */
	public static final int SYNC_INPROGRESS = 1;
	public static final int SYNC_PASSED = 2;
	public static final int SYNC_FAILED = 3;
	
	public static final int MAX_JSON_RECORDS_TO_PROCESS = 30;
	
	/**
	 * Keys under which values travel in mParams or shared preferences; API_BASIC_AUTH is also the
	 * preference name that caches the Authorization header value.
	 */
	public static final String API_RESP_CODE = "API_RESP_CODE";
	public static final String API_RESP_ERROR = "API_RESP_ERROR";
	public static final String API_RESP_MSG  = "API_RESP_MSG";
	public static final String API_BASIC_AUTH  = "API_BASIC_AUTH";
	public static final String API_LIST = "API_LIST";
	/**
	 * LOCALE_LIST holds the comma-joined localization ids from FESTIVAL_LOCALIZATIONS, and
	 * LOCALE_QUERY_LIST holds the same ids upper-cased and single-quoted; for example en and fr
	 * give en,fr and 'EN','FR'.
	 */
	public static final String LOCALE_LIST = "LOCALE_LIST";
	public static final String LOCALE_QUERY_LIST = "LOCALE_QUERY_LIST";
	public static final String PROGRESS_MSG = "PROGRESS_MSG";
	public static final String PROGRESS_BAR = "PROGRESS_BAR";
	public static final String SYNC_CONTEXT = "SYNC_CONTEXT";
	public static final String SYNC_LIST = "SYNC_LIST";
	public static final String POST_CONTEXT = "POST_CONTEXT";
	/**
	 * Values for mParams POST_CONTEXT that select a branch of the switch in
	 * PostTask.doInBackground.
	 */
	public static final int POST_LOGIN = 0;
	public static final int POST_STATS = 1;
	public static final int POST_CHECKIN = 2;
	
	/**
	 * PostTask forwards to the stats endpoint only those mParams entries whose key starts with
	 * "key" or "value", or equals "deviceId" or "clientId"; for example key1 and value1 are sent,
	 * while API_LIST is not.
	 */
	public static final String STATS_KEY = "key";
	public static final String STATS_VALUE = "value";
	public static final String STATS_DEVICE_ID = "deviceId";
	public static final String STATS_CLIENT_ID = "clientId";
	
	/**
	 * Set by parseJSONObj while it parses a locale sub-object, so each nested row gets a LOCALE
	 * column. It is reset to null afterwards and again in SyncDB.onPreExecute.
	 */
	private String mLocale;
	

	/**
	 * Resolves mBasicAuth in order: shared preference, then the API_GLOBALS value, then the empty
	 * string. Whatever the fallback produces is written back to the preference, so later instances
	 * find it there, and mBasicAuth is non-null once the constructor returns.
	 */
	public AsyncUpdate(Context aContext, AsyncUpdateCallback aCallback, ASYNC_ACTION aAction, ContentValues aParams) {
		mContext = aContext;
		mCallback = aCallback;
		mParams = aParams;
		mAsyncAction = aAction;
		mBasicAuth = FQUtils.getSharedPreference(mContext, API_BASIC_AUTH, null);
		if (mBasicAuth == null) {
			mBasicAuth = Globals.getGlobalString("API_GLOBALS", API_BASIC_AUTH);
			if (mBasicAuth == null) {
				mBasicAuth = "";
			}
			// Even an empty string is stored, and it reads back as non-null, so the global lookup
			// is skipped on later constructions until the preference changes.
			FQUtils.setSharedPreference(mContext, API_BASIC_AUTH, mBasicAuth);
		}
	}
	
	public AsyncUpdateCallback getAsyncCallback() {
		return(mCallback);
	}
	
	/**
	 * Builds a fresh AsyncTask on each call, because one AsyncTask instance can execute only once.
	 * APP_INIT starts nothing, so no callback fires for it.
	 */
	public void run() {
		switch(mAsyncAction) {
		case DB_INIT:
			InitDB dbInitTask = new InitDB();
			dbInitTask.execute();
			break;
		case DB_CLEAN:
			CleanDB dbCleanTask = new CleanDB();
			dbCleanTask.execute();					
			break;
		case DB_SYNC:
		    // Without API_LIST the array stays empty. SyncDB then syncs no tables, but it still
		    // checks auth and the network and returns a status.
		    String[] apiList = {};
		    if (mParams.containsKey(API_LIST)) {
		    	// API_LIST is a comma-separated list of table names; "A,B" yields two sync types
		    	// that are processed in that order. Names are not trimmed, so any spaces stay part
		    	// of the name.
		    	apiList = mParams.getAsString(API_LIST).split(",");
		    }
			SyncDB dbSyncTask = new SyncDB();
			dbSyncTask.execute(apiList);					
			break;
		case POST_TASK:
			PostTask dbPostTask = new PostTask();
			// POST_CONTEXT must be present and hold one of POST_LOGIN, POST_STATS or POST_CHECKIN,
			// because doInBackground unboxes it into an int.
			dbPostTask.execute(mParams.getAsInteger(POST_CONTEXT));					
			break;
		case APP_INIT:
			break;
		}
	}
	
	
	/**
	 * Opens the shared adapter to confirm that a database handle exists, then replays favourite
	 * rows held in the upgrade cursor into events_favourites. It reports ASYNC_FAIL only when
	 * there is no adapter or no handle.
	 */
	public class InitDB extends AsyncTask<String, Void, ASYNC_RETURN_CODE> {
		@Override
	    protected ASYNC_RETURN_CODE doInBackground(String... params) {
	    	FQUtils.logEvent(android.util.Log.DEBUG, "InitDB", "doInBackground", "Enter");
	
	    	ASYNC_RETURN_CODE rc = ASYNC_RETURN_CODE.ASYNC_OK;
			
		  	// Clearing the cursor before open() means any cursor found afterwards was not left
		  	// over from an earlier run.
		  	Globals.setUpgradeCursor(null);
	        if (Globals.getDBAdapter() != null) {
				Globals.getDBAdapter().open();
				if (Globals.getDBAdapter().getDB() != null) {
		        	if (Globals.getDBAdapter().isOpen()) {
		        		Globals.getDBAdapter().close();
		        	}
		         	// migrate favourites left by a database upgrade, if any
					if (Globals.getUpgradeCursor() != null) {
						Cursor c = Globals.getUpgradeCursor();
						// For an empty cursor no transaction is started; the cursor is only
						// closed.
						if (c.getCount() > 0) {
							c.moveToFirst();
							Globals.getDBAdapter().beginTransaction();
							String insCreate = null;
							// All inserts from the cursor share one transaction. An exception
							// skips setTransactionSuccessful and is only logged, so rc stays
							// ASYNC_OK.
							try {
								do {
									insCreate = " insert into events_favourites ('ID','CALENDAR_EVENT_ID')  values ";
									// Both columns are read as integers, so a cursor row with ID
									// 12 and CALENDAR_EVENT_ID 345 produces the values part
									// "(12,345)".
									insCreate = insCreate +	"(" +
										c.getInt(c.getColumnIndex("ID")) + "," +
										c.getInt(c.getColumnIndex("CALENDAR_EVENT_ID")) +
										")";
									FQUtils.logEvent(android.util.Log.DEBUG, "DBHelper", "onOpen", "insert EVENTS_FAVOURITES: " + insCreate);
									Globals.getDBAdapter().execRawSQL(insCreate);
								} while (c.moveToNext());
								Globals.getDBAdapter().setTransactionSuccessful();
						    } catch (Exception e) {
						    	FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "InitDB", "Exception: " + e.toString());
							} finally {
								Globals.getDBAdapter().endTransaction();
								// Done in finally so the same cursor is not replayed by a later
								// InitDB, whether or not the inserts succeeded.
								Globals.setUpgradeCursor(null);
							}
						}
						c.close();
					}
				} else {
					// The adapter exists but open() produced no database handle.
					rc = ASYNC_RETURN_CODE.ASYNC_FAIL;
				}
	        } else {
				rc = ASYNC_RETURN_CODE.ASYNC_FAIL;
	        }
	        return(rc);
	    }
	    
		// will run in UI thread
		@Override
	    protected void onPostExecute(ASYNC_RETURN_CODE result) {
		   	FQUtils.logEvent(android.util.Log.DEBUG, "InitDB", "onPostExecute", "Enter: " + result);
		   	// The callback gets mParams unchanged; InitDB adds no response keys.
		   	if (mCallback != null) {
		   		mCallback.doAsyncUpdateCallback(ASYNC_ACTION.DB_INIT, result, mParams);
		   	}
		}
	}
	
	
	/**
	 * Empties every table named in sqlite_sequence, SQLite's record of AUTOINCREMENT tables,
	 * except events_favourites, then compacts the file. It always returns ASYNC_OK, even when
	 * there is no adapter.
	 */
	public class CleanDB extends AsyncTask<String, Void, ASYNC_RETURN_CODE> {
	
	    @Override
	    protected ASYNC_RETURN_CODE doInBackground(String... params) {
	    	FQUtils.logEvent(android.util.Log.DEBUG, "CleanDB", "doInBackground", "Enter");
	
	    	ASYNC_RETURN_CODE rc = ASYNC_RETURN_CODE.ASYNC_OK;
	    	
		  	Globals.setUpgradeCursor(null);
	        if (Globals.getDBAdapter() != null) {
	    
	        	// delete all rows from application database tables
				String tableQry = "select name from sqlite_sequence";
				Cursor c = Globals.getDBAdapter().getByRawQuery(tableQry, null);
				// When the query returns a null or empty cursor, nothing is deleted and VACUUM is
				// not run.
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					Globals.getDBAdapter().beginTransaction();
					// All the deletes run in one transaction, so the tables are emptied together.
					do {
						String tableName = c.getString(0);
						// NOTE: we don't want to delete the user's particular favorites
						if (!"events_favourites".equalsIgnoreCase(tableName)) {
							Globals.getDBAdapter().execRawSQL("delete from " + tableName);
							FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate::CleanDB", "doInBackground", "delete from " + tableName);
						}
					} while (c.moveToNext());
				    // VACUUM has to follow endTransaction, because SQLite refuses to VACUUM inside
				    // an open transaction.
				    Globals.getDBAdapter().setTransactionSuccessful();
					Globals.getDBAdapter().endTransaction();
					// compact the database file
					Globals.getDBAdapter().execRawSQL("VACUUM");
				}
				if (c != null) {
					c.close();
				}
			}
	        return(rc);
	    }
	    
	    // will run in UI thread
		@Override
	   	protected void onPostExecute(ASYNC_RETURN_CODE result) {
		   	FQUtils.logEvent(android.util.Log.DEBUG, "CleanDB", "onPostExecute", "Enter: " + result);
		   	if (mCallback != null) {
		   		mCallback.doAsyncUpdateCallback(ASYNC_ACTION.DB_CLEAN, result, mParams);
		   	}
		}
	}
	
	
	public class SyncDB extends AsyncTask<String, Void, ASYNC_RETURN_CODE> {
		/**
		 * Column map per table: table name to upper-case column name to column type, such as
		 * INTEGER, TEXT, DATE, OBJECT, ARRAY or ARRAY_LIST; parseJSONObj and updateRows look up
		 * types here.
		 */
		private HashMap<String, HashMap<String,String>> refDbMap;
		/**
		 * API settings per table, read here as API_URL, API_JSON_TYPE, API_CRUD_TYPE, PRIMARY_KEY,
		 * FOREIGN_KEY, DELETE_BEFORE_UPDATE and DELETE_BY_PKEY.
		 */
		private HashMap<String, HashMap<String,String>> refDbApiMap;
		/**
		 * Rows gathered for one sync type, keyed by table name, including nested tables named
		 * parent_COLUMN. The parse methods add to it, and parseJSONArray may write it out and
		 * replace it partway through an array.
		 */
		private HashMap<String, ArrayList<ContentValues>> parseJSONResult;
	    /**
	     * sdfAPI reads server timestamps that carry a numeric zone offset; sdfUTC writes them back
	     * without an offset in UTC, so a value at +0100 is stored one hour earlier.
	     */
	    private SimpleDateFormat sdfAPI = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	    private SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	private String apiUrlBase;
		// The adapter doInBackground writes through, the shared one or its own; updateRows uses it too
		private FQDBAdapter dba;
	    
    	private String mSyncType;
	    private String mProgressMsg;
		private ProgressDialog mProgressDialog;
	    private ProgressBar mProgressBar;
	    
		/**
		 * Runs on the UI thread. PROGRESS_MSG shows a cancelable dialog; otherwise PROGRESS_BAR
		 * shows the title progress bar, which requires mContext to be an Activity. It also loads
		 * the URL base and both maps before doInBackground uses them.
		 */
		@Override
		protected void onPreExecute() {
			FQUtils.logEvent(android.util.Log.DEBUG, "SyncDB", "doPreExecute", "Enter" );
			mProgressMsg = "";
			if (mParams != null) {
				if (mParams.containsKey(PROGRESS_MSG)) {
					mProgressMsg = mParams.getAsString(PROGRESS_MSG);
					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setMessage(mProgressMsg);
					mProgressDialog.show();
				} else if (mParams.containsKey(PROGRESS_BAR)) {
						mProgressBar = (ProgressBar)((Activity)mContext).findViewById(R.id.title_progress);
						if (mProgressBar != null) {
							mProgressBar.setVisibility(View.VISIBLE);
						}
				}
			}
			
			apiUrlBase = Globals.getGlobalString("DB_GLOBALS", "UPDATE_URL") + Globals.getGlobalString("DB_GLOBALS", "UPDATE_VERSION");
			// Replaces the literal text APP_ID in the configured URL with the app's id value.
			apiUrlBase = apiUrlBase.replace("APP_ID", Globals.getGlobalString("APP_GLOBALS", "APP_ID"));

			refDbMap = Globals.getDBConfig();
			refDbApiMap = Globals.getGlobalsConfig();
			mLocale = null;
			
			// Set here, before any background parsing, so every DATE column is formatted in UTC.
			sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		
		@Override
		protected ASYNC_RETURN_CODE doInBackground( String... syncTypes )
		{
			FQUtils.logEvent(android.util.Log.DEBUG, "SyncDB", "doInBackground", "Enter" );
			boolean isNewDBAdapter = false;
			ASYNC_RETURN_CODE asyncStatus = ASYNC_RETURN_CODE.ASYNC_OK;
			if (mBasicAuth == null) {
				asyncStatus = ASYNC_RETURN_CODE.ASYNC_FAIL;
				mParams.put(API_RESP_CODE, HttpURLConnection.HTTP_UNAUTHORIZED);
				mParams.put(API_RESP_ERROR, "NO_AUTH");
				FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate::SyncDB", "doInBackground", "Error: No auth defined");
			} else if (!FQUtils.haveNetworkConnection()) {
				asyncStatus = ASYNC_RETURN_CODE.ASYNC_NETWORK;
			} else {
		        // Uses the shared adapter when there is one; otherwise it opens a private adapter,
		        // which is closed after the loop because isNewDBAdapter is set.
		        dba = Globals.getDBAdapter();
		        if (dba == null) {
		        	dba = new FQDBAdapter(mContext);
					dba.open();
					isNewDBAdapter = true;
		        }
				if (syncTypes.length > 0) {
					// get our locale list
					String apiLocaleList = FQUtils.getSharedPreference(mContext, LOCALE_LIST, null);
					if (apiLocaleList == null) {
						String qry = "select localizationId from FESTIVAL_LOCALIZATIONS";
						try{
							Cursor c = dba.getByRawQuery(qry, null);
							if (c.getCount() > 0) {
								if(c.moveToFirst()) {
									ArrayList<String> locales = new ArrayList<String>();
									ArrayList<String> localesQry = new ArrayList<String>();
									do {
										locales.add(c.getString(0));
										// Each id is upper-cased and quoted for use in SQL IN
										// lists; "en" becomes 'EN'.
										localesQry.add("'" + c.getString(0).toUpperCase() + "'");
									} while (c.moveToNext());
									apiLocaleList = FQUtils.join(locales, ",");
									FQUtils.setSharedPreference(mContext, LOCALE_LIST, apiLocaleList);
									String apiLocaleQry = FQUtils.join(localesQry, ",");
									FQUtils.setSharedPreference(mContext, LOCALE_QUERY_LIST, apiLocaleQry);
								}
							}
							c.close();
						}catch (Exception e) {
						}
					}

			    	for (String syncType : syncTypes) {
			    		String apiCrudType;
						String apiJsonType;
						String apiUrl;
			    		String since;
						// A fresh map for each sync type, so one table's rows are written before
						// the next table is fetched.
						parseJSONResult = new HashMap<String, ArrayList<ContentValues>>();
						// A sync type missing from refDbApiMap is not requested; updateRows still
						// runs with an empty map and writes nothing.
						if (refDbApiMap.containsKey(syncType)) {
							// get CRUD type, json parsing type and call URL
							apiCrudType = refDbApiMap.get(syncType).get("API_CRUD_TYPE");
							apiJsonType = refDbApiMap.get(syncType).get("API_JSON_TYPE");
							apiUrl = apiUrlBase + refDbApiMap.get(syncType).get("API_URL");
							
							// add to our REST client params
					        RestClient client = new RestClient(apiUrl);
							
							FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "SyncDB", syncType + " apiUrl: " + apiUrl);
							FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "SyncDB", syncType + " apiJsonType: " + apiJsonType);
							// Incremental tables send "since" as the largest lastUpdated, in epoch
							// seconds, among their SYNC_PASSED rows. DELETE_BEFORE_UPDATE tables
							// are fetched in full instead.
							if (!refDbApiMap.get(syncType).containsKey("DELETE_BEFORE_UPDATE")) {
								// get the last update for the table if appropriate
								String qry = " select max(strftime('%s',lastUpdated)) as 'LAST_UPD_DTTM' " +
									" from " + syncType + " where " +
									"status = " + SYNC_PASSED;

								Cursor c = dba.getByRawQuery(qry, null);
								if (  (c.getCount() > 0 ) && ( c.moveToFirst() ) ) {
									since = c.getString(c.getColumnIndex("LAST_UPD_DTTM"));
									FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "SyncDB", syncType + " since: " + since);
									if (!FQUtils.isStringEmpty(since)) {
										client.AddParam("since", since);
									}
								}
								c.close();
							} else if ("CHECKINS".equals(syncType) && 
									mParams.containsKey("identitySource") &&
									"facebook".equalsIgnoreCase(mParams.getAsString("identitySource"))) {
								// Only in the DELETE_BEFORE_UPDATE branch: a CHECKINS sync with a
								// facebook identity adds the identity id as fbid.
								client.AddParam("fbid", mParams.getAsString("identityId"));
							}
							
							client.AddHeader("Authorization", mBasicAuth);
							
							client.AddHeader("Accept-Encoding", "gzip");
							
					        try {
					        	// execute API call
					        	client.Execute(RequestMethod.GET);
					        	mParams.put(API_RESP_CODE, client.getResponseCode());
					        	mParams.put(API_RESP_ERROR, client.getErrorMessage());
								FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate::SyncDB", "doInBackground", "RespCode: " + client.getResponseCode());
					        	
								// A non-200 status sets ASYNC_FAIL and breaks out of the loop, so
								// the remaining sync types are neither fetched nor written.
								if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
									// if we are parsing a tree process the individual branches separately
									if (!parseJSONResult.containsKey(syncType)) {
										parseJSONResult.put(syncType, new ArrayList<ContentValues>());
									}
									String clientResponse = client.getResponse();
									// An empty body, or one starting with "null", leaves an empty
									// list for the table, which updateRows skips.
									if (!FQUtils.isStringEmpty(clientResponse) && !clientResponse.startsWith("null")) {
										// OBJECT responses are a single object whose "id" becomes
										// the primary key; a missing id throws and is handled by
										// the catch as a failure.
										if ("OBJECT".equals(apiJsonType)) {
											JSONObject jsonObj = new JSONObject(clientResponse);
											parseJSONResult.get(syncType).add(parseJSONObj(syncType, jsonObj, jsonObj.getInt("id")));
										} else {
											JSONArray jsonArray = new JSONArray(clientResponse);
											// Top-level arrays pass primaryKey 0, so each element
											// supplies its own "id", and batched writing stays
											// enabled.
											parseJSONArray(syncType, jsonArray, 0);
										}
									}
								}
								else {
									asyncStatus = ASYNC_RETURN_CODE.ASYNC_FAIL;
									FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate::SyncDB", "doInBackground", "RespError: " + mParams.getAsString(API_RESP_ERROR));
									FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate::SyncDB", "doInBackground", "Response: " + client.getResponse());
									break;
								}
							}
							catch (Exception e) {
								// Request, JSON and database exceptions all land here; the
								// response code and error are recorded before the loop stops.
								asyncStatus = ASYNC_RETURN_CODE.ASYNC_FAIL;
						        mParams.put(API_RESP_CODE, client.getResponseCode());
						        mParams.put(API_RESP_ERROR, client.getErrorMessage());
								FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate::SyncDB", "doInBackground", "Exception: " + e.toString());
								break;
							}
						}
						// Writes only while every request so far has succeeded, so a failure never
						// commits rows of the failed table.
						if (asyncStatus == ASYNC_RETURN_CODE.ASYNC_OK) {
							updateRows(parseJSONResult);
							parseJSONResult = null;
						}
					}
				}
				if (isNewDBAdapter) {
					dba.close();
				}
			}
			return(asyncStatus);
		}
	   	
		// will run in UI thread
		@Override
	    protected void onPostExecute(ASYNC_RETURN_CODE result) {
		   	FQUtils.logEvent(android.util.Log.DEBUG, "SyncDB", "onPostExecute", "Enter: " + result.toString());
			// Dismisses whichever progress UI onPreExecute showed before reporting, so the
			// callback can start new UI work.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
		    	mProgressDialog.dismiss();
			}
		    if (mProgressBar != null && mProgressBar.isShown()) {
		    	mProgressBar.setVisibility(View.GONE);
		    }
		   	if (mCallback != null) {
		   		mCallback.doAsyncUpdateCallback(ASYNC_ACTION.DB_SYNC, result, mParams);
		   	}
		}
		
        /**
         * Parses each element into a row for objName and returns the current result map. Nested
         * arrays pass their parent's key, so elements without "id" inherit it.
         */
        protected HashMap<String, ArrayList<ContentValues>> parseJSONArray(String objName, JSONArray jsonArray, int primaryKey) {
            if (jsonArray != null && refDbMap.containsKey(objName)) {
                FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSON", objName + " Array entries: " + jsonArray.length());
            	HashMap<String,String> map = refDbMap.get(objName);
            	try {
					if (!parseJSONResult.containsKey(objName)) {
						parseJSONResult.put(objName, new ArrayList<ContentValues>());
					}
					FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONArray", objName + " jsonArray.length: " + jsonArray.length());
											
					int recordCount = 0;
					// A value of zero or below disables batching, so the whole array is held in
					// memory until doInBackground writes it.
					int maxRecordCount = Globals.getGlobalInt("APP_GLOBALS", "MAX_API_RECORDS_TO_PROCESS");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONArray", objName + " jsonObj: " + jsonObj.toString());

						
						// Uses the element's own "id", falling back to the inherited key; 0 for
						// top-level elements that have none.
						int objKey = jsonObj.optInt("id", primaryKey);
						parseJSONResult.get(objName).add(parseJSONObj(objName, jsonObj, objKey));
						
						FQUtils.logEvent(android.util.Log.WARN, "AsyncUpdate", "parseJSONArray", recordCount + " of " + maxRecordCount);
						// only limit multiple batches if outside primary key; otherwise handling other arrays
						if (maxRecordCount > 0) {
							// Post-increment: with a limit of 30, the first flush comes when
							// recordCount was 31, after 32 rows, and again every 32 rows after the
							// reset. Batching applies only to top-level arrays, since primaryKey
							// must be 0.
							if (recordCount++ > maxRecordCount &&  primaryKey == 0) {
								updateRows(parseJSONResult);
								parseJSONResult.clear();
								parseJSONResult = new HashMap<String, ArrayList<ContentValues>>();
								// The new map starts with objName's list so the next add for this
								// array finds a list; nested tables get lists as parseJSONObj
								// needs them.
								parseJSONResult.put(objName, new ArrayList<ContentValues>());
								recordCount = 0;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            return(parseJSONResult);
        }

        /**
         * Builds one row for objName from the JSON keys, upper-casing each to match refDbMap
         * columns. Nested values go into sibling tables named objName_COLUMN inside
         * parseJSONResult; the row itself is returned for the caller to add.
         */
        protected ContentValues parseJSONObj(String objName, JSONObject jsonObj, int primaryKey) {
        	String colNameDB;
        	String colValue;
        	String colType;
        	// If objName has no refDbMap entry and jsonObj has any key, the first containsKey call
        	// throws. The catch below logs it, leaving a row with at most LOCALE and ID.
        	HashMap<String, String> dbRef = refDbMap.get(objName);
        	ContentValues objKeyValues = new ContentValues();

        	try {
				if (!parseJSONResult.containsKey(objName)) {
					parseJSONResult.put(objName, new ArrayList<ContentValues>());
				}
				if (mLocale != null) {
					objKeyValues.put("LOCALE", mLocale);
				}
                FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONObj", objName + " mLocale: " + mLocale);

				// A zero key adds no ID column; ARRAY_LIST rows then copy a null ID.
				if (primaryKey > 0) {
					objKeyValues.put("ID", primaryKey);
				}
                FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONObj", objName + " primaryKey: " + primaryKey);
                Iterator<?> keys = jsonObj.keys();
				while (keys.hasNext()) {
					String colName = (String)keys.next();
					colNameDB = colName.toUpperCase();
	                FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONObj", objName + " colName: " + colName);
					if (dbRef.containsKey(colNameDB)) {
						colType = dbRef.get(colNameDB).toUpperCase();
	                    FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONObj", objName + " colType: " + colType);
						colValue = jsonObj.getString(colName);
	                    FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONObj", objName + " colValue:--" + colValue + "--");
						// Values that FQUtils.isStringEmpty rejects are skipped, so that column is
						// absent from the row.
						if (!FQUtils.isStringEmpty(colValue)) {
							if (colType.equals("INTEGER")) {
								colValue = jsonObj.getString(colName);
								objKeyValues.put(colNameDB, jsonObj.getInt(colName));
							} else if (colType.startsWith("TEXT") || colType.equals("CHAR")) {
								colValue = jsonObj.getString(colName);
								// Html.fromHtml strips markup and decodes entities before the text
								// is stored; TEXT_FILE columns also pass the raw value to
								// FQUtils.writeUrlToFile.
								objKeyValues.put(colNameDB, Html.fromHtml(jsonObj.getString(colName)).toString());
								if (colType.equals("TEXT_FILE")) {
									FQUtils.writeUrlToFile(colValue);
								}
							} else if (colType.equals("JSON_IMAGE")) {
								colValue = jsonObj.getString(colName);
								objKeyValues.put(colNameDB, colValue);
								JSONObject jsonUrlObj;
								try {
									// The column keeps the raw JSON text, while its "url" member
									// is fetched as a thumbnail keyed by primaryKey; bad JSON here
									// is only printed, and parsing continues.
									jsonUrlObj = new JSONObject(colValue);
									String siteMapUrl = jsonUrlObj.getString("url");
									ImageHelper.getThumbnailBitmap(siteMapUrl, primaryKey);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else if (colType.equals("FLOAT")) {
								colValue = jsonObj.getString(colName);
								objKeyValues.put(colNameDB, jsonObj.getDouble(colName));
							} else if (colType.equals("IMAGE")) {
								ImageHelper.getThumbnailBitmap(colValue, primaryKey);
								objKeyValues.put(colNameDB, colValue);
							} else if (colType.equals("HTML")) {
								objKeyValues.put(colNameDB, colValue);
							} else if (colType.equals("DATE")) {
								String dttm = colValue;
								// A parse failure goes to the outer catch, which abandons the
								// object's remaining keys but still returns the partial row.
								Date apiDate = sdfAPI.parse(dttm);
								String utcDate = sdfUTC.format(apiDate);
								objKeyValues.put(colNameDB, utcDate);
							} else if (colType.equals("OBJECT")) {
								// A nested object becomes one row in objName_COLUMN under the same
								// key; the recursive call creates that table's list, so the get
								// below finds it.
								JSONObject jObj = new JSONObject(colValue);
								String syncRelated = objName + "_" + colNameDB;
								ContentValues cv = parseJSONObj(syncRelated, jObj, primaryKey);
								parseJSONResult.get(syncRelated).add(cv);
							} else if (colType.equals("ARRAY")) {
								JSONArray jsonArray = new JSONArray(colValue);
								String syncRelated = objName + "_" + colNameDB;
								// Passing the parent's non-zero key turns off batching inside
								// nested arrays and gives keyless elements the parent's ID.
								parseJSONArray(syncRelated, jsonArray, primaryKey);
							} else if (colType.equals("ARRAY_LIST")) {
								String refList;
								String[] refIdList;
								String colNameRelated;
								// Turns a list of ids into link rows. A column TAGS holding
								// ["a","b"] yields two rows in objName_TAGS: one with ID and TAGID
								// a, one with ID and TAGID b.
								String syncRelated = objName + "_" + colNameDB;
								// first create default array list for table
								if (!parseJSONResult.containsKey(syncRelated)) {
									parseJSONResult.put(syncRelated, new ArrayList<ContentValues>());
								}
								// now add keys and array element
								refList = jsonObj.getString(colName);
								JSONArray jsonArray = new JSONArray(refList);
								if (jsonArray.length() > 0) {
									// Strips the enclosing brackets from the raw JSON text before
									// splitting on commas; quotes around each item are removed
									// below.
									refList = refList.substring(1, refList.length() - 1);
									refIdList = refList.split(",");
									// change last character from plural to singular plus ID as the suffix
									colNameRelated = colNameDB.substring(0,colNameDB.length() - 1) + "ID";
									for (String refId : refIdList) {
										if (refId.startsWith("\"") && refId.endsWith("\"")) {
											refId = refId.substring(1, refId.length() - 1);
										}
										ContentValues cv = new ContentValues();
										cv.put("ID", objKeyValues.getAsInteger("ID"));
										cv.put(colNameRelated, refId);
										parseJSONResult.get(syncRelated).add(cv);
										FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONObj", syncRelated + " Appending: " + cv.toString());
									}
								}
							}
						}
					} else {
						// Keys that are not columns are tested as locale codes. With LOCALE_LIST
						// en,fr, a key fr makes its object value into a row of objName_LOCALES
						// with LOCALE set to FR.
						colValue = jsonObj.getString(colName);
						if (!FQUtils.isStringEmpty(colValue)) {
							FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONObj", "locale test: " + colName);
							String syncRelated = objName + "_" + colNameDB;
							boolean isLocale = false;
							String apiLocales = FQUtils.getSharedPreference(mContext, LOCALE_LIST, null);
							if (apiLocales != null) {
								String[] apiLocaleList = apiLocales.split(",");
								for (String locale: apiLocaleList) {
									if (locale.equalsIgnoreCase(colNameDB)) {
										syncRelated = objName + "_LOCALES";
										mLocale = colNameDB;
										isLocale = true;
										break;
									}
								}
							} else if (colNameDB.length() == 2 && 
									("EN".equalsIgnoreCase(colName) ||
									 "FR".equalsIgnoreCase(colName))) {
								syncRelated = objName + "_LOCALES";
								mLocale = colNameDB;
								isLocale = true;
							}
							FQUtils.logEvent(android.util.Log.DEBUG, "AsyncUpdate", "parseJSONObj", "isLocale: " + isLocale);
							if (isLocale) {
								// The locale value must be JSON object text; otherwise the outer
								// catch ends this object's parsing.
								JSONObject jObj = new JSONObject(colValue);
								ContentValues cv = parseJSONObj(syncRelated, jObj, primaryKey);
								parseJSONResult.get(syncRelated).add(cv);
								// Cleared straight after the nested row is built, so sibling keys
								// and later objects get no LOCALE.
								mLocale = null;
							}
						} 
					}
				}
				       
		    }
		    catch(Exception e) {
				// Any exception ends the key loop; the partial row is still returned, and callers
				// still add it.
				FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate", "parseJSONObj", "Exception: " + e.getMessage());
		    } 	    		
            return(objKeyValues);   
        }

        
	       /*
		 * writes the parsed rows into their tables and records the sync time
		 * of each table in API_PROCESSING; always returns false
		 */
	    public boolean updateRows(HashMap<String, ArrayList<ContentValues>> updHM) {
            FQUtils.logEvent(android.util.Log.VERBOSE, "FQDBAdapter", "updateRows", "Enter");
	        String whereKeys = "";
	        long defaultPkeyValue = System.currentTimeMillis();

	    	// Primary key values whose one-time delete has already run in the current table; it is
	    	// cleared per table.
	    	HashMap<String, Boolean> oneTimePKeyDelDone = new HashMap<String, Boolean>();
            Iterator<?> i = updHM.entrySet().iterator();
            while (i.hasNext()) {
                @SuppressWarnings("unchecked")
				Map.Entry<String, ArrayList<ContentValues>> tabEntry = (Map.Entry<String, ArrayList<ContentValues>>) i.next();
                ArrayList<ContentValues> colValues = tabEntry.getValue();
                String tableName = tabEntry.getKey();
        		boolean cValsUpdated;
                FQUtils.logEvent(android.util.Log.VERBOSE, "FQDBAdapter", "updateRows", "tableName: " + tableName);
				// Every table in updHM, nested ones included, needs an entry in refDbApiMap,
				// because dbApiHM is dereferenced without a null check.
				HashMap<String,String> dbApiHM = refDbApiMap.get(tableName);
				// Null or empty lists skip the table entirely, including its API_PROCESSING
				// timestamp.
				if (colValues != null && !colValues.isEmpty()) {
					Iterator<ContentValues> iCols = colValues.iterator();
					String tablePK = null;
					// One transaction per table. The finally ends it, and an exception before
					// setTransactionSuccessful propagates out of updateRows.
					dba.beginTransaction();
					try {
						// For a DELETE_BEFORE_UPDATE table the whole table is cleared once.
						// tablePK stays null, so every row is then inserted with no per-row delete
						// or update.
						if (dbApiHM.containsKey("DELETE_BEFORE_UPDATE")) {
							// clear the whole table before reloading it
							String delCmd  = "delete from " + tableName;
	                        FQUtils.logEvent(android.util.Log.VERBOSE, "FQDBAdapter", "updateRows", "delCmd: " + delCmd);
							dba.execRawSQL(delCmd);
						} else {
							tablePK = dbApiHM.get("PRIMARY_KEY").toUpperCase();
						}
						oneTimePKeyDelDone.clear();
						while (iCols.hasNext()) {
							ContentValues cVals = iCols.next();
							cValsUpdated = false;
							if (tablePK != null) {
								String pkType = refDbMap.get(tableName).get(tablePK).toUpperCase();
								// An INTEGER key ID with value 42 gives ID=42; a TEXT key is
								// quoted and escaped by sqlLiteral.
								whereKeys = tablePK + "=" + sqlLiteral(cVals.getAsString(tablePK), pkType.equals("TEXT"));
								if (dbApiHM.containsKey("FOREIGN_KEY")) {
									String tableFK = dbApiHM.get("FOREIGN_KEY").toUpperCase();
									String fkType = refDbMap.get(tableName).get(tableFK).toUpperCase();
									// With a FOREIGN_KEY, the clause narrows to both columns, for
									// example ID=42 and a second equality on the foreign key
									// column.
									whereKeys = whereKeys + " and " + tableFK + "=" + sqlLiteral(cVals.getAsString(tableFK), "TEXT".equals(fkType));
								}
								// if we are just updating single events we need to do an update rather than insert
						        if (dbApiHM.containsKey("API_CRUD_TYPE") && "event".equalsIgnoreCase(dbApiHM.get("API_CRUD_TYPE"))) {
									// For the "event" CRUD type the row is updated in place; a
									// true result skips the insert below.
									cValsUpdated = dba.updateRow(tableName, cVals, whereKeys, null);    	
						            FQUtils.logEvent(android.util.Log.INFO, "FQDBAdapter", "updateRows", tableName + " update where (" + cValsUpdated +"): " + whereKeys);
						        } else if (dbApiHM.containsKey("DELETE_BY_PKEY") && "true".equalsIgnoreCase(dbApiHM.get("DELETE_BY_PKEY"))) {
						        	// Only the first row with a given key triggers a delete, so
						        	// two rows sharing ID 5 produce one delete and then two
						        	// inserts, and both survive.
						        	if (!oneTimePKeyDelDone.containsKey(cVals.getAsString(tablePK))) {
							            FQUtils.logEvent(android.util.Log.VERBOSE, "FQDBAdapter", "updateRows", tableName + " delete ONE TIME where: " + whereKeys);
										dba.removeRow(tableName, whereKeys);
										oneTimePKeyDelDone.put(cVals.getAsString(tablePK), true);
						        	}
						        } else {
						            FQUtils.logEvent(android.util.Log.INFO, "FQDBAdapter", "updateRows", tableName + " delete where: " + whereKeys);
									// Otherwise every row deletes its match and is reinserted
									// below, which acts as an upsert.
									dba.removeRow(tableName, whereKeys);
						        }
							}
							if (cVals.containsKey("STATUS")) {
					            // A row whose STATUS is not SYNC_PASSED stays deleted and is not
					            // reinserted.
					            if (cVals.getAsInteger("STATUS") == AsyncUpdate.SYNC_PASSED) {
						            FQUtils.logEvent(android.util.Log.VERBOSE, "FQDBAdapter", "updateRows", tableName + " cValsUpdated: " + cValsUpdated);
						            if (!cValsUpdated) {
										if (dba.insertRow(tableName, cVals) > 0) {
								            FQUtils.logEvent(android.util.Log.INFO, "FQDBAdapter", "updateRows", tableName + " insertRow successful: " + whereKeys);
							            } else {
								            FQUtils.logEvent(android.util.Log.WARN, "FQDBAdapter", "updateRows", tableName + " insertRow failed: " + whereKeys);
							            }
									}
						   		} else{
						   			// row not passed: delete the related array tables for this key
						   			for (String table: refDbMap.keySet()) {
						   				if (!table.equalsIgnoreCase(tableName) && table.startsWith(tableName)) {
								            FQUtils.logEvent(android.util.Log.INFO, "FQDBAdapter", "updateRows", tableName + " delete where: " + whereKeys);
						   					dba.removeRow(table, whereKeys);
						   				}
						   			}
							   	}
					        } else {
					            // Rows without STATUS are always inserted unless the event update
					            // already changed the row.
					            if (!cValsUpdated) {
									if (dba.insertRow(tableName, cVals) > 0) {
							            FQUtils.logEvent(android.util.Log.INFO, "FQDBAdapter", "updateRows", tableName + " insertRow successful: " + whereKeys);
						            } else {
							            FQUtils.logEvent(android.util.Log.WARN, "FQDBAdapter", "updateRows", tableName + " insertRow failed: " + whereKeys);
						            }
						   		}
					        }
						}
						// now update our table synchronization tracking table
						ContentValues tableUpd = new ContentValues();
						tableUpd.put("TABLE_NAME", tableName);
						// Stored as whole seconds since the epoch; the existing row for the table
						// is updated, and a new one is inserted only when the update reports no
						// change.
						tableUpd.put("LAST_UPD_DTTM", (new Date().getTime())/1000);
						whereKeys = "TABLE_NAME=?";
						String[] whereArgs = new String[1];
						whereArgs[0] = tableName;
						if (!dba.updateRow("API_PROCESSING", tableUpd, whereKeys, whereArgs)) {
							if (dba.insertRow("API_PROCESSING", tableUpd) > 0) {
					            FQUtils.logEvent(android.util.Log.INFO, "FQDBAdapter", "updateRows", "API_PROCESSING insertRow successful: " + tableUpd.toString());
				            } else {
					            FQUtils.logEvent(android.util.Log.WARN, "FQDBAdapter", "updateRows", "API_PROCESSING insertRow failed: " + tableUpd.toString());
				            }
						}
						dba.setTransactionSuccessful();
					} finally {
						dba.endTransaction();
					}
				}
			}
            FQUtils.logEvent(android.util.Log.VERBOSE, "FQDBAdapter", "updateRows", "Exit");
            return(false);
        }

	    /**
	     * Text types are always quoted and escaped, and a null becomes the text 'null'. Other
	     * types pass bare when the value is numeric: "42" and "-3.5" stay as they are, "abc" or
	     * "1e5" are quoted, and null becomes the SQL literal null.
	     */
	    private String sqlLiteral(String value, boolean isText) {
	    	if (isText) {
	    		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	    	}
	    	if (value == null) {
	    		return "null";
	    	}
	    	if (value.matches("-?\\d+(\\.\\d+)?")) {
	    		return value;
	    	}
	    	return DatabaseUtils.sqlEscapeString(value);
	    }
	}


	/**
	 * Sends one POST selected by the context integer and records the response in mParams for the
	 * callback.
	 */
	public class PostTask extends AsyncTask<Integer, Void, ASYNC_RETURN_CODE> {
	
		private HashMap<String, HashMap<String,String>> refDbMap;
		private HashMap<String, HashMap<String,String>> refDbApiMap;
    	private String apiUrlBase;
	    
    	private String mSyncType;
	    private String mProgressMsg;
		private ProgressDialog mProgressDialog;
	    
		@Override
		protected void onPreExecute() {
			FQUtils.logEvent(android.util.Log.DEBUG, "PostTask", "doPreExecute", "Enter" );
			// Builds the same URL base as SyncDB, with the APP_ID placeholder replaced.
			apiUrlBase = Globals.getGlobalString("DB_GLOBALS", "UPDATE_URL") + Globals.getGlobalString("DB_GLOBALS", "UPDATE_VERSION");
			apiUrlBase = apiUrlBase.replace("APP_ID", Globals.getGlobalString("APP_GLOBALS", "APP_ID"));

			refDbMap = Globals.getDBConfig();
			refDbApiMap = Globals.getGlobalsConfig();
		}
		
		@Override
		protected ASYNC_RETURN_CODE doInBackground( Integer... params )
		{
			FQUtils.logEvent(android.util.Log.DEBUG, "PostTask", "doInBackground", "Enter" );

			int postContext = params[0];
			String apiUrl = null;
			ASYNC_RETURN_CODE rc = ASYNC_RETURN_CODE.ASYNC_OK;
			RequestMethod reqMethod = RequestMethod.POST;
	        RestClient client = null;
	        
			switch (postContext) {
			// Leaves client null, so no request is sent and the task reports ASYNC_OK.
			case POST_LOGIN:
				break;
				
			case POST_STATS:
				// Without the API map, no client is created, nothing is sent, and the result is
				// ASYNC_OK.
				if (refDbApiMap != null) {
					apiUrl = apiUrlBase + "/stats";
					client = new RestClient(apiUrl);
					Set<Map.Entry<String, Object>> entries = mParams.valueSet();
					
					for (Map.Entry<String, Object> entry : entries) {
						String statKey = entry.getKey();
						if (statKey.startsWith(STATS_KEY) ||
							statKey.startsWith(STATS_VALUE) ||
							STATS_DEVICE_ID.equals(statKey) ||
							STATS_CLIENT_ID.equals(statKey) 
								) {
							client.AddParam(statKey, mParams.getAsString(statKey));
							FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate", "PostTask", statKey + ":" + mParams.getAsString(statKey));
						}
					}
					
					String userAgent = Globals.getGlobalString("API_GLOBALS", "USER_AGENT");
					// The configured User-Agent is a template whose VERSION_RELEASE text is
					// replaced by the device's Android release string.
					userAgent = userAgent.replace("VERSION_RELEASE", Build.VERSION.RELEASE);
					client.AddHeader("User-Agent", userAgent);
					reqMethod = RequestMethod.POST;
				}
				break;
				
			case POST_CHECKIN:
				if (refDbApiMap != null) {
					apiUrl = apiUrlBase + "/checkins";
					client = new RestClient(apiUrl);
					Set<Map.Entry<String, Object>> entries = mParams.valueSet();
					
					for (Map.Entry<String, Object> entry : entries) {
						String statKey = entry.getKey();
						// Check-ins forward every entry in mParams, with no key filter.
						client.AddParam(statKey, mParams.getAsString(statKey));
						FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate", "PostTask", statKey + ":" + mParams.getAsString(statKey));
					}
					
					String userAgent = Globals.getGlobalString("API_GLOBALS", "USER_AGENT");
					userAgent = userAgent.replace("VERSION_RELEASE", Build.VERSION.RELEASE);
					client.AddHeader("User-Agent", userAgent);
					reqMethod = RequestMethod.POST;
				}
				break;
				
			default:
				break;	
			}

			FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate", "PostTask", "apiUrl: " + apiUrl);
			
			if (client != null) {
				// The Authorization header is added only when a non-empty value was resolved.
				if (!FQUtils.isStringEmpty(mBasicAuth)) {
					client.AddHeader("Authorization", mBasicAuth);
				}

		        try {
		        	client.Execute(reqMethod);
		        	
		        	// The response code, body and error are stored whatever the HTTP status.
		        	mParams.put(API_RESP_CODE, client.getResponseCode());
		        	mParams.put(API_RESP_MSG, client.getResponse());
		        	mParams.put(API_RESP_ERROR, client.getErrorMessage());

			        switch (postContext) {
					
					case POST_LOGIN:
						mParams.put(API_BASIC_AUTH, mBasicAuth);
						break;
					
					case POST_STATS:
						rc = ASYNC_RETURN_CODE.ASYNC_OK;
						// Only stats turns a non-200 status into ASYNC_FAIL; a check-in reports
						// ASYNC_OK for any status unless an exception is thrown.
						if (mParams.getAsInteger(API_RESP_CODE) != HttpURLConnection.HTTP_OK) {
							rc = ASYNC_RETURN_CODE.ASYNC_FAIL;
						}
						break;
					}
				}
				catch (Exception e) {
					FQUtils.logEvent(android.util.Log.ERROR, "AsyncUpdate", "PostTask", "exception: " + e.getMessage());
					// An exception from the request or from reading its results marks the post as
					// failed; keys stored before it stay in mParams.
					rc = ASYNC_RETURN_CODE.ASYNC_FAIL;
				}
			}
			return(rc);
		}
	   	
		// will run in UI thread
		@Override
	    protected void onPostExecute(ASYNC_RETURN_CODE result) {
		   	FQUtils.logEvent(android.util.Log.DEBUG, "PostTask", "onPostExecute", "Enter: " + result);
		   	if (mCallback != null) {
		   		mCallback.doAsyncUpdateCallback(ASYNC_ACTION.POST_TASK, result, mParams);
		   	}
		}
	}

}
