package com.miretra.myevents;

import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.components.PlaceDetailActivity;

public class PlaceDetail extends PlaceDetailActivity {

    private int mPlaceId;

    @Override
    public void onCreate(Bundle savedInstanceData) {
        super.onCreate(savedInstanceData);

        // All we really need is the ID number of the place to show detailed information about
        Intent intent = getIntent();

        Bundle params = intent.getExtras();

        if (params != null) {
            // GetInt gives 0 when the key is missing, which the check below treats as no place.
            mPlaceId = params.getInt("ID");
        }
        else {
            mPlaceId = 0;
        }

        // Only positive IDs are shown; zero or negative IDs close the screen at once.
        if (mPlaceId > 0) {
            init(mPlaceId);
        }
        else {
            finish();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
