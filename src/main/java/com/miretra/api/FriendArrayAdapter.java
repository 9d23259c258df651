package com.miretra.api;

import android.content.Context;

import java.util.ArrayList;

/**
 * The map's list of friends' check-ins: each friend's label.
 */
public class FriendArrayAdapter extends PlaceArrayAdapter {

	public FriendArrayAdapter(Context context, ArrayList<Place> friends) {
		super(context, friends);
	}

	@Override
	protected CharSequence getSubtitle(Place friend) {
		// Returns null for every friend, so no friend gets a subtitle text.
		return null;
	}
}
