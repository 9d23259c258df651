package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.PageDetailsActivity;

/**
 * The app's page screen; its behaviour is all in PageDetailsActivity.
 */
public class PageDetails extends PageDetailsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listing sends the page's ID, and may send the button's text and icon.
		init(getIntent().getExtras());
	}
}
