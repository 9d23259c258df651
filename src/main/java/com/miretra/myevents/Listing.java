package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.ListingActivity;

/**
 * The app's listing screen; its behaviour is all in ListingActivity.
 */
public class Listing extends ListingActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The landing's button sends its text, icon and config as extras.
		init(getIntent().getExtras());
	}
}
