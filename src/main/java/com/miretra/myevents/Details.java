package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.DetailsActivity;

/**
 * The app's details screen; its behaviour is all in DetailsActivity.
 */
public class Details extends DetailsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list sends the event's ID, and may send the button's text and icon.
		init(getIntent().getExtras());
	}
}
