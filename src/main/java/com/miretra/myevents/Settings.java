/*
 * Settings activity that adds nothing of its own: onCreate and onDestroy only call the base class.
 */
package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.SettingsActivity;

public class Settings extends SettingsActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
    
	@Override
	public void onDestroy() {
        super.onDestroy();
    }

}
