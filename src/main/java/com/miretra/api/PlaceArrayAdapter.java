/*
 * Renders each Place as a two-line row: the title, then whatever the overridable getSubtitle
 * returns. Subclasses change only the second line, and getView hides that line when it is empty.
 */
package com.miretra.api;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The map's list of places on map_list_row: the title, then the address.
 */
public class PlaceArrayAdapter extends ArrayAdapter<Place> {

	public PlaceArrayAdapter(Context context, ArrayList<Place> places) {
		// getView inflates the same layout for new rows.
		super(context, R.layout.map_list_row, places);
	}

	/** The row's second line. */
	protected CharSequence getSubtitle(Place place) {
		return place.getAddress();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.map_list_row, parent, false);
		}
		Place place = getItem(position);
		((TextView) row.findViewById(R.id.col1)).setText(place.getTitle());
		CharSequence subtitle = getSubtitle(place);
		TextView col2 = (TextView) row.findViewById(R.id.col2);
		col2.setText(subtitle);
		// Visibility is set both ways on every call because a recycled row may still be hidden
		// from an earlier place that had no subtitle.
		col2.setVisibility(FQUtils.isStringEmpty(subtitle == null ? null : subtitle.toString()) ? View.GONE : View.VISIBLE);
		return row;
	}

	/** An HTML text as plain text, e.g. a route's description. */
	protected static CharSequence plain(String html) {
		// Empty input gives null rather than an empty string. getView passes that null on to its
		// emptiness check.
		return FQUtils.isStringEmpty(html) ? null : Html.fromHtml(html).toString().trim();
	}
}
