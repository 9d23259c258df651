/*
 * Runs the landing screen for map features: a title bar, an optional illustrated site-map
 * thumbnail that opens a full-image activity, an optional button that opens a map view activity,
 * and directions text loaded asynchronously into a WebView. onCreate sets the layout, reads the
 * map API key and site-map image name from globals and records a page view. init(Bundle) relies on
 * that layout and those two fields to build the screen, and starts the directions query whose
 * result arrives in doAsyncCRUDCallback. Banner rotation runs between onStart and onStop, and
 * onDestroy writes an end record before posting statistics.
 */
package com.miretra.api.components;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Feature;
import com.miretra.api.Globals;
import com.miretra.api.ImageHelper;
import com.miretra.api.R;
import com.miretra.async.AsyncCRUD;
import com.miretra.async.AsyncCRUDCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MapLandingActivity extends MireTraActivity implements AsyncCRUDCallback {
	private Context context;
	private Bundle mParams;
	/**
	 * Only compared with null in the map button handler; a null key shows a toast instead of
	 * opening the map view.
	 */
	private String mapApiKey = null;
	/**
	 * An empty or null value hides the whole illustrated map section in init(Bundle).
	 */
	private String imageDrawable = null;
	private BannerImageView bannerView;

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Globals.checkAppContext(getApplicationContext());
        context = Globals.getAppContext();
        
        setContentView(R.layout.map_landing_layout);
        bannerView = new BannerImageView(this);
        FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
        bannerLayout.addView(bannerView);

        mapApiKey = Globals.getGlobalString("APP_GLOBALS","MAP_API_KEY");
        imageDrawable = Globals.getGlobalString("APP_GLOBALS", "FEST_SITE_MAP");
        
		FQUtils.writeToStats("view", "mobile", "map");  // Report page view
	}
	
    @Override
	public void onStart() {
    	super.onStart();
        FQUtils.logEvent(Log.WARN, "MapLandingActivity", "onStart", "Enter");
    	// Banners rotate only while the screen is visible; onStop halts them.
    	bannerView.startBanners();
    }

	@Override
	public void onStop() {
		super.onStop();
       	FQUtils.logEvent(Log.WARN, "MapLandingActivity", "onStop", "Enter");
		bannerView.stopBanners();
	}
	
	public void onDestroy() {
		super.onDestroy();
		FQUtils.writeToStats("end", "mobile", "map");
		FQUtils.postStats(this);  // Do AFTER write to statistics
	}

	/**
	 * mParams must not be null, since containsKey is called on it here and again in the map click
	 * handler. When a key is absent, the title text and icon fall back to the map feature's own
	 * resources.
	 */
	public void init(Bundle params) {
        mParams = params;

    	// Get the feature description for map
        Feature mapFeature = Globals.getAppFeature("map");
        
        // Set up the title bar
        TextView tvTitle = (TextView) findViewById(R.id.title);
        if (mParams.containsKey("BUTTON_TEXT"))
        	tvTitle.setText(mParams.getString("BUTTON_TEXT"));
        else
        	tvTitle.setText(mapFeature.getNameResId());
        
        ImageView ivIcon = (ImageView) findViewById(R.id.title_icon);
        if (mParams.containsKey("BUTTON_ICON_BITMAP"))
        	ivIcon.setImageBitmap((Bitmap)mParams.get("BUTTON_ICON_BITMAP"));
        else
        	ivIcon.setImageResource(mapFeature.getIconResId());
        
    	// Get directions text, if it is available
    	ContentValues cv = new ContentValues();
    	// The query is keyed by the app id; it is started here and its rows come back in
    	// doAsyncCRUDCallback.
    	cv.put("id", Globals.getGlobalInt("APP_GLOBALS", "APP_ID"));
    	AsyncCRUD getInfo = new AsyncCRUD(context,this,AsyncCRUD.CRUD_ACTION.QUERY,AsyncCRUD.QUERY_ID.GET_EVENT_DIRECTIONS,cv);
    	getInfo.run();

        boolean hasMapImage;
        hasMapImage = !FQUtils.isStringEmpty(imageDrawable);
       	final ImageView illustrated = (ImageView) findViewById(R.id.illustrated_map);
       	ViewGroup illustratedLayout = (ViewGroup) findViewById(R.id.illustrated_map_layout);
        if (hasMapImage) {
        	illustratedLayout.setVisibility(View.VISIBLE);
           	int mapWH = FQUtils.convertDipToPx(80.0F);
           	String fname = imageDrawable+"-"+mapWH+"x"+mapWH+".png";
           	// The thumbnail is fetched on its own thread, off the UI thread, and set on the view
           	// once it is here.
           	new Thread(new Runnable() {
           		public void run() {
           			// The thumbnail is loaded on the worker thread, and the view is only touched
           			// through post, because views must be changed on the UI thread.
           			final Bitmap mapIcon = ImageHelper.getThumbnailBitmap(imageDrawable, Globals.getGlobalInt("APP_GLOBALS", "APP_ID"), true, false);
           			illustrated.post(new Runnable() {
           				public void run() {
           					// A null bitmap leaves the view's existing image unchanged.
           					if (mapIcon != null)
           						illustrated.setImageBitmap(mapIcon);
           				}
           			});
           		}
           	}).start();
           	illustrated.setOnClickListener(new View.OnClickListener() {
           		public void onClick(View v) {
           			Intent i = new Intent();
       				// The target receives the same value as the thumbnail, with IMAGE_CACHE false.
       				i.putExtra("MAP_URL",imageDrawable);
       				i.putExtra("MAP_TAG", "map_image");
       				i.putExtra("IMAGE_CACHE",false);
   	    			// The target class is this app's PACKAGE_NAME global with ".MapImage"
   	    			// appended.
   	    			i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")+".MapImage");
               		startActivity(i);
            		FQUtils.writeToStats("view", "mobile", "mapview", "image");
           		}
           	});
        } else {
        	illustratedLayout.setVisibility(View.GONE);
        }
       	
        boolean hasMapGoogle;
        // The button is shown only when the map-google feature string is non-empty; otherwise its
        // layout is removed.
        hasMapGoogle = !FQUtils.isStringEmpty(Globals.getGlobalString("APP_FEATURES","map-google"));
       	ImageView google = (ImageView) findViewById(R.id.google_map);
       	ViewGroup googleLayout = (ViewGroup) findViewById(R.id.google_map_layout);
        if (hasMapGoogle) {
        	google.setOnClickListener(new View.OnClickListener() {
           		public void onClick(View v) {
           			// Verify function is available
               		if (mapApiKey != null) {
               			Intent i = new Intent();
                   		// The title text and icon are passed along so the map view can show the
                   		// same header as this screen.
                   		if (mParams.containsKey("BUTTON_TEXT"))
                       		i.putExtra("BUTTON_TEXT", mParams.getString("BUTTON_TEXT"));
                   		if (mParams.containsKey("BUTTON_ICON_BITMAP"))
                       		i.putExtra("BUTTON_ICON_BITMAP", (Bitmap) mParams.get("BUTTON_ICON_BITMAP"));
               			i.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")+".MapView");
	               		startActivity(i);
               		} else
               			Toast.makeText(MapLandingActivity.this, R.string.map_not_available_google, 1000).show();
           		}
           	});

        } else {
        	googleLayout.setVisibility(View.GONE);
        }
        
    }

	@Override
	public boolean configure(int mode) {
		// Nothing to configure
		return true;
	}

	public void doAsyncCRUDCallback(AsyncCRUD.QUERY_ID queryId, Cursor qryResult, ContentValues cv) {
		// A null cursor leaves the WebView exactly as the layout set it.
		if (qryResult != null) {
			// Only the first row is read; an empty cursor reads as no directions text.
			qryResult.moveToFirst();
			switch (queryId) {
			case GET_EVENT_DIRECTIONS:
				// Reads the DIRECTIONS column of the first row.
				String infoText = (qryResult.getCount() > 0) ? qryResult.getString(qryResult.getColumnIndex("DIRECTIONS")) : null;
				WebView wvDirections = (WebView) findViewById(R.id.directions_info);
				if (FQUtils.isStringEmpty(infoText)) {
					wvDirections.setVisibility(View.GONE);
					// With no directions, the WebView is removed and the root view's background is
					// set to white.
					wvDirections.getRootView().setBackgroundColor(Color.WHITE);
				} else {
                    // Wraps the stored text in a page that declares UTF-8, so non-ASCII characters
                    // render as intended.
                    String html = 
							"<html>" +
							"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
							"<body>" + infoText + "</body></html>";
                    try {
						// URLEncoder turns spaces into '+', which loadData would show literally,
						// so each '+' is put back as a space. For example, "a b&c" encodes to
						// "a+b%26c" and is loaded as "a b%26c".
						wvDirections.loadData(URLEncoder.encode(html, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
			// The cursor is closed here, once its row has been read.
			if (!qryResult.isClosed()) qryResult.close();
		}
	}

	/**
	 * No setup happens here; the screen is built by init(Bundle).
	 */
	@Override
	public void init() {
	}

}
