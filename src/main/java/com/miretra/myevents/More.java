/*
 * Activity whose onCreate runs the base setup, then the inherited init with no arguments; it reads
 * no intent extras.
 */
package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.MoreActivity;

public class More extends MoreActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

}
