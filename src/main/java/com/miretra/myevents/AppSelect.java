/*
 * Activity that reads the launching intent's extras and passes them to the inherited init once, at
 * the end of onCreate; onStart and onDestroy only call the base class.
 */
package com.miretra.myevents;

import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.components.AppSelectActivity;

public class AppSelect extends AppSelectActivity {
	Bundle    mParams;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent caller = getIntent();
        if (caller!=null) {
        	mParams = caller.getExtras();
        }
        else {
        	// With no intent, init gets an empty Bundle; an intent without extras still gives
        	// null.
        	mParams = new Bundle();
        }
        init(mParams);
	}
   
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
    }
}
