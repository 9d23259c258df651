/*
 * Hands the starting intent's extras to the base activity's addExtras once the activity is
 * created.
 */
package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.TwitterAuthActivity;

public class TwitterAuth extends TwitterAuthActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addExtras(getIntent().getExtras());
	}
}
