package com.miretra.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The details screens' strip of event photos and videos: a Gallery.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	/**
	 * The constructor with AttributeSet is the one that layout inflation calls.
	 */
	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
