/*
 * Shows a web page inside this activity's own layout and records view and end statistics when the
 * activity is created and destroyed. onCreate must run before init(String), because init looks up
 * the title, progress bar, web view and back button in the layout set there. init clears the
 * title, shows the progress bar until a page finishes loading, keeps followed links inside the web
 * view, and makes the back button close the screen.
 */
package com.miretra.api.components;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretra.api.FQUtils;
import com.miretra.api.MireTraActivity;
import com.miretra.api.R;

public class WebsiteActivity extends MireTraActivity {
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.website_layout);
        
    	FQUtils.writeToStats("view", "mobile", "WEBSITE_UNKNOWN");
	}
	
	public void onDestroy() {
	     super.onDestroy();
	     FQUtils.writeToStats("end", "mobile", "WEBSITE_UNKNOWN");
	}
	
	/**
	 * Only the default case exists, so this returns false for every tag value.
	 */
	public boolean configure(int fragmentFromTag) {
		
		switch (fragmentFromTag)
		{
			default:
				return(false);
		}
	}
	
	/**
	 * The no-argument form does nothing; the page is only set up through init(String).
	 */
	public void init() {}
	
	public void init(String url) {
		TextView tvTitle;
		ImageView ivIcon;
		ProgressBar progress;
		
		/* Set up the screen title 
		 * ------------------------------------------------------------------------- */
		tvTitle = (TextView)findViewById(R.id.title);
		ivIcon = (ImageView)findViewById(R.id.title_icon);
		progress = (ProgressBar)findViewById(R.id.title_progress);
		
		tvTitle.setText("");
		ivIcon.setImageResource(R.drawable.info_icon);
		
		/* Set up the screen content 
		 */
		final WebView wvInfo = (WebView)findViewById(R.id.website_info);
			 
		//set some webview settings
		WebSettings webSettings = wvInfo.getSettings();
	     webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	     webSettings.setUseWideViewPort(true);
	     webSettings.setSavePassword(false);
	     webSettings.setSaveFormData(false);
	     webSettings.setJavaScriptEnabled(true);
	     webSettings.setSupportZoom(true);
	     webSettings.setBuiltInZoomControls(true);
	     // The initial scale is a percentage, so pages open at 30% zoom; together with the wide
	     // viewport this fits a full-width page on screen.
	     wvInfo.setInitialScale(30);
	     wvInfo.setBackgroundColor(Color.parseColor("#000000"));

	     // load the initial URL
	     progress.setVisibility(View.VISIBLE);
	     wvInfo.setWebViewClient(new WebViewClient() {
	        
	    	 // Loading the link into this same view and returning true keeps navigation inside the
	    	 // WebView instead of handing the URL to another app.
	    	 public boolean shouldOverrideUrlLoading(WebView view, String url)
	         {
	             view.loadUrl(url);
	             return true;
	         }
	    	 
	    	 public void onPageStarted(WebView view, String url, Bitmap favicon) {
	         }
	    	 
	     	 public void onPageFinished(WebView view, String url) {
	     		 progress.setVisibility(View.GONE);
	     	 }
	     });
	     wvInfo.loadUrl(url);
		
		/* Set up the title back button 
		 * ------------------------------------------------------------------------- */
		Button b = (Button)findViewById(R.id.title_back);
		b.setText(getString(R.string.back));
		b.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Closing the activity leads to onDestroy, which writes the matching "end"
					// statistic.
					finish();
				}
			}
		);
		b.setVisibility(View.VISIBLE);
	}
}
