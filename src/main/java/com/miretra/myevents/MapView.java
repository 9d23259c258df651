package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.MapViewActivity;

/**
 * The app's map screen; its behaviour is all in MapViewActivity.
 */
public class MapView extends MapViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init once, here: it starts the sync chain and, with check-in sharing, the poll thread
		init(getIntent().getExtras());
	}
}
