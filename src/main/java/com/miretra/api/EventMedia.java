/*
 * Carries one media item's values from the media queries to the screens that show them. The
 * thumbnail bitmap is stored alongside the URLs it came from, and no field is checked or derived.
 */
package com.miretra.api;

import android.graphics.Bitmap;

/**
 * A photo or video of an event or page, as read by the media queries.
 */
public class EventMedia {
	private int id;
	private String mime;		// "photo" or "video"
	private String thumbUrl;
	private String mediaUrl;
	/**
	 * Kept apart from the bitmap's own size; nothing here ties these values to the thumbnail's
	 * pixels.
	 */
	private int width;
	private int height;
	private Bitmap bitmap;		// the thumbnail

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public String getMime() {
		return this.mime;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getThumbUrl() {
		return this.thumbUrl;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public String getMediaUrl() {
		return this.mediaUrl;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return this.width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return this.height;
	}

	/**
	 * ImageAdapter reads this bitmap's width and height for each item, so it has to be set before
	 * that adapter builds its views.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
