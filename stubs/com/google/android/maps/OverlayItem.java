/*
 * Stand-in for com.google.android.maps.OverlayItem of the Google Maps v1 add-on: a titled point
 * with an optional marker of its own.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * Ignores stateBitset; Maps v1 applies it.
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
