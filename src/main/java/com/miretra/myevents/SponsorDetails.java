package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.SponsorDetailsActivity;

/**
 * The app's sponsor screen; its behaviour is all in SponsorDetailsActivity.
 */
public class SponsorDetails extends SponsorDetailsActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sponsor's ID, TYPE (the button text) and ICON come from the sponsors list.
		init(getIntent().getExtras());
	}

}
