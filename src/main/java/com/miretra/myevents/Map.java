/*
 * Map landing activity that saves the launching intent's extras in onCreate and passes them to the
 * inherited init on every onStart, so init runs again each time the screen becomes visible.
 */
package com.miretra.myevents;

import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.components.MapLandingActivity;

public class Map extends MapLandingActivity {

    private Bundle mParams;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();

        if (i!=null){
            mParams = i.getExtras();
        }
	}


    @Override
	public void onStart() {
		super.onStart();
		// mParams stays null without an intent or extras.
		init(mParams);
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
    }
}
