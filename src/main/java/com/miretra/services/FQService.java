package com.miretra.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.miretra.api.FQUtils;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.api.components.LandingActivity;
import com.miretra.async.AsyncUpdate;
import com.miretra.async.AsyncUpdateCallback;
import com.miretra.database.FQDBAdapter;

import java.net.HttpURLConnection;

/**
 * Started service that batches grouped stats rows with sync_state 1 into one POST, then deletes or
 * flags those rows from the async callback.
 */
public class FQService extends Service implements AsyncUpdateCallback {
    
    /*
     * DB
     */
    private FQDBAdapter serviceDba = null;
	
	private NotificationManager mNotifyMgr;
	private ThreadGroup fqThreads  = new ThreadGroup("ServiceWorker");
	
	private boolean stopServiceProcessing = false;
	
	private boolean runningAsyncTask = false;
	
	/**
	 * Counts rows per stat_key among rows already marked in process, so each key is sent once with
	 * its count.
	 */
	private static final String ALL_STATS_FETCH_SQL =
		" select stat_key as 'KEY',count(*) as 'KEY_COUNT' "
		+ " from stats "
		+ " where sync_state = 1"
		+ " group by stat_key";
	
	

	@Override
    public void onCreate() {
		super.onCreate();
    }
	
	   
    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
        
        FQUtils.logEvent(Log.WARN, "FQService", "onStartCommand", "Enter");
        
        // do the config manager update
        Globals.readConfig(this, R.xml.db_config);
        
    	// if the db is not already set up, set it up
    	if (serviceDba == null) {
    		serviceDba = new FQDBAdapter(this);
        	serviceDba.open();
    	}

        // We are processing the events, so mark them as in process
        String sqlStat = "update stats set sync_state=1";
        // Runs before the grouped query so that only rows present now are claimed; the callback
        // deletes or flags by sync_state=1, so rows inserted after this step are left for a later
        // run.
        serviceDba.execRawSQL(sqlStat);
        
        // grab the stats as a group, to see what we have to sync up with the API
        Cursor curDb = serviceDba.getByRawQuery(ALL_STATS_FETCH_SQL, null);
        if (curDb != null && curDb.getCount() > 0) {
        	
        	// Keys are numbered from 1, so three stats become key1/value1 through key3/value3.
        	int numValues = 1;
        	
	        ContentValues statValues = new ContentValues();
	        curDb.moveToFirst();
	        do {
	            String statName = curDb.getString(curDb.getColumnIndex("KEY"));
	            int statCount = curDb.getInt(curDb.getColumnIndex("KEY_COUNT"));
	            // Null keys or zero counts are skipped without using a number, so the numbering
	            // stays contiguous.
	            if (statCount > 0 && statName != null) {
	            	statValues.put("key" + numValues, statName);
	            	statValues.put("value" + numValues, statCount);
	            	numValues++;
	            }
	        } while (curDb.moveToNext());
	        curDb.close();
	        
	        // With no usable rows, nothing is posted and the service is not stopped here; the
	        // marked rows stay at sync_state 1.
	        if (statValues.size() > 0) {
	        	// Set the post context (for Batch calls), then send
	        	statValues.put(AsyncUpdate.POST_CONTEXT, AsyncUpdate.POST_STATS);

				// Send up the device ID
	    		TelephonyManager tm = ((TelephonyManager) this
	        			.getSystemService(Context.TELEPHONY_SERVICE));
	            String deviceId = tm.getDeviceId();
	            statValues.put("deviceId", deviceId);
	            
	            // start the async task to post the stats to the API
	            AsyncUpdate asyncBatchStatSend = new AsyncUpdate(this, this, AsyncUpdate.ASYNC_ACTION.POST_TASK, statValues);
	            // run() is called directly on AsyncUpdate, so any work it does runs on this
	            // thread.
	            asyncBatchStatSend.run();
	            
	            // Set after the call returns, so if the callback fires within run() this flag ends
	            // up true after the callback has already cleared it.
	            runningAsyncTask = true;
	        }
        }
        else {
        	// An empty result still holds a cursor that must be closed; a null cursor has nothing
        	// to close.
        	if (curDb != null)
        		curDb.close();
        	stopSelf();
        	return START_NOT_STICKY;
        }
        
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        closeDBA();
    	
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @SuppressWarnings("deprecation")
	private void displayNotificationMsg(String msg) {
		Notification notification = new Notification(android.R.drawable.ic_popup_sync, msg, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_NO_CLEAR;

		// prepare intent which is triggered if the
		// notification is selected
		Intent notificationIntent = new Intent(this, LandingActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(this, "Shift-IT", msg, pendingIntent);

		// mNotifyMgr is never assigned in this class, so this call needs it set first.
		mNotifyMgr.notify(0, notification); 	
	}
	
    private void closeDBA() {
    	// close the db resources
        if (serviceDba != null )
        	if ( serviceDba.isOpen())
        		serviceDba.close();
    }
    
    // In this case, we have sent the stats to the server, and we have received
    // a callback from the sync, which we will use to clean up the sent records
	@Override
	public void doAsyncUpdateCallback(AsyncUpdate.ASYNC_ACTION asyncAction,
			AsyncUpdate.ASYNC_RETURN_CODE returnMsg, ContentValues data) {
        FQUtils.logEvent(Log.DEBUG, "FQService", "doAsyncUpdateCallback", asyncAction + " : " + returnMsg);
        // getAsInteger returns null when API_RESP_CODE is missing or not an integer, and unboxing
        // it in the comparison below then throws.
        FQUtils.logEvent(Log.DEBUG, "FQService", "doAsyncUpdateCallback", "API_RESP_CODE: " + data.getAsInteger("API_RESP_CODE"));
        
        // since there was no indication from the server of an issue posting, we can delete
        // the rows that were part of the stats group
        if (data.getAsInteger("API_RESP_CODE") == HttpURLConnection.HTTP_OK) {
        	String sqlUpdate = " delete from stats "
    			+ " where sync_state=1";
        	serviceDba.execRawSQL(sqlUpdate);
        }
        else {
        	// there was a problem, so mark them as errors
        	String sqlUpdate = " update stats set sync_state=3 "
        		+ " where sync_state=1";
        	serviceDba.execRawSQL(sqlUpdate);
        }
        
        // Clears the in-flight flag before stopping, whatever the outcome.
        runningAsyncTask = false;
        // we are done here..shut it down
        stopSelf();
	}

    /**
     * Holds a frequency but has an empty run(), and nothing here creates one.
     */
    class ServiceWorker implements Runnable {
        private int freq;

        public ServiceWorker(int frequency) {
            this.freq = frequency;
        }

        @Override
        public void run() {
        }
    }
    
}
