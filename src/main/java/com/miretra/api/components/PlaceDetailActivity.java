/*
 * Shows the details of one place and keeps an advertising banner running while the screen is
 * visible. onCreate inflates the layout and adds a banner view, whose animation onStart and onStop
 * start and stop. init(int) saves the place id and sends a GET_EVENT_PLACES query for it. The
 * reply comes back through doAsyncCRUDCallback, which fills in the title, address, phone, link and
 * HTML description from the first row and hides any text field whose value is empty. init(int)
 * needs onCreate to have run first, because the context it passes to the query is only set there.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUD.CRUD_ACTION;
import com.miretra.async.AsyncCRUD.QUERY_ID;
import com.miretra.async.AsyncCRUDCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PlaceDetailActivity extends MireTraActivity implements AsyncCRUDCallback {
	
	/**
	 * Created in onCreate and placed in the lower banner frame; onStart and onStop pair its start
	 * and stop calls.
	 */
	private BannerImageView bannerView;
	/**
	 * The application context from Globals, handed to AsyncCRUD; it stays null until onCreate has
	 * run.
	 */
	private Context context;
	/**
	 * Set by init(int) and read later by the link click handler as the SUBCONTEXT extra.
	 */
	private int mPlaceId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.checkAppContext(getApplicationContext());
		context = Globals.getAppContext();
		
		setContentView(R.layout.place_detail_layout);
		
		bannerView = new BannerImageView(this);
		FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
		bannerLayout.addView(bannerView);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		bannerView.startBanners();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		bannerView.stopBanners();
	}
	
	@Override
	public boolean configure(int res_id) {
		return false;
	}

	@Override
	public void init() {
	}
	
	public void init(int placeId) {
		
		mPlaceId = placeId;
		ContentValues cv = new ContentValues();
		cv.put("placeId", mPlaceId);
		// The place id goes in the ContentValues under "placeId", and this activity is the
		// callback that receives the rows.
		AsyncCRUD getLocations = new AsyncCRUD(context, this, CRUD_ACTION.QUERY, QUERY_ID.GET_EVENT_PLACES, cv);
		getLocations.run();
	};

	@Override
	public void doAsyncCRUDCallback(QUERY_ID queryId, Cursor qryResult, final ContentValues cv) {
		if (queryId == QUERY_ID.GET_EVENT_PLACES) {
			// Only the first row is used; an empty result leaves every view as the layout defines
			// it.
			if (qryResult.moveToFirst()) {
				ImageView view = (ImageView)findViewById(R.id.place_logo_icon);
				final TextView tvHeadingTitle = (TextView)findViewById(R.id.place_heading_title);
				final TextView tvHeadingAddr = (TextView)findViewById(R.id.place_heading_addr);
				final TextView tvHeadingPhone = (TextView)findViewById(R.id.place_heading_phone);
				final TextView tvHeadingUrl = (TextView)findViewById(R.id.place_heading_url);
				final String headingTitle = qryResult.getString(qryResult.getColumnIndex("TITLE"));
				// Each field follows the same rule: a non-empty value is shown, and an empty one
				// hides its view with GONE so it takes no space.
				if (!FQUtils.isStringEmpty(headingTitle)) {
					tvHeadingTitle.setText(headingTitle);
				} else {
					tvHeadingTitle.setVisibility(View.GONE);
				}
				final String headingAddr = qryResult.getString(qryResult.getColumnIndex("ADDRESS"));
				if (!FQUtils.isStringEmpty(headingAddr)) {
					tvHeadingAddr.setText(headingAddr);
				} else {
					tvHeadingAddr.setVisibility(View.GONE);
				}
				final String headingPhone = qryResult.getString(qryResult.getColumnIndex("PHONE_NUMBER"));
				if (!FQUtils.isStringEmpty(headingPhone)) {
					// The label comes from a string resource, giving for example "Phone: 5551234".
					tvHeadingPhone.setText(getString(R.string.phone) + ": " + headingPhone);
					
					tvHeadingPhone.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FQUtils.writeToStats("view", "mobile", "place", "call");
							// ACTION_DIAL opens the dialer with the number filled in; the user
							// still places the call.
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							callIntent.setData(Uri.parse("tel:" + headingPhone));
							startActivity(callIntent);
						}
					});
				} else {
					tvHeadingPhone.setVisibility(View.GONE);
				}
				final String headingUrl = qryResult.getString(qryResult.getColumnIndex("PLACE_URL"));
				if (!FQUtils.isStringEmpty(headingUrl)) {
					tvHeadingUrl.setText(getString(R.string.browse) + ": " + headingUrl);
					tvHeadingUrl.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							FQUtils.writeToStats("view", "mobile", "place", "browse");
							Intent i = new Intent();
							// The target class is the global PACKAGE_NAME plus ".AppWebView",
							// started inside this app's own package, with the place title and URL
							// passed as extras.
							i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME") + ".AppWebView");
							i.putExtra("TITLE", headingTitle);
				    		i.putExtra("TYPE", "LINK");
				    		i.putExtra("HTML", "");
				    		i.putExtra("URL", headingUrl);
				    		i.putExtra("BG_COLOR", "#ffffff");
				    		i.putExtra("CONTEXT", "place");
				    		i.putExtra("SUBCONTEXT", mPlaceId + "");
				    		startActivity(i);
						}
					});
				} else {
					tvHeadingUrl.setVisibility(View.GONE);
				}
				final String placeDesc = qryResult.getString(qryResult.getColumnIndex("DESCRIPTION"));
				if (!FQUtils.isStringEmpty(placeDesc)) {
					WebView wvDescription = (WebView)findViewById(R.id.place_info);
					// The description is wrapped in a minimal HTML page that declares UTF-8 so
					// that non-ASCII text renders correctly.
					String html = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body>" + placeDesc + "</body></html>";
					try {
						// URLEncoder turns spaces into '+', so each '+' is turned back into a
						// space before loadData reads the percent-encoded page; an encoding error
						// is only printed and the description stays empty.
						wvDescription.loadData(URLEncoder.encode(html, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
