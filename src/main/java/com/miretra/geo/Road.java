/*
 * Public data holder for a route: a name, a description, a colour, a width, rows of coordinates, a
 * list of coordinate strings and an array of points.
 */
package com.miretra.geo;

import java.util.ArrayList;

public class Road {
	public String 	mName;
	public String 	mDescription;
	public int		mColor;
	public int		mWidth;
	/**
	 * Starts as an empty array, not null, as does mPoints below, while mCoordList starts null.
	 */
	public double	mRoute[][] 		= new double[0][];
	public ArrayList<String> mCoordList;
	
	public Point mPoints[] 			= new Point[]{};
	
}
