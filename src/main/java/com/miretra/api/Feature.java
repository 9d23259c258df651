package com.miretra.api;

import android.os.Bundle;

/**
 * This class represents a MireTra feature.
 */
public class Feature {
	
	/**
	 * Feature IDs.
	 */
	public static final String FEATURE_ADMISSIONS   = "admission";
	/**
	 * These string values are the identifiers compared against feature ids. Changing one breaks
	 * matching with the data that names it.
	 */
	public static final String FEATURE_CALENDAR     = "calendar";
	public static final String FEATURE_CHECKIN      = "checkin";
	public static final String FEATURE_INFO         = "info";
	public static final String FEATURE_LINK         = "link";
	public static final String FEATURE_LIST         = "page-list";
	public static final String FEATURE_MAP          = "map";
	public static final String FEATURE_MAP_GOOGLE   = "map-google";
	public static final String FEATURE_NEWS         = "news";
	public static final String FEATURE_PAGE         = "page";
	public static final String FEATURE_PHOTO        = "souvenir-cam";
	public static final String FEATURE_PHOTO_SHAKE  = "photo-taking-shake";
	public static final String FEATURE_SPLASH_DEFAULT = "custom-landing-image";
	public static final String FEATURE_SPLASH_BANNER = "custom-landing-image-w-banner";
	public static final String FEATURE_SPLASH_FULLSCREEN = "custom-landing-image-w-fullscreen";
	public static final String FEATURE_GPS_TRACKER  = "gps-tracking";
	public static final String FEATURE_MOBILE_ANDROID  = "mobile-android";
	public static final String FEATURE_MOBILE_IPHONE   = "mobile-iphone";
	public static final String FEATURE_SHARING_TWITTER = "sharing-twitter";
	public static final String FEATURE_SHARING_FACEBOOK = "sharing-facebook";
	public static final String FEATURE_SPONSOR         = "sponsor";
	public static final String FEATURE_SPONSOR_LVL     = "sponsor-level";
	
	private int iconResId;
	private int nameResId;
	private String id;
	private String entryClass;
	private Bundle properties;

	/**
	 * Set the Feature icon resource ID
	 * 
	 * @param iconResId the resource ID of the Feature icon
	 * 
	 */
	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	/**
	 * Get the Feature icon resource ID
	 * 
	 * @return the icon resource ID; it may be 0 if not set yet

	 */
	public int getIconResId() {
		return iconResId;
	}

	/**
	 * Set the Feature name resource ID
	 * 
	 * @param nameResId the resource ID of the Feature name string
	 * 
	 */
	public void setNameResId(int nameResId) {
		this.nameResId = nameResId;
	}

	/**
	 * Get the Feature name resource ID
	 * 
	 * @return the name resource ID; it may be 0 if not set yet
	 * 
	 */
	public int getNameResId() {
		return nameResId;
	}
	
	/**
	 * Set the Feature ID
	 * 
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Get the Feature ID
	 * 
	 * @return the Feature ID
	 * 
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Set the entry class name for this Feature
	 * 
	 */
	public void setEntryClass(String entryClass) {
		this.entryClass = entryClass;
	}
	
	/**
	 * Get the entry class name for this Feature
	 * 
	 * @return the entry class for the Feature
	 * 
	 */
	public String getEntryClass() {
		return entryClass;
	}


	/**
	 * Store a Feature property name/value pair 
	 * 
	 */
	public void setFeatureProperty(String name, String value) {
		// The Bundle is created lazily on the first property. Until then getFeatureProperties
		// returns null.
		if (properties == null) {
			properties = new Bundle();
		}
		properties.putString(name, value);
	}
	
	/**
	 * Return a bundle of Feature properties
	 * 
	 * @return bundle of Feature properties
	 * 
	 */
	public Bundle getFeatureProperties() {
		return properties;
	}
	
	/**
	 * Return a Feature property
	 * 
	 * @return Feature property value
	 * 
	 */
	public String getFeatureProperty(String name) {
		// Returns null both when no properties exist and when the name is absent.
		String property = null;
		Bundle featureProperties = getFeatureProperties();
		if ((featureProperties != null) && (featureProperties.containsKey(name))) {
			property = featureProperties.getString(name);
		}
		return property;
	}
}
