/*
 * Runs the shared landing setup once the base activity is created; unlike the other screens, it
 * passes no extras.
 */
package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.LandingActivity;

public class Landing extends LandingActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

}
