/*
 * Shows an admission screen with a banner strip, an HTML block of admission text, a title and
 * icon, and buttons to buy tickets online or dial a phone number. The content arrives
 * asynchronously. init(Bundle) keeps the caller's parameters and starts a GET_ADMISSION_INFO query
 * for the app id, and doAsyncCRUDCallback fills the views from the first row of the returned
 * cursor. init(Bundle) must therefore run before the callback, which reads the stored parameters.
 * The banner runs between onStart and onStop, and view and end statistics are written in onCreate
 * and onDestroy.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;

public class AdmissionActivity extends MireTraActivity implements AsyncCRUDCallback {
	/**
	 * Application context taken from Globals after it has been checked against this activity's
	 * application context; it is used to run the admission query.
	 */
	private Context appContext;
	
	private BannerImageView bannerView;
	
	private Bundle mParams;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Globals.checkAppContext(getApplicationContext());
    	appContext = Globals.getAppContext();
        
        setContentView(R.layout.admissions_layout);
        
        // The banner is built in code and added to the lower banner frame, and onStart and onStop
        // start and stop its rotation.
        bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);
		
		// Paired with the end record written in onDestroy.
		FQUtils.writeToStats("view", "mobile", "admission");
    }
	
	@Override
	public void onStart() {
		super.onStart();	
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onStart", "Enter");
        
        bannerView.startBanners();
    }
	
	@Override
	public void onStop() {
		super.onStop();
		FQUtils.logEvent(Log.WARN, "LandingActivity", "onStop", "Enter");
		
		bannerView.stopBanners();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		FQUtils.writeToStats("end", "mobile", "admission");
	}
	
	/**
	 * Must be called before the query result arrives, since the callback reads mParams for the
	 * title and icon overrides. The query's only value is the app id from the global app settings,
	 * and the result comes back to this activity through doAsyncCRUDCallback.
	 */
	public void init(Bundle params) {
		mParams = params;
		
    	ContentValues cvDB = new ContentValues();
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));

		AsyncCRUD getAdmissions = new AsyncCRUD(appContext, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_ADMISSION_INFO, cvDB);
		getAdmissions.run();	
	}
	
	
	/* (non-Javadoc)
	 * @see com.miretra.api.MireTraActivity#init()
	 */
	@Override
	public void init() { }

	/* (non-Javadoc)
	 * @see com.miretra.api.MireTraActivity#configure(int)
	 */
	@Override
	public boolean configure(int nFeatureId) {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.miretra.async.AsyncCRUDCallback#doAsyncCRUDCallback(com.miretra.async.AsyncCRUD.QUERY_ID, android.database.Cursor, android.content.ContentValues)
	 */
	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues values) {
		// A null cursor leaves the screen unfilled; any other cursor is closed at the end,
		// whatever its query id.
		if(qryResult != null) {
			qryResult.moveToFirst();
        	
        	switch(queryId) {
	        	case GET_ADMISSION_INFO:
	        		// The cursor is handed to the activity for managing, and handed back before it
	        		// is closed explicitly below, so a restart does not requery a closed cursor.
	        		startManagingCursor(qryResult);
	        		
			        // An empty result leaves the views untouched, and only the first row is ever
			        // read.
			        if(qryResult.getCount() > 0) {
			        	qryResult.moveToFirst();
			        	
			        	String admissionText = qryResult.getString(qryResult.getColumnIndex("INFO"));
			        	// Null or empty admission text becomes an empty string, so a null value is
			        	// not concatenated into the page as the text null.
			        	if(FQUtils.isStringEmpty(admissionText))
			        		admissionText = "";
			        	
			        	WebView admissionView = (WebView) findViewById(R.id.admission_info);
			        	// The text is wrapped as an HTML body with a UTF-8 meta tag, the encoding
			        	// is also passed to the WebView, and no base URL is given.
			        	admissionView.loadDataWithBaseURL(null, "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + admissionText + "</body></html>", "text/html", "utf-8", null);
			        	
			        	Feature admFeature = Globals.getAppFeature("admission");
						
			        	// Set the title
			        	TextView tvTitle = (TextView) findViewById(R.id.title);
			            // Caller-supplied button text and icon bitmap take precedence over the
			            // admission feature's name and icon resources.
			            if(mParams.containsKey("BUTTON_TEXT"))
			            	tvTitle.setText(mParams.getString("BUTTON_TEXT"));
			            else
			            	tvTitle.setText(admFeature.getNameResId()); 	
			            
			            // Set the icon
			            ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
			            if(mParams.containsKey("BUTTON_ICON_BITMAP"))
			            	ivIcon.setImageBitmap((Bitmap)mParams.get("BUTTON_ICON_BITMAP"));
			            else
			            	ivIcon.setImageResource(admFeature.getIconResId());
			            
			            final String buyUrl = qryResult.getString(qryResult.getColumnIndex("BUY_TICKET_URL"));
			            
			            Button buyOnline = (Button) findViewById(R.id.buy_online_button);
			            // A missing or empty URL, or an exception while wiring the listener, hides
			            // the button as INVISIBLE, so it keeps its place in the layout.
			            try {
				            if(!FQUtils.isStringEmpty(buyUrl)) {
				            	buyOnline.setOnClickListener(new View.OnClickListener() {
				            		public void onClick(View v) {
				            			Intent i = new Intent();
				            			// The web view activity is addressed by class name, built
				            			// from the PACKAGE_NAME global plus .AppWebView, inside
				            			// this app's package.
				            			i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");
				            			i.putExtra("TITLE", getString(R.string.buy_online));
				            			i.putExtra("TYPE", "LINK");
				            			i.putExtra("HTML", "");
				            			i.putExtra("URL", buyUrl);
				            			i.putExtra("CONTEXT", "tickets");
				            			i.putExtra("SUBCONTEXT", "online");
				            			startActivity(i);			
				            		}
				            	});
				            }
				            else
				            	buyOnline.setVisibility(View.INVISIBLE);
			            }
			            catch(Exception e) {
			            	buyOnline.setVisibility(View.INVISIBLE);
			            }
			            
			            final String callNumber = qryResult.getString(qryResult.getColumnIndex("CALL_NUMBER"));
			            Button callButton = (Button) findViewById(R.id.call_button);
			            try {
				            // Unlike the buy button, the call button is hidden as GONE, so it
				            // takes no space in the layout.
				            if(!FQUtils.isStringEmpty(callNumber)) {
				            	callButton.setOnClickListener(new View.OnClickListener() {
				            		public void onClick(View v) {
				            			FQUtils.writeToStats("view", "mobile", "tickets", "call");
				            			
				            			// ACTION_DIAL opens the dialer with the number filled in,
				            			// and the user still places the call; a stats record is
				            			// written just before.
				            			Intent callIntent = new Intent(Intent.ACTION_DIAL); 
				            			callIntent.setData(Uri.parse("tel:" + callNumber));
				            			startActivity(callIntent);
				            		}
				            	});
				            }
				            else {
				            	callButton.setVisibility(View.GONE);
				            }
			            }
			            catch(Exception e) {
			            	callButton.setVisibility(View.GONE);
			            }
			        }
        			// Reached for both empty and non-empty results, so the cursor is handed back
        			// before the close below.
        			stopManagingCursor(qryResult);
        			
        			break;
        		default:
        			break;
        	}
        	
        	if(!qryResult.isClosed())
        		qryResult.close();
		}
	}
}
