/*
 * Map image activity that passes the launching intent's extras to the inherited init during
 * onCreate.
 */
package com.miretra.myevents;

import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.components.MapImageActivity;

public class MapImage extends MapImageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get intents parameters
		Intent intent = getIntent();
		// This is null when the intent has no extras.
		Bundle params = intent.getExtras();
		
		// set class variables
		init(params);
	}

}
