/*
 * Shows the app's information screen, with a title and icon, an HTML description, an optional
 * website button and a banner strip at the bottom. onCreate builds the layout and banner and
 * records a view statistic, onStart and onStop start and stop the banners, and onDestroy records
 * the end statistic. init(Bundle) keeps the caller's parameters and then queries event information
 * for the global app id. doAsyncCRUDCallback fills the views from the first result row. The
 * callback reads the stored parameters, so init(Bundle) stores them before it starts the query.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InfoActivity extends MireTraActivity implements AsyncCRUDCallback {

	private Context appContext;
	private BannerImageView bannerView = null;
	/**
	 * Parameters given to init(Bundle). BUTTON_TEXT and BUTTON_ICON_BITMAP, when present, replace
	 * the title and icon taken from the "info" feature.
	 */
	private Bundle mParams;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Globals.checkAppContext(getApplicationContext());
		this.appContext = Globals.getAppContext();
		
		setContentView(R.layout.info_layout);
		
		//set banner view
		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout) findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);
		// starting threads for banners is done in onStart, and stopped in onStop
		
		FQUtils.writeToStats("view", "mobile", "info");

	}
	
	@Override
	public void onStart() {
	    super.onStart();  // Always call the superclass method first
	    // bannerView is created in onCreate, which runs before onStart, so it is already set here.
	    bannerView.startBanners();
	}
	
	@Override
	public void onStop() {
	    super.onStop();  // Always call the superclass method first
	    bannerView.stopBanners();  //stop any further commercials
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		FQUtils.writeToStats("end", "mobile", "info");
	}
	
	public void init(Bundle params) {
		// Stored before the query runs so that the callback can read it.
		mParams = params;

		ContentValues cvDB = new ContentValues();
		cvDB.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
		
		AsyncCRUD getInfo = new AsyncCRUD(this.appContext, this, AsyncCRUD.CRUD_ACTION.QUERY, AsyncCRUD.QUERY_ID.GET_EVENT_INFO, cvDB);
		getInfo.run();		
	}
	
	@Override
	public void init() {

	}
	
	@Override
	public boolean configure(int callbackId) {

		return false;
	}


	@Override
	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {

		if (qryResult != null) {
			// Only the first row is read; with no row the text and website button are left as they
			// are.
			qryResult.moveToFirst();
			
			switch(queryId) {
				case GET_EVENT_INFO:
					
					// Title and icon are set before the row count is checked, so they appear even
					// when the query returns no row.
					Feature infoFeature = Globals.getAppFeature("info");
					
					// set the title & icon from the feature, unless the button supplied its own
					TextView tvTitle = (TextView) findViewById(R.id.title);
					if (mParams.containsKey("BUTTON_TEXT")) {
						tvTitle.setText( mParams.getString("BUTTON_TEXT"));
					} else {
						tvTitle.setText(infoFeature.getNameResId());
					}
					
					ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
					if (mParams.containsKey("BUTTON_ICON_BITMAP")) {
						ivIcon.setImageBitmap((Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
					} else {
						ivIcon.setImageResource(infoFeature.getIconResId());
					}
					
					if (qryResult.getCount() == 0) break;
					
					// get the info text
					String infoText = qryResult.getString(qryResult.getColumnIndex("INFO"));
					FQUtils.logEvent(Log.INFO, "InfoActivity", "doAsyncCRUDCallback", "infoText: " + infoText);
					
				    WebView infoView = (WebView) findViewById(R.id.info_description); 
				    String html = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + infoText + "</body></html>";
				    try {
				    	// loadData takes percent-encoded content. URLEncoder also turns spaces
				    	// into '+', so those are turned back into spaces, while a literal '+' in
				    	// the text survives as %2B. For example "a b+c" encodes to "a+b%2Bc" and
				    	// is loaded as "a b%2Bc".
				    	html = URLEncoder.encode(html, "utf-8"); //converts html to be compatible with loadData
						infoView.loadData(html.replaceAll("\\+"," "), "text/html", "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				    
				    //get the website, show/hide the website button
				    final String infoUrl = qryResult.getString(qryResult.getColumnIndex("WEBSITE"));
				    Button btnWebsite = (Button) findViewById(R.id.info_website_button);
				    // A null or empty WEBSITE hides the button. Otherwise a click opens the URL in
				    // the AppWebView activity of the PACKAGE_NAME global, passing LINK type and
				    // info/web context extras.
				    if (infoUrl != null && infoUrl.length() > 0) {
					    //need to set the onclick listener
					    btnWebsite.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
									Intent i = new Intent();
									i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");
									i.putExtra("TITLE", "");
									i.putExtra("TYPE", "LINK");
									i.putExtra("HTML", "");
									i.putExtra("URL", infoUrl);
									i.putExtra("CONTEXT", "info");
									i.putExtra("SUBCONTEXT", "web");
									startActivity(i);
							}
						});
				    } else  {
				    	btnWebsite.setVisibility(Button.GONE);
				    }
			
					break;
				default:
					
					break;
			}
			
			// The no-row break also ends here, so the cursor is closed whichever path the switch
			// took.
			if (!qryResult.isClosed())
				qryResult.close();
		}

	}
	

}
