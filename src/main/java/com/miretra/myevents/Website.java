/*
 * Activity that loads the site named by the WEBSITE_URL extra through the inherited init, and
 * closes itself when that extra is missing.
 */
package com.miretra.myevents;

import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.components.WebsiteActivity;

public class Website extends WebsiteActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = null;
		Bundle params = null;
 
		// get intents parameters
		Intent intent = getIntent();

		// do a little safety check
		if ((params = intent.getExtras()) != null) {
			url = params.getString("WEBSITE_URL");
		}
		
		// Both a missing extras bundle and a missing key leave url null, and the activity then
		// ends with finish.
		if (url != null) {
			init(url);
		}
		else {
			finish();
		}
	}
	
	
    @Override
	public void onDestroy() {
        super.onDestroy();
    }
	
}
