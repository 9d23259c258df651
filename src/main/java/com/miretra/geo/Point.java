/*
 * Holds one point's name, description, icon URL and latitude/longitude. The fields are
 * package-private.
 */
package com.miretra.geo;

public class Point {
	String mName;
	String mDescription;
	String mIconUrl;
	double mLatitude;
	double mLongitude;
}
