/*
 * Holds the values of one map list row as plain fields. FriendArrayAdapter reuses the same type
 * for a friend's check-in and shows no subtitle for it. Every getter returns what its setter
 * stored, with no checks.
 */
package com.miretra.api;

/**
 * A row of the map's lists: a place, a route (at its middle point) or a friend's check-in.
 */
public class Place {

	private int id;
	private String title;
	private String description;
	private String address;
	private String phoneNumber;
	private String url;
	private int tagId;
	/**
	 * A float keeps about seven significant digits, so a coordinate like 48.856613 keeps only
	 * about five decimal places.
	 */
	private float latitude;
	/**
	 * Has the same float precision limit as latitude.
	 */
	private float longitude;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}
}
