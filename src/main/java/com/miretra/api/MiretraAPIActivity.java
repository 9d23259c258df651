package com.miretra.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * An empty Activity that only performs the default creation.
 */
public class MiretraAPIActivity extends Activity {

	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Required by Activity. Nothing else is set up.
        super.onCreate(savedInstanceState);
        
    }
}
