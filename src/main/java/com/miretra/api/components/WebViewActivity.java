/*
 * Shows either a web address or a block of HTML in a WebView under a title bar, with an optional
 * banner strip. init(cv) must be called after onCreate. It sets the title and icon, may turn the
 * locale-specific url in BUTTON_CONFIG into a LINK request, and then configures and loads the
 * WebView by TYPE. LINK loads URL with a wide viewport, a custom user agent and an initial scale.
 * PAGE wraps HTML in a UTF-8 page and loads it as data. onStart, onStop and onDestroy read
 * mParams, so they depend on init. Banners run with the activity unless NO_BANNERS is present, and
 * stats are written in init and onDestroy.
 */
package com.miretra.api.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretra.api.BannerImageView;
import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.Globals;
import com.miretra.api.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends MireTraActivity {

	/**
	 * Created only when NO_BANNERS is absent; onStart and onStop check the same key before
	 * touching it.
	 */
	private BannerImageView bannerView;
	@SuppressWarnings("unused")
	private Bundle mExtras, mParams;
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {    
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.web_view_layout);
	}//end onCreate

	public void init(Bundle cv) {  
		// mParams is a copy, so the TYPE and URL written into cv below never reach mParams.
		mParams = new Bundle(cv);
		FQUtils.writeToStats("view", "mobile", 
    			mParams.getString("CONTEXT"), 
    			mParams.getString("SUBCONTEXT"));
		
		TextView tvTitle = (TextView)findViewById(R.id.title);
		ImageView ivIcon = (ImageView)findViewById(R.id.title_icon);
		final ProgressBar progress = (ProgressBar)findViewById(R.id.title_progress);

		// Falls back to TITLE when BUTTON_TEXT is empty, so BUTTON_TEXT "" with TITLE "News" shows
		// "News".
		String title = cv.getString("BUTTON_TEXT");
		if(FQUtils.isStringEmpty(title))
			title = cv.getString("TITLE");
		tvTitle.setText(title);
		if(cv.containsKey("BUTTON_ICON_BITMAP")) {
			ivIcon.setImageBitmap((Bitmap)cv.get("BUTTON_ICON_BITMAP"));
		} else {
			ivIcon.setVisibility(View.GONE);
		}
		//title buttons
		Button btnBack = (Button)findViewById(R.id.title_back);
		btnBack.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		/*****************/
		/* CHECK EXTRAS */
		/***************/
		//use the url from the button config, if there is one
		if(mParams.containsKey("BUTTON_CONFIG")) {
			String config = mParams.getString("BUTTON_CONFIG");
			String locale = 
				FQUtils.getSharedPreference(Globals.getAppContext(), "LOCALE", "en");
			// The LOCALE preference defaults to "en" and is lowercased before lookup, so "EN"
			// becomes "en".
			locale = locale.toLowerCase();
			try {
				JSONObject jsonObj = new JSONObject(config);
				String url = FQUtils.getJSONStringByLocale(jsonObj, locale, "url");
				// Only a non-empty url switches modes: it forces TYPE to LINK and overwrites URL,
				// even when cv carried PAGE and HTML.
				if(!FQUtils.isStringEmpty(url)) {
					cv.putString("TYPE", "LINK");
					cv.putString("URL", url);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
		if(!mParams.containsKey("NO_BANNERS")) {
			bannerView = new BannerImageView(this);
			bannerLayout.addView(bannerView);
			bannerLayout.setVisibility(View.VISIBLE);
		} else
			bannerLayout.setVisibility(View.GONE);

		WebView wv = (WebView)findViewById(R.id.web_view);

		// With an empty type neither branch below matches, so no settings are changed and nothing
		// is loaded; only the background color is applied.
		String type = "", url = "", html = "", bgColor = "#000000";
		if(cv.containsKey("TYPE"))
			type = cv.getString("TYPE").toUpperCase();
		if(cv.containsKey("URL"))
			url = cv.getString("URL");
		if(cv.containsKey("HTML"))
			html = cv.getString("HTML");
		if(cv.containsKey("BG_COLOR"))
			bgColor = cv.getString("BG_COLOR");

		if("LINK".equals(type)) {
			WebSettings webSettings = wv.getSettings();
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webSettings.setUseWideViewPort(true);
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			String userAgent = 
				Globals.getGlobalString("API_GLOBALS", "USER_AGENT");
			// The VERSION_RELEASE placeholder in the user agent template is replaced with "2.0".
			userAgent = userAgent.replace("VERSION_RELEASE", "2.0");
			webSettings.setUserAgentString(userAgent);
			// LINK starts at 30 percent unless SCALE is given; PAGE without SCALE keeps the
			// WebView's own default.
			int scaleX = 30;
			if(cv.containsKey("SCALE")) {
				//TODO: what if this is NOT an integer?
				scaleX = Integer.parseInt(cv.getString("SCALE"));
			}
			wv.setInitialScale(scaleX);
		} else if("PAGE".equals(type)) {
			WebSettings webSettings = wv.getSettings();
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			if(cv.containsKey("SCALE")) {
				//TODO: what if this is NOT an integer?
				int scaleX = Integer.parseInt(cv.getString("SCALE"));
				wv.setInitialScale(scaleX);
			}
		}
		// BG_COLOR is parsed by Color.parseColor; the default "#000000" gives black.
		wv.setBackgroundColor(Color.parseColor(bgColor));

		//common for both link and content modes
		wv.setWebViewClient(new WebViewClient() {	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				FQUtils.logEvent(Log.DEBUG, 
						"WebViewActivity",
						"shouldOverrideUrlLoading",
						"url: "+url);
				// Navigation stays inside this WebView instead of handing links to another app.
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageStarted (WebView view, 
					String url, 
					Bitmap favicon) {
				FQUtils.logEvent(Log.DEBUG, 
						"WebViewActivity",
						"onPageStarted",
						"url: "+url);
				// The spinner is shown while a page loads and hidden in onPageFinished; the null
				// check covers a layout without that view.
				if(progress!=null)
					progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished (WebView view, 
					String url) {
				FQUtils.logEvent(Log.DEBUG, 
						"WebViewActivity",
						"onPageFinished",
						"url: "+url);
				if(progress!=null)
					progress.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadResource(WebView view, String url) {
				FQUtils.logEvent(Log.DEBUG, 
						"WebViewActivity",
						"onLoadResource",
						"url: "+url);
				
			}
		});
		

		// Loading happens only after the settings and client are in place, so the first page uses
		// them and reports its progress.
		if("LINK".equals(type)) {
			// For example, mobile.twitter.com/#!/name is loaded as mobile.twitter.com/name.
			if(!FQUtils.isStringEmpty(url)) {
				//special handling for Twitter
				if(url.contains("mobile.twitter.com/#!"))
          //remove the hashbang in Twitter links
          url = url.replace("mobile.twitter.com/#!", "mobile.twitter.com");
				
				wv.loadUrl(url);
			}
		} else if("PAGE".equals(type)) {
			if(!FQUtils.isStringEmpty(html)) {
				//wrap the html in a full utf-8 page
				html = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
				"<body>"+html+"</body></html>";
				try {
					// URLEncoder turns spaces into "+", so those are turned back into spaces. A
					// literal "+" in the HTML is encoded as %2B and survives: "a b+c" becomes
					// "a+b%2Bc" and then "a b%2Bc".
					wv.loadData(URLEncoder.encode(html, "utf-8").replaceAll("\\+", " "), "text/html", "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

	}//end init

	@Override
	public void onStart() {
		super.onStart();
		FrameLayout bannerLayout = (FrameLayout)findViewById(R.id.lower_banner_layout);
		Display display =  ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Only ROTATION_0 and ROTATION_90 change the banner's visibility; other rotations leave it
		// as init set it.
		int rotation = display.getOrientation();

		// mParams is set only in init, so onStart requires init to have been called first.
		if(!mParams.containsKey("NO_BANNERS")) {
			switch (rotation) {
			case Surface.ROTATION_0:	// portrait
				if(bannerLayout!=null) 
					bannerLayout.setVisibility(View.VISIBLE);
				break;
			case Surface.ROTATION_90:	// landscape 
				if(bannerLayout!=null)
					bannerLayout.setVisibility(View.GONE);
				break;
			}
			// Start updating images
			bannerView.startBanners();
		}

	}//end onStart

	@Override
	public void onStop() {
		super.onStop();
		if(!mParams.containsKey("NO_BANNERS"))
			// Stop updating images
			bannerView.stopBanners();
	}//end onStop
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the "view" stat written in init, using the same CONTEXT and SUBCONTEXT.
		FQUtils.writeToStats("end", "mobile", 
    			mParams.getString("CONTEXT"), 
    			mParams.getString("SUBCONTEXT"));
	}

	/**
	 * Setup goes through init(Bundle), so this hook does nothing here.
	 */
	@Override
	public void init() {
	}

	@Override
	public boolean configure(int res_id) {
		return false;
	}

}//end class
