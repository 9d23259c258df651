package com.miretra.myevents;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.miretra.api.Globals;
import com.miretra.api.components.MireTraAPI;
import com.miretra.api.components.SplashActivity;

public class Splash extends SplashActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The globals and API must be set up before super.onCreate, which relies on them.
		Context context = null;
		
		// app is starting we initialize any shared objects as the very first step in our application life
		context = getApplicationContext();
		
		// initialize global objects
		Globals.initGlobals(context);
		
		// read xml file and process it into global preferences objects
		Globals.readConfig(context,R.xml.app_config);
		
		// init our core API wrapper class
		MireTraAPI.initAPI(context);
		
		// extract the package name
		String packageName = this.getLocalClassName();
		// Drops the text after the last dot, e.g. "a.b.Splash" becomes "a.b"; a name with no dot
		// would throw.
		packageName = packageName.substring(0, packageName.lastIndexOf("."));
		
		// Other screens build class names from this value, so it must be stored before they start.
		Globals.setGlobalString("APP_GLOBALS", "PACKAGE_NAME", packageName);
		
		// get the package manager
		PackageManager packageUtils = getPackageManager();
		
		try {
			Globals.setAppIcon(packageUtils.getActivityIcon(this.getIntent()));
		} catch (PackageManager.NameNotFoundException e) {
			// A missing icon is only logged, and start-up carries on without one.
			e.printStackTrace();
		}
		
		// Do the rest from the splash activity as usual
		super.onCreate(savedInstanceState);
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
