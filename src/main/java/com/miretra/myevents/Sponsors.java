/*
 * Activity that keeps the launching intent and its extras from onCreate, then passes the extras to
 * the inherited init on every onStart, so init runs again each time the screen becomes visible.
 */
package com.miretra.myevents;

import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.components.SponsorsActivity;

public class Sponsors extends SponsorsActivity {

    Bundle    mParams;
    Intent    sponsorIntent;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        sponsorIntent = getIntent();
        if (sponsorIntent!=null) {
            mParams = sponsorIntent.getExtras();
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
