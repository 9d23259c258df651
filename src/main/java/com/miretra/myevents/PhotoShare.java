package com.miretra.myevents;

import android.content.ContentValues;
import android.os.Bundle;

import com.miretra.api.components.PhotoShareActivity;

/**
 * Hands PATH and ORIENTATION to init as ContentValues. Either is null when the intent lacks it.
 */
public class PhotoShare extends PhotoShareActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera hands over the framed photo's path and orientation as extras.
		ContentValues cv = new ContentValues();
		cv.put("PATH", getIntent().getStringExtra("PATH"));
		cv.put("ORIENTATION", getIntent().getStringExtra("ORIENTATION"));
		init(cv);
	}
}
