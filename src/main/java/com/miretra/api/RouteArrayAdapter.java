package com.miretra.api;

import android.content.Context;

import java.util.ArrayList;

/**
 * The map's list of routes: the title, then the description; row 0 is the "show all" row.
 */
public class RouteArrayAdapter extends PlaceArrayAdapter {

	public RouteArrayAdapter(Context context, ArrayList<Place> routes) {
		super(context, routes);
	}

	@Override
	protected CharSequence getSubtitle(Place route) {
		// Routes show their description with HTML stripped, where places show the address.
		return plain(route.getDescription());
	}
}
