package com.miretra.api;

import android.graphics.Bitmap;

/**
 * One banner of the banner strip, as read by the GET_BANNER_INFO query.
 */
public class Banner {
	/**
	 * Written into the stats with each showing of the banner, as the last part of the key, e.g.
	 * "view:mobile:banner:3".
	 */
	private int id;
	private String action;
	private String url;
	private int duration;		// seconds the banner shows
	/**
	 * BannerImageView draws this bitmap stretched over its whole area.
	 */
	private Bitmap bitmap;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return this.action;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getDuration() {
		return this.duration;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
