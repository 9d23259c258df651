package com.miretra.api;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * This class represents a button in the MireTra Welcome view. 
 */
public class FeatureButton {
	/**
	 * Property key for the feature the button links to.
	 */
	public static final String FEATURE        = "BUTTON_FEATURE";
	
	
	/**
	 * Property key for the button icon
	 */
	public static final String ICON           = "BUTTON_ICON";
	
	/**
	 * Property key for the button icon bitmap
	 */
	public static final String ICON_BITMAP    = "BUTTON_ICON_BITMAP";
	
	/**
	 * Property key for the button text
	 */
	public static final String TEXT           = "BUTTON_TEXT";
	
	/**
	 * Property keys for button configuration parameters.
	 */
	public static final String CONFIG         = "BUTTON_CONFIG";
	/**
	 * Numbered keys for up to three extra configuration values per button.
	 */
	public static final String CONFIG_PARM1   = "BUTTON_CONFIG1";
	public static final String CONFIG_PARM2   = "BUTTON_CONFIG2";
	public static final String CONFIG_PARM3   = "BUTTON_CONFIG3";


	/**
	 * Property keys for button extras.
	 */
	public static final String EXTRA_ACTION   = "BUTTON_EXTRA_ACTION";
	public static final String EXTRA_TYPE     = "BUTTON_EXTRA_TYPE";

	/**
	 * Created eagerly, so the null check in setButtonProperty only matters if the field is
	 * otherwise left null.
	 */
	private Bundle properties = new Bundle();
	private Bitmap iconBitmap;
	
	/**
	 * Set the button icon bitmap
	 * 
	 */
	public void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}

	/**
	 * Get the button icon bitmap
	 * 
	 */
	public Bitmap getIconBitmap() {
		return iconBitmap;
	}
	
	/**
	 * Store a custom button property, in name/value pair 
	 * 
	 */
	public void setButtonProperty(String name, String value) {
		if (properties == null) {
			properties = new Bundle();
		}
		properties.putString(name, value);
	}
	
	/**
	 * Return a bundle of Button properties
	 * 
	 * @return bundle of Button properties
	 * 
	 */
	public Bundle getButtonProperties() {
		return properties;
	}
	
	/**
	 * Return a Button property
	 * 
	 * @return Button property value
	 * 
	 */
	public String getButtonProperty(String name) {
		// Returns null when the name is absent. All values are stored as strings.
		String property = null;
		Bundle properties = getButtonProperties();
		if ((properties != null) && (properties.containsKey(name))) {
			property = properties.getString(name);
		}
		return property;
	}
}
