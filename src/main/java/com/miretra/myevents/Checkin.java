/*
 * Activity that saves the launching intent's extras in onCreate and passes them to the inherited
 * init on every onStart, so init runs again each time the screen becomes visible.
 */
package com.miretra.myevents;

import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.components.CheckinActivity;

public class Checkin extends CheckinActivity {
	Bundle    mParams;
	Intent 	  sponsorIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent caller = getIntent();
        if (caller!=null) {
        	mParams = caller.getExtras();
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		// mParams stays null when there was no intent or no extras.
		init(mParams);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
    }

}
