/*
 * Photo viewer activity that passes the launching intent's extras straight to the inherited init
 * during onCreate.
 */
package com.miretra.myevents;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.components.PhotoViewActivity;

public class PhotoViewer extends PhotoViewActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ContentValues data  = new ContentValues();
		
		Bundle params = null;
 
		// get intents parameters
		Intent intent = getIntent();

		// getExtras returns null when the intent has no extras, and init then receives null.
		params = intent.getExtras();
		
		// set class variables
		init(params);
		
	}
}
