/*
 * Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on: between GeoPoints
 * and the MapView's pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
