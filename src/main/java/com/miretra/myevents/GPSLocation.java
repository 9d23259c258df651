/*
 * Activity that, right after the base onCreate, starts the app's AppWebView screen with a fixed
 * title, link URL, background colour and context; onStart and onDestroy only call the base class.
 */
package com.miretra.myevents;

import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.Globals;
import com.miretra.api.components.GPSLocationActivity;

public class GPSLocation extends GPSLocationActivity {

		 @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
	       	Intent intent = new Intent();
	    	// The target class name is the PACKAGE_NAME global plus ".AppWebView", so Splash must
	    	// have set that global before this activity is created.
	    	intent.setClassName(getPackageName(), Globals.getGlobalString("APP_GLOBALS", "PACKAGE_NAME")+".AppWebView");
	    	intent.putExtra("TITLE", getString(R.string.cclp));
	    	// AppWebView passes these extras on to its inherited init.
	    	intent.putExtra("TYPE", "link");
	    	intent.putExtra("HTML", "");
	    	intent.putExtra("URL", "https://events.example");
	    	
	    	intent.putExtra("BG_COLOR", "#ffffff");
	    	intent.putExtra("CONTEXT", "info");
	    	intent.putExtra("SUBCONTEXT", "");
	    	startActivity(intent);
		}

	 
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onDestroy() {
	        super.onDestroy();
	    }
}
