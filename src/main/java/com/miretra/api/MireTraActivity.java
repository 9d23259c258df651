package com.miretra.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base class for MireTra feature activities.
 * It enforces an init() method as well as a configure() method.
 */
public abstract class MireTraActivity extends Activity {
	
	/**
	 * Initialize the activity.
	 */
	public abstract void init();
	
	/**
	 * Configure the activity.
	 * 
	 * @param buttonId the button index
	 */
	public abstract boolean configure(int buttonId);
	
	/**
	 * Subclasses must call through so that Activity setup runs.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);        
    }
    
	/**
	 * Subclasses overriding this must still call through.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
}
